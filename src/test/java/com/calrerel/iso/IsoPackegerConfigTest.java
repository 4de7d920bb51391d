/*
 * Checks that ISOMsg with the IsoPackegerConfig packager packs and unpacks an ISO 8583 message
 * byte for byte. It covers a message with a field of each kind the test sets, a message with only
 * the primary bitmap, and unpacking a reply into a message that already holds fields. It also
 * covers the errors for values that don't fit and for input that is cut short. Each message gets a
 * fresh packager from nuevo, so no case depends on state left by another.
 */
package com.calrerel.iso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrerel.exception.SomeException;

import java.util.Arrays;

import org.junit.Test;

/**
 * El formato ISO 8583 de IsoPackegerConfig.properties, con cada tipo de campo que usa.
 */
public class IsoPackegerConfigTest {

    /**
     * Every ISOMsg here needs the packager before pack or unpack, and both sides of a round trip
     * use one built the same way.
     */
    private static ISOMsg nuevo() throws SomeException {
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager(new IsoPackegerConfig());
        return isoMsg;
    }

    @Test
    public void empaquetaYDesempaquetaCadaTipoDeCampoConMapaSecundario() throws Exception {
        ISOMsg isoMsg = nuevo();
        isoMsg.setMTI("0200");
        isoMsg.set(2, "4111111111111111");                     // LL numerico
        isoMsg.set(3, "3000");                                 // numerico fijo, ceros a la izquierda
        isoMsg.set(28, "D150");                                // importe con signo
        isoMsg.set(35, "4111111111111111=2512");               // LL caracteres
        isoMsg.set(41, "TERM01");                              // caracteres fijos, espacios a la derecha
        isoMsg.set(52, new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0xFF }); // binario fijo
        isoMsg.set(116, "APROBADA");                           // LLL caracteres
        isoMsg.set(122, new byte[] { (byte) 0xAB, 0x1C });     // LLL binario

        byte[] empaquetado = isoMsg.pack();
        // Fields 116 and 122 set bit 1, so the secondary bitmap follows the primary: in
        // E000001020801000 the E gives bits 1, 2 and 3, and 0000000000001040 gives bits 116 and
        // 122. Field 3 comes out as 003000, field 28 as D00000150, and binary field 52 is written
        // as 16 hex characters.
        assertEquals("0200" + "E000001020801000" + "0000000000001040" + "164111111111111111" + "003000" + "D00000150"
                + "214111111111111111=2512" + "TERM01  " + "01020304050607FF" + "008APROBADA" + "002AB1C",
                new String(empaquetado, "ISO-8859-1"));

        ISOMsg leido = nuevo();
        leido.unpack(empaquetado);
        assertEquals("0200", leido.getMTI());
        assertEquals("4111111111111111", leido.getString(2));
        // Values come back as packed, with the padding added on the way in, not as they were set.
        assertEquals("003000", leido.getString(3));
        assertEquals("D00000150", leido.getString(28));
        assertEquals("4111111111111111=2512", leido.getString(35));
        assertEquals("TERM01  ", leido.getString(41));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0xFF }, (byte[]) leido.getValue(52));
        assertEquals("APROBADA", leido.getString(116));
        // Binary field 122 is packed with length 002, counted in bytes, but reads back as four hex
        // characters.
        assertEquals("AB1C", leido.getString(122));
        assertFalse(leido.hasField(4));
    }

    @Test
    public void sinCamposSobre64ElMapaEsSoloPrimario() throws Exception {
        ISOMsg isoMsg = nuevo();
        isoMsg.setMTI("0800");
        isoMsg.set(11, "1");
        // Field 11 alone sets the 2 in 0020000000000000 (bits 9 to 12 as 0010, so bit 11), and the
        // value 1 is widened to 000001.
        assertEquals("0800" + "0020000000000000" + "000001", new String(isoMsg.pack(), "ISO-8859-1"));
    }

    @Test
    public void laRespuestaReemplazaLosCamposQueTraeYConservaLosDemas() throws Exception {
        ISOMsg respuesta = nuevo();
        respuesta.setMTI("0210");
        respuesta.set(39, "00");
        ISOMsg requerimiento = nuevo();
        requerimiento.setMTI("0200");
        requerimiento.set(41, "TERM0001");
        // Unpacking into a message that already holds fields replaces the MTI and the fields the
        // reply carries, while field 41, absent from the reply, keeps its value.
        requerimiento.unpack(respuesta.pack());
        assertEquals("0210", requerimiento.getMTI());
        assertEquals("00", requerimiento.getString(39));
        assertEquals("TERM0001", requerimiento.getString(41));
    }

    @Test
    public void valoresQueNoCabenYMensajesIncompletosSonErrores() throws Exception {
        ISOMsg isoMsg = nuevo();
        isoMsg.setMTI("0200");
        isoMsg.set(39, "000");
        // A three-character field 39 must fail to pack; the next step sets it back to two
        // characters, so only the 20-digit field 2 can cause the second failure.
        esperarError(isoMsg, null);
        isoMsg.set(39, "00");
        isoMsg.set(2, "41111111111111111111");
        esperarError(isoMsg, null);
        isoMsg.set(2, "4111111111111111");
        byte[] empaquetado = isoMsg.pack();
        // A well-formed message less its last byte must fail to unpack.
        esperarError(nuevo(), Arrays.copyOf(empaquetado, empaquetado.length - 1));
    }

    /**
     * A null array means the message is packed, otherwise the array is unpacked into it. fail
     * throws AssertionError, which the catch of SomeException does not take, so a call that
     * succeeds fails the test.
     */
    private static void esperarError(ISOMsg isoMsg, byte[] paraDesempaquetar) {
        try {
            if (paraDesempaquetar == null) {
                isoMsg.pack();
            } else {
                isoMsg.unpack(paraDesempaquetar);
            }
            fail("sin error");
        } catch (SomeException e) {
            // esperado
        }
    }
}
