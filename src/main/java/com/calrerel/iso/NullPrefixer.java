package com.calrerel.iso;

/**
 * Campos de longitud fija: no hay prefijo y decodeLength devuelve -1.
 */
public class NullPrefixer implements Prefixer {

    public static final NullPrefixer INSTANCE = new NullPrefixer();

    public void encodeLength(int len, byte[] b) {
    }

    public int decodeLength(byte[] b, int offset) {
        return -1;
    }

    public int getPackedLength() {
        return 0;
    }
}
