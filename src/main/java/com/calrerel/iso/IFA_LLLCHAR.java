package com.calrerel.iso;

/**
 * Caracteres variables, longitud LLL en ASCII.
 */
public class IFA_LLLCHAR extends ISOStringFieldPackager {

    public IFA_LLLCHAR(int len, String description) {
        super(len, description, NullPadder.INSTANCE, AsciiInterpreter.INSTANCE, AsciiPrefixer.LLL);
    }
}
