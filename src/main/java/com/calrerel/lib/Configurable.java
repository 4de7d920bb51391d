package com.calrerel.lib;

import com.calrerel.exception.ConfigurationException;

/**
 * Implemented by objects that take their settings from a Configuration.
 */
public interface Configurable 
{
   // Iniciar este objeto con la configuración Configuration.
   void setConfiguration(Configuration pParams) throws ConfigurationException;
}
