/*
 * Packs decimal digit strings as BCD, two digits per byte with the high nibble first. An odd
 * length gets one zero nibble of padding, on the left for LEFT_PADDED and on the right for
 * RIGHT_PADDED, and uninterpret skips that same nibble. A non-digit while packing raises
 * SomeException.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * Dos digitos por byte. Con una cantidad impar de digitos, el nibble de relleno (0) va a la
 * izquierda o a la derecha segun la instancia.
 */
public class BCDInterpreter implements Interpreter {

    public static final BCDInterpreter LEFT_PADDED = new BCDInterpreter(true);
    public static final BCDInterpreter RIGHT_PADDED = new BCDInterpreter(false);

    private final boolean _bRellenoIzquierda;

    private BCDInterpreter(boolean bRellenoIzquierda) {
        _bRellenoIzquierda = bRellenoIzquierda;
    }

    public void interpret(String data, byte[] b, int offset) throws SomeException {
        if (data.length() % 2 != 0) {
            // For example, "123" left-padded becomes "0123", giving bytes 0x01 0x23; right-padded
            // it becomes "1230", giving 0x12 0x30.
            data = _bRellenoIzquierda ? "0" + data : data + "0";
        }
        for (int i = 0; i < data.length(); i += 2) {
            b[offset + i / 2] = (byte) ((digito(data.charAt(i)) << 4) | digito(data.charAt(i + 1)));
        }
    }

    public String uninterpret(byte[] rawData, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // With left padding and an odd length, nibble 0 is padding, so reading starts at nibble 1;
        // 3 digits from 0x01 0x23 walk nibbles 1 to 3 and give "123".
        int inicio = _bRellenoIzquierda && length % 2 != 0 ? 1 : 0;
        for (int i = inicio; i < inicio + length; i++) {
            // An even nibble index takes the high half of byte i/2, an odd one the low half.
            int nibble = (rawData[offset + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
            sb.append(Character.forDigit(nibble, 10));
        }
        return sb.toString();
    }

    public int getPackedLength(int nDataUnits) {
        // Rounds up: 3 digits need 2 bytes.
        return (nDataUnits + 1) / 2;
    }

    private static int digito(char c) throws SomeException {
        int d = Character.digit(c, 10);
        if (d < 0) {
            throw new SomeException("Caracter no numerico en campo BCD: " + c);
        }
        return d;
    }
}
