/*
 * Bitmap whose bytes pass through LiteralBinaryInterpreter.
 */
package com.calrerel.iso;

/**
 * Mapa de bits binario.
 */
public class IFB_BITMAP extends ISOBitMapPackager {

    public IFB_BITMAP(int len, String description) {
        super(len, description, LiteralBinaryInterpreter.INSTANCE);
    }
}
