/*
 * Holds field values in a TreeMap keyed by field number, with field 0 as the MTI. Values are
 * String or byte[], except field 1, which unpacking fills with a BitSet. pack and unpack delegate
 * to the ISOBasePackager given to setPackager, which must be set first.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

import java.util.TreeMap;

/**
 * Mensaje ISO 8583: el campo 0 es el MTI; los valores son texto o bytes segun el campo.
 */
public class ISOMsg implements Cloneable {

    private ISOBasePackager _packager;
    /**
     * A TreeMap keeps keys sorted, which getMaxField relies on through lastKey.
     */
    private TreeMap<Integer, Object> _campos = new TreeMap<Integer, Object>();

    public void setPackager(ISOBasePackager packager) {
        _packager = packager;
    }

    public void setMTI(String sMTI) {
        set(0, sMTI);
    }

    public String getMTI() {
        return getString(0);
    }

    public void set(int iCampo, String sValor) {
        setValue(iCampo, sValor);
    }

    public void set(int iCampo, byte[] bValor) {
        setValue(iCampo, bValor);
    }

    void setValue(int iCampo, Object valor) {
        // A null value removes the field, so hasField and the packed bitmap treat it as absent.
        if (valor == null) {
            _campos.remove(iCampo);
        } else {
            _campos.put(iCampo, valor);
        }
    }

    public Object getValue(int iCampo) {
        return _campos.get(iCampo);
    }

    /**
     * El valor del campo como texto; un campo binario se devuelve en hexadecimal.
     */
    public String getString(int iCampo) {
        Object valor = _campos.get(iCampo);
        // Only String and byte[] fields can be read this way; field 1 after unpack holds a BitSet,
        // which ISOBasePackager reads with getValue.
        return valor instanceof byte[] ? Util.hexString((byte[]) valor) : (String) valor;
    }

    public boolean hasField(int iCampo) {
        return _campos.containsKey(iCampo);
    }

    public int getMaxField() {
        // Returns 0 when the map is empty, so the field loop in pack runs zero times.
        return _campos.isEmpty() ? 0 : _campos.lastKey();
    }

    public byte[] pack() throws SomeException {
        return _packager.pack(this);
    }

    public void unpack(byte[] b) throws SomeException {
        _packager.unpack(this, b);
    }

    @Override
    public Object clone() {
        try {
            ISOMsg copia = (ISOMsg) super.clone();
            // Copies the map, so set or remove on the copy leaves this message alone; the values
            // and the packager stay shared.
            copia._campos = new TreeMap<Integer, Object>(_campos);
            return copia;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
