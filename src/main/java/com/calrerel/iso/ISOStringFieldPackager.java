/*
 * Packs a String field. The padder first fits the value to the field length; then the length is
 * checked and prefixed, and the characters are written through the interpreter. unpack reverses
 * this with the same prefixer, interpreter and padder.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * Campo de caracteres o digitos: relleno, representacion y prefijo de longitud.
 */
public class ISOStringFieldPackager extends ISOFieldPackager {

    private final Padder _padder;
    private final Interpreter _interpreter;
    private final Prefixer _prefixer;

    public ISOStringFieldPackager(int len, String description, Padder padder, Interpreter interpreter, Prefixer prefixer) {
        super(len, description);
        _padder = padder;
        _interpreter = interpreter;
        _prefixer = prefixer;
    }

    public byte[] pack(Object valor) throws SomeException {
        // Padding comes before the check, so fixed fields reach exactly getLength(); for example,
        // BlankPadder turns "AB" with length 4 into "AB  ".
        String data = _padder.pad((String) valor, getLength());
        if (data.length() > getLength() || (_prefixer.getPackedLength() == 0 && data.length() != getLength())) {
            throw new SomeException("Longitud invalida en " + getDescription() + ": " + data.length());
        }
        // For example, IFB_LLNUM with "12345" takes 1 prefix byte plus 3 BCD bytes, 4 in all.
        byte[] b = new byte[_prefixer.getPackedLength() + _interpreter.getPackedLength(data.length())];
        _prefixer.encodeLength(data.length(), b);
        _interpreter.interpret(data, b, _prefixer.getPackedLength());
        return b;
    }

    public int unpack(ISOMsg isoMsg, int iCampo, byte[] b, int offset) throws SomeException {
        int len = _prefixer.decodeLength(b, offset);
        if (len == -1) {
            len = getLength();
        }
        // len counts characters or digits, not bytes; 5 BCD digits read 3 bytes.
        isoMsg.set(iCampo, _padder.unpad(_interpreter.uninterpret(b, offset + _prefixer.getPackedLength(), len)));
        return _prefixer.getPackedLength() + _interpreter.getPackedLength(len);
    }
}
