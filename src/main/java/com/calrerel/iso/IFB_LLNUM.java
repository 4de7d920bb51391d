package com.calrerel.iso;

/**
 * Numerico variable en BCD, longitud LL en BCD.
 */
public class IFB_LLNUM extends ISOStringFieldPackager {

    public IFB_LLNUM(int len, String description, boolean isLeftPadded) {
        super(len, description, NullPadder.INSTANCE, isLeftPadded ? BCDInterpreter.LEFT_PADDED : BCDInterpreter.RIGHT_PADDED, BcdPrefixer.LL);
    }
}
