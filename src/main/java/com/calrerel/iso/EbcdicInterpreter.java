/*
 * Converts between Java strings and EBCDIC bytes by delegating to Util. It writes into a caller's
 * array at an offset, or reads a given length back from one. The shared INSTANCE is enough because
 * the class keeps no state, and the packed length equals the unit count.
 */
package com.calrerel.iso;

import com.calrerel.lib.Util;

/**
 * EBCDIC interpreter
 */
public class EbcdicInterpreter implements Interpreter {
    /**
     * shared instance
     */
    public static final EbcdicInterpreter INSTANCE = new EbcdicInterpreter();

    public void interpret(String data, byte[] b, int offset) {
        Util.asciiToEbcdic(data, b, offset);
    }

    public String uninterpret(byte[] rawData, int offset, int length) {
        return Util.ebcdicToAscii(rawData, offset, length);
    }

    /**
     * get the length of the packed digits
     */
    public int getPackedLength(int nDataUnits) {
        return nDataUnits;
    }
}
