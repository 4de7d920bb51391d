/*
 * Character interpreter that writes each char as one ISO-8859-1 byte, so the packed length equals
 * the character count.
 */
package com.calrerel.iso;

import java.nio.charset.Charset;

/**
 * Un byte ISO-8859-1 por caracter.
 */
public class AsciiInterpreter implements Interpreter {

    public static final AsciiInterpreter INSTANCE = new AsciiInterpreter();

    /**
     * Fixed to Latin-1 rather than the platform default, so the encoding is the same on every
     * machine.
     */
    private static final Charset _LATIN1 = Charset.forName("ISO-8859-1");

    public void interpret(String data, byte[] b, int offset) {
        byte[] raw = data.getBytes(_LATIN1);
        System.arraycopy(raw, 0, b, offset, raw.length);
    }

    public String uninterpret(byte[] rawData, int offset, int length) {
        return new String(rawData, offset, length, _LATIN1);
    }

    public int getPackedLength(int nDataUnits) {
        return nDataUnits;
    }
}
