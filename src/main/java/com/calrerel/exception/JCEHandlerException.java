package com.calrerel.exception;

/**
 * Error en una operacion criptografica (cifrado, descifrado o generacion de llaves).
 */
public class JCEHandlerException extends SomeException {

    public JCEHandlerException(String sMensaje) {
        super(sMensaje);
    }
}
