package com.calrerel.iso;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

/**
 * Campos numericos fijos: ceros a la izquierda. El valor se lee con su ancho completo.
 */
public class ZeroPadder implements Padder {

    public static final ZeroPadder INSTANCE = new ZeroPadder();

    public String pad(String s, int len) throws SomeException {
        return Util.zeropad(s, len);
    }

    public String unpad(String s) {
        return s;
    }
}
