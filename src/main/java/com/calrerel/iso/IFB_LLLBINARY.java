package com.calrerel.iso;

/**
 * Binario variable, longitud LLL (en bytes) en BCD.
 */
public class IFB_LLLBINARY extends ISOBinaryFieldPackager {

    public IFB_LLLBINARY(int len, String description) {
        super(len, description, LiteralBinaryInterpreter.INSTANCE, BcdPrefixer.LLL);
    }
}
