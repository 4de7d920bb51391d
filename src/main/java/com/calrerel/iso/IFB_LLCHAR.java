package com.calrerel.iso;

/**
 * Caracteres variables, longitud LL en BCD.
 */
public class IFB_LLCHAR extends ISOStringFieldPackager {

    public IFB_LLCHAR(int len, String description) {
        super(len, description, NullPadder.INSTANCE, AsciiInterpreter.INSTANCE, BcdPrefixer.LL);
    }
}
