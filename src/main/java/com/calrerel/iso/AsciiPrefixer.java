/*
 * Length prefix written as fixed-width decimal ASCII digits. There are two shared instances: LL
 * with 2 digits and LLL with 3.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

/**
 * Longitud en digitos decimales ASCII: LL (2 digitos) o LLL (3 digitos).
 */
public class AsciiPrefixer implements Prefixer {

    public static final AsciiPrefixer LL = new AsciiPrefixer(2);
    public static final AsciiPrefixer LLL = new AsciiPrefixer(3);

    private final int _iDigitos;

    private AsciiPrefixer(int iDigitos) {
        _iDigitos = iDigitos;
    }

    public void encodeLength(int len, byte[] b) throws SomeException {
        // Writes from b[0], so callers reserve the first getPackedLength() bytes of b for the
        // prefix.
        AsciiInterpreter.INSTANCE.interpret(Util.zeropad(Integer.toString(len), _iDigitos), b, 0);
    }

    public int decodeLength(byte[] b, int offset) throws SomeException {
        // Reads exactly _iDigitos characters; "015" under LLL gives 15, and non-digits such as
        // "1A" raise SomeException instead of NumberFormatException.
        String sLongitud = AsciiInterpreter.INSTANCE.uninterpret(b, offset, _iDigitos);
        try {
            return Integer.parseInt(sLongitud);
        } catch (NumberFormatException e) {
            throw new SomeException("Prefijo de longitud invalido: " + sLongitud);
        }
    }

    public int getPackedLength() {
        return _iDigitos;
    }
}
