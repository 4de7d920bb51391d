package com.calrerel.iso;

/**
 * Numerico fijo en BCD, con ceros a la izquierda.
 */
public class IFB_NUMERIC extends ISOStringFieldPackager {

    public IFB_NUMERIC(int len, String description, boolean isLeftPadded) {
        super(len, description, ZeroPadder.INSTANCE, isLeftPadded ? BCDInterpreter.LEFT_PADDED : BCDInterpreter.RIGHT_PADDED, NullPrefixer.INSTANCE);
    }
}
