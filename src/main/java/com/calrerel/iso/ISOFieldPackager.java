package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * Empaqueta y desempaqueta un campo ISO 8583. La longitud es la maxima (o la fija) del campo.
 */
public abstract class ISOFieldPackager {

    private int _iLongitud;
    private String _sDescripcion;

    public ISOFieldPackager() {
    }

    public ISOFieldPackager(int iLongitud, String sDescripcion) {
        _iLongitud = iLongitud;
        _sDescripcion = sDescripcion;
    }

    public int getLength() {
        return _iLongitud;
    }

    public String getDescription() {
        return _sDescripcion;
    }

    public abstract byte[] pack(Object valor) throws SomeException;

    /**
     * Lee el campo desde offset, lo deja en el mensaje y devuelve los bytes consumidos.
     */
    public abstract int unpack(ISOMsg isoMsg, int iCampo, byte[] b, int offset) throws SomeException;
}
