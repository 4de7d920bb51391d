package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * Campos de caracteres fijos: espacios a la derecha. El valor se lee con su ancho completo, para
 * que se compare igual que se envio (por ejemplo el terminal del campo 41).
 */
public class BlankPadder implements Padder {

    public static final BlankPadder INSTANCE = new BlankPadder();

    public String pad(String s, int len) throws SomeException {
        if (s.length() > len) {
            throw new SomeException("Longitud invalida de " + s + ", maximo " + len);
        }
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public String unpad(String s) {
        return s;
    }
}
