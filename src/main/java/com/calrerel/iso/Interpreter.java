package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * Representacion en bytes de los caracteres de un campo.
 */
public interface Interpreter {

    /**
     * Escribe data en b desde offset, ocupando getPackedLength(data.length()) bytes.
     */
    void interpret(String data, byte[] b, int offset) throws SomeException;

    /**
     * Lee length unidades de dato desde offset.
     */
    String uninterpret(byte[] rawData, int offset, int length) throws SomeException;

    /**
     * Bytes que ocupan nDataUnits unidades de dato.
     */
    int getPackedLength(int nDataUnits);
}
