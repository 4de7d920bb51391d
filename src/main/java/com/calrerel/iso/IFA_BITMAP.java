package com.calrerel.iso;

/**
 * Mapa de bits en hexadecimal ASCII.
 */
public class IFA_BITMAP extends ISOBitMapPackager {

    public IFA_BITMAP(int len, String description) {
        super(len, description, AsciiHexInterpreter.INSTANCE);
    }
}
