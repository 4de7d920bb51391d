/*
 * Length prefix packed as left-padded BCD. LL takes 2 digits in one byte; LLL takes 3 digits in
 * two bytes with a leading zero nibble.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

/**
 * Longitud en BCD: LL en un byte, LLL en dos bytes.
 */
public class BcdPrefixer implements Prefixer {

    public static final BcdPrefixer LL = new BcdPrefixer(2);
    public static final BcdPrefixer LLL = new BcdPrefixer(3);

    private final int _iDigitos;

    private BcdPrefixer(int iDigitos) {
        _iDigitos = iDigitos;
    }

    public void encodeLength(int len, byte[] b) throws SomeException {
        // Writes from b[0]; for example, length 25 under LL becomes the single byte 0x25.
        BCDInterpreter.LEFT_PADDED.interpret(Util.zeropad(Integer.toString(len), _iDigitos), b, 0);
    }

    public int decodeLength(byte[] b, int offset) {
        // Decodes exactly _iDigitos digits from offset; bytes 0x01 0x23 under LLL give 123.
        return Integer.parseInt(BCDInterpreter.LEFT_PADDED.uninterpret(b, offset, _iDigitos));
    }

    public int getPackedLength() {
        return BCDInterpreter.LEFT_PADDED.getPackedLength(_iDigitos);
    }
}
