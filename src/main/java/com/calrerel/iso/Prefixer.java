package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * The length prefix is separate from the data: decodeLength returns the data portion's length,
 * while getPackedLength gives the prefix's own size.
 */
public interface Prefixer {

    /**
     * Codificar el largo en un array de bytes
     *
     * @param len  largo a codificar
     * @param b    array destino del largo codificado
     */
    void encodeLength(int len, byte[] b) throws SomeException;

    /**
     * Decodificar la estructura de prefijo del paquete de datos
     *
     * @param b    array el cual contiene información del paquete
     * @param offset  offset en el array el cual inicia con el prefijo del largo
     * @return el largo de la porción de datos en el paquete
     */
    int decodeLength(byte[] b, int offset) throws SomeException;

    /**
     * Longitud del prefijo
     *
     * @return el numero total de dígitos
     */
    int getPackedLength();
}
