package com.calrerel.lib;

/**
 * Declares nothing of its own; only setConfiguration from Configurable applies.
 */
public interface ReConfigurable extends Configurable 
{
} // fin del ReConfigurable
