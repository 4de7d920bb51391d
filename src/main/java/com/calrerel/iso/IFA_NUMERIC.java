package com.calrerel.iso;

/**
 * Numerico fijo en digitos ASCII, con ceros a la izquierda.
 */
public class IFA_NUMERIC extends ISOStringFieldPackager {

    public IFA_NUMERIC(int len, String description) {
        super(len, description, ZeroPadder.INSTANCE, AsciiInterpreter.INSTANCE, NullPrefixer.INSTANCE);
    }
}
