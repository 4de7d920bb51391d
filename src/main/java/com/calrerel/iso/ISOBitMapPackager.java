/*
 * Converts between a BitSet of present fields and bitmap bytes, where bit i lives in byte (i-1)/8,
 * most significant bit first. The binary interpreter then gives those bytes their wire form.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;

import java.util.BitSet;

/**
 * Mapa de bits: 8 bytes del primario y 8 mas del secundario cuando el bit 1 esta encendido. La
 * longitud del campo es la maxima en bytes (16 para 128 campos).
 */
public class ISOBitMapPackager extends ISOFieldPackager {

    private final BinaryInterpreter _interpreter;

    public ISOBitMapPackager(int len, String description, BinaryInterpreter interpreter) {
        super(len, description);
        _interpreter = interpreter;
    }

    public byte[] pack(Object valor) throws SomeException {
        BitSet bitSet = (BitSet) valor;
        // Bit 1 selects 16 bytes; ISOBasePackager.pack sets it when a field above 64 exists.
        byte[] mapa = new byte[bitSet.get(1) ? 16 : 8];
        if (mapa.length > getLength()) {
            throw new SomeException("El mapa de bits admite " + (getLength() * 8) + " campos");
        }
        for (int i = 1; i <= mapa.length * 8; i++) {
            if (bitSet.get(i)) {
                // For example, field 3 goes to byte 0 with mask 0x80>>2 = 0x20, and field 65 goes
                // to byte 8 with mask 0x80.
                mapa[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
            }
        }
        byte[] b = new byte[_interpreter.getPackedLength(mapa.length)];
        _interpreter.interpret(mapa, b, 0);
        return b;
    }

    public int unpack(ISOMsg isoMsg, int iCampo, byte[] b, int offset) throws SomeException {
        // Reads the 8-byte primary map first; if its first bit is set and getLength() allows 16,
        // it rereads 16 bytes from the same offset.
        byte[] mapa = _interpreter.uninterpret(b, offset, 8);
        if ((mapa[0] & 0x80) != 0 && getLength() >= 16) {
            mapa = _interpreter.uninterpret(b, offset, 16);
        }
        BitSet bitSet = new BitSet();
        for (int i = 1; i <= mapa.length * 8; i++) {
            if ((mapa[(i - 1) / 8] & (0x80 >> ((i - 1) % 8))) != 0) {
                bitSet.set(i);
            }
        }
        isoMsg.setValue(iCampo, bitSet);
        // Consumption follows the width actually read; under AsciiHex a primary-only map takes 16
        // characters.
        return _interpreter.getPackedLength(mapa.length);
    }
}
