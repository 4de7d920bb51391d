package com.calrerel.iso;

/**
 * Caracteres variables, longitud LL en ASCII.
 */
public class IFA_LLCHAR extends ISOStringFieldPackager {

    public IFA_LLCHAR(int len, String description) {
        super(len, description, NullPadder.INSTANCE, AsciiInterpreter.INSTANCE, AsciiPrefixer.LL);
    }
}
