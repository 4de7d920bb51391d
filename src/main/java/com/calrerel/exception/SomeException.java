package com.calrerel.exception;

/**
 * Error general de la aplicacion; su mensaje es el que se registra en las bitacoras.
 */
public class SomeException extends Exception {

    public SomeException(String sMensaje) {
        super(sMensaje);
    }
}
