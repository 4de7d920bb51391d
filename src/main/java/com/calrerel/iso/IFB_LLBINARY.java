package com.calrerel.iso;

/**
 * Binario variable, longitud LL (en bytes) en BCD.
 */
public class IFB_LLBINARY extends ISOBinaryFieldPackager {

    public IFB_LLBINARY(int len, String description) {
        super(len, description, LiteralBinaryInterpreter.INSTANCE, BcdPrefixer.LL);
    }
}
