/*
 * Fixed binary field, packed with LiteralBinaryInterpreter and NullPrefixer.
 */
package com.calrerel.iso;

/**
 * Binario fijo.
 */
public class IFB_BINARY extends ISOBinaryFieldPackager {

    public IFB_BINARY(int len, String description) {
        super(len, description, LiteralBinaryInterpreter.INSTANCE, NullPrefixer.INSTANCE);
    }
}
