/*
 * Packs and unpacks a whole message through a table of field packagers indexed by field number.
 * Entry 0 handles the MTI string, entry 1 the BitSet bitmap, and the rest the field values. pack
 * builds the bitmap from the fields present, then writes the MTI, the bitmap and each set field in
 * ascending order. unpack reads in the same order, guided by the bitmap it has just decoded into
 * field 1. setFieldPackager must be called before either.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

/**
 * Mensaje ISO 8583: campo 0 el MTI, campo 1 el mapa de bits (con secundario si hay campos sobre
 * 64) y luego los campos presentes en orden.
 */
public class ISOBasePackager {

    private ISOFieldPackager _fieldPackager[];

    public void setFieldPackager(ISOFieldPackager fieldPackager[]) {
        _fieldPackager = fieldPackager;
    }

    public byte[] pack(ISOMsg isoMsg) throws SomeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitSet bitSet = new BitSet();
        // Starts at 2 because fields 0 and 1 are the MTI and the bitmap; any value held in field 1
        // is ignored and rebuilt here.
        for (int i = 2; i <= isoMsg.getMaxField(); i++) {
            if (isoMsg.hasField(i)) {
                if (i >= _fieldPackager.length || _fieldPackager[i] == null) {
                    throw new SomeException("Campo " + i + " no definido en el empaquetador");
                }
                bitSet.set(i);
            }
        }
        // length() is the highest set bit plus 1, so this fires when any field above 64 is
        // present; for example, field 70 gives 71 and turns on bit 1 to request the secondary map.
        if (bitSet.length() > 65) {
            bitSet.set(1);
        }
        byte[] mti = _fieldPackager[0].pack(isoMsg.getMTI());
        out.write(mti, 0, mti.length);
        byte[] mapa = _fieldPackager[1].pack(bitSet);
        out.write(mapa, 0, mapa.length);
        // Walks only the set bits from 2 upward, so fields go out in ascending order and bit 1,
        // which is bitmap metadata, is skipped.
        for (int i = bitSet.nextSetBit(2); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            byte[] campo = _fieldPackager[i].pack(isoMsg.getValue(i));
            out.write(campo, 0, campo.length);
        }
        return out.toByteArray();
    }

    /**
     * Los campos que trae b reemplazan a los del mensaje; los demas se conservan.
     */
    public void unpack(ISOMsg isoMsg, byte[] b) throws SomeException {
        try {
            int offset = _fieldPackager[0].unpack(isoMsg, 0, b, 0);
            offset += _fieldPackager[1].unpack(isoMsg, 1, b, offset);
            // Field 1 now holds the BitSet the bitmap packager just decoded, which tells which
            // fields follow.
            BitSet bitSet = (BitSet) isoMsg.getValue(1);
            for (int i = bitSet.nextSetBit(2); i >= 0; i = bitSet.nextSetBit(i + 1)) {
                if (i >= _fieldPackager.length || _fieldPackager[i] == null) {
                    throw new SomeException("Campo " + i + " no definido en el empaquetador");
                }
                offset += _fieldPackager[i].unpack(isoMsg, i, b, offset);
            }
        } catch (RuntimeException e) {
            throw new SomeException("Mensaje ISO incompleto o invalido: " + e);
        }
    }
}
