package com.calrerel.iso;

/**
 * Numerico variable en digitos ASCII, longitud LL en ASCII.
 */
public class IFA_LLNUM extends ISOStringFieldPackager {

    public IFA_LLNUM(int len, String description) {
        super(len, description, NullPadder.INSTANCE, AsciiInterpreter.INSTANCE, AsciiPrefixer.LL);
    }
}
