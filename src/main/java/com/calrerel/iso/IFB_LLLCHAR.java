package com.calrerel.iso;

/**
 * Caracteres variables, longitud LLL en BCD.
 */
public class IFB_LLLCHAR extends ISOStringFieldPackager {

    public IFB_LLLCHAR(int len, String description) {
        super(len, description, NullPadder.INSTANCE, AsciiInterpreter.INSTANCE, BcdPrefixer.LLL);
    }
}
