/*
 * Implements BinaryInterpreter with no conversion: interpret copies the whole data array into
 * rawData at offset, uninterpret copies nDataUnits bytes back out, and the packed length equals
 * the unit count.
 */
package com.calrerel.iso;

/**
 * Los bytes binarios viajan tal cual.
 */
public class LiteralBinaryInterpreter implements BinaryInterpreter {

    public static final LiteralBinaryInterpreter INSTANCE = new LiteralBinaryInterpreter();

    public void interpret(byte[] data, byte[] rawData, int offset) {
        System.arraycopy(data, 0, rawData, offset, data.length);
    }

    public byte[] uninterpret(byte[] rawData, int offset, int nDataUnits) {
        byte[] data = new byte[nDataUnits];
        System.arraycopy(rawData, offset, data, 0, nDataUnits);
        return data;
    }

    public int getPackedLength(int nDataUnits) {
        return nDataUnits;
    }
}
