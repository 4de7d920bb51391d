package com.calrerel.iso;

/**
 * Importe con signo (C o D) en un byte ASCII seguido de digitos BCD.
 */
public class IFB_AMOUNT extends ISOAmountFieldPackager {

    public IFB_AMOUNT(int len, String description, boolean isLeftPadded) {
        super(len, description, isLeftPadded ? BCDInterpreter.LEFT_PADDED : BCDInterpreter.RIGHT_PADDED);
    }
}
