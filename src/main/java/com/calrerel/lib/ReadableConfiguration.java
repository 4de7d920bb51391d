package com.calrerel.lib;

/**
 * Gives read access to an object's Configuration through getConfiguration.
 */
public interface ReadableConfiguration 
{
    Configuration getConfiguration();

} // fin del ReadableConfiguration
