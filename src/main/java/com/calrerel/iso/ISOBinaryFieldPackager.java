/*
 * Packs a byte[] value as a length prefix followed by the bytes in the interpreter's
 * representation, and reverses this on unpack. A prefixer with packed length 0 marks a fixed
 * field, which must be exactly getLength() bytes; otherwise up to getLength() bytes are allowed.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * Campo binario: representacion de los bytes y prefijo de longitud (en bytes).
 */
public class ISOBinaryFieldPackager extends ISOFieldPackager {

    private final BinaryInterpreter _interpreter;
    private final Prefixer _prefixer;

    /**
     * Leaves length 0, so pack accepts only empty arrays.
     */
    public ISOBinaryFieldPackager(BinaryInterpreter interpreter, Prefixer prefixer) {
        _interpreter = interpreter;
        _prefixer = prefixer;
    }

    public ISOBinaryFieldPackager(int len, String description, BinaryInterpreter interpreter, Prefixer prefixer) {
        super(len, description);
        _interpreter = interpreter;
        _prefixer = prefixer;
    }

    public byte[] pack(Object valor) throws SomeException {
        byte[] data = (byte[]) valor;
        // With getLength() 8 and an LL prefix, 5 bytes pass; with a zero-length prefix, only
        // exactly 8 bytes pass.
        if (data.length > getLength() || (_prefixer.getPackedLength() == 0 && data.length != getLength())) {
            throw new SomeException("Longitud invalida en " + getDescription() + ": " + data.length);
        }
        // For example, AsciiHex under AsciiPrefixer.LL with 5 bytes gives 2 + 10 = 12 bytes.
        byte[] b = new byte[_prefixer.getPackedLength() + _interpreter.getPackedLength(data.length)];
        _prefixer.encodeLength(data.length, b);
        _interpreter.interpret(data, b, _prefixer.getPackedLength());
        return b;
    }

    public int unpack(ISOMsg isoMsg, int iCampo, byte[] b, int offset) throws SomeException {
        int len = _prefixer.decodeLength(b, offset);
        // A decoded -1 means no length on the wire, so the field's fixed length is read instead.
        if (len == -1) {
            len = getLength();
        }
        isoMsg.set(iCampo, _interpreter.uninterpret(b, offset + _prefixer.getPackedLength(), len));
        // Returns the bytes consumed, so the caller can move offset to the next field.
        return _prefixer.getPackedLength() + _interpreter.getPackedLength(len);
    }
}
