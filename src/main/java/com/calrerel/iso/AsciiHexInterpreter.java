/*
 * Binary interpreter that writes each byte as two ASCII hex characters through Util.hexString and
 * AsciiInterpreter, so n bytes take 2n on the wire.
 */
package com.calrerel.iso;

import com.calrerel.lib.Util;

/**
 * Cada byte binario viaja como dos caracteres hexadecimales ASCII.
 */
public class AsciiHexInterpreter implements BinaryInterpreter {

    public static final AsciiHexInterpreter INSTANCE = new AsciiHexInterpreter();

    public void interpret(byte[] data, byte[] rawData, int offset) {
        AsciiInterpreter.INSTANCE.interpret(Util.hexString(data), rawData, offset);
    }

    public byte[] uninterpret(byte[] rawData, int offset, int nDataUnits) {
        // nDataUnits counts bytes, so twice as many characters are read.
        return Util.hex2byte(AsciiInterpreter.INSTANCE.uninterpret(rawData, offset, 2 * nDataUnits));
    }

    public int getPackedLength(int nDataUnits) {
        return 2 * nDataUnits;
    }
}
