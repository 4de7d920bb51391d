package com.calrerel.exception;

/**
 * Error al aplicar una configuracion a un objeto Configurable.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String sMensaje) {
        super(sMensaje);
    }
}
