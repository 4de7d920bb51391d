package com.calrerel.iso;

/**
 * Importe con signo (C o D) seguido de digitos ASCII.
 */
public class IFA_AMOUNT extends ISOAmountFieldPackager {

    public IFA_AMOUNT(int len, String description) {
        super(len, description, AsciiInterpreter.INSTANCE);
    }
}
