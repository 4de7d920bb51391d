package com.calrerel.iso;

/**
 * Caracteres fijos, con espacios a la derecha.
 */
public class IF_CHAR extends ISOStringFieldPackager {

    public IF_CHAR(int len, String description) {
        super(len, description, BlankPadder.INSTANCE, AsciiInterpreter.INSTANCE, NullPrefixer.INSTANCE);
    }
}
