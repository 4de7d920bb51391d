/*
 * Exercises sending to the host end to end against HostDePrueba, inside the temporary
 * CarpetaDeTrabajo. It covers the command-line entry Main.main, which writes a response file under
 * Response/, and the direct Envio_requerimiento calls. It also covers frame and response
 * validation errors, the behaviour with no reply, Posteo on a stored file, and the encrypted track
 * fields. Log and response files are read through carpeta.leer, which waits for background
 * writers.
 */
package com.calrerel.cnx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrerel.CarpetaDeTrabajo;
import com.calrerel.exception.SomeException;
import com.calrerel.iso.ISOMsg;
import com.calrerel.lib.Util;
import com.calrerel.main.Main;
import com.calrerel.seg.Encryption;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * El envio al host por TCP, con su almacenamiento y reenvio, como lo usan la caja y el programa que
 * llama a Envio.
 */
public class HostJobsTest {

    @Rule
    public CarpetaDeTrabajo carpeta = new CarpetaDeTrabajo();

    @Test
    public void ventaDesdeLaLineaDeComandosEscribeLaTramaDeRespuesta() throws Exception {
        // Every request is approved with code "00".
        try (HostDePrueba host = new HostDePrueba(r -> HostDePrueba.contestar(r, "00"))) {
            // The arguments are the flat frame, host, port and response file name. The file
            // appears under the Response folder that CarpetaDeTrabajo redirects into the temporary
            // root.
            Main.main(new String[] { Tramas.venta(), "127.0.0.1", Integer.toString(host.puerto()), "resp.txt" });

            String respuesta = carpeta.leer("Response/resp.txt");
            // The first 58 characters start with MTI "0100", the approval text padded to 20, and
            // then the echoed values of the request.
            assertEquals("0100APROBADA            00012310150020261217" + "123456" + "TERM0001", respuesta.substring(0, 58));
            assertEquals("411111XXXXXXX111    ", respuesta.substring(305, 325));
            assertEquals("PEREZ/JUAN", respuesta.substring(337).trim());
            ISOMsg requerimiento = host.requerimientos.get(0);
            assertEquals("0200", requerimiento.getMTI());
            assertEquals("003000", requerimiento.getString(3));
            assertEquals(Tramas.TRACK2, requerimiento.getString(35));
            assertEquals("1217", requerimiento.getString(13));
        }
    }

    @Test
    public void cadaTipoDeTransaccionLlevaSuMtiYCodigoDeProceso() throws Exception {
        try (HostDePrueba host = new HostDePrueba(r -> HostDePrueba.contestar(r, "00"))) {
            for (String tipo : new String[] { "02", "03", "04" }) {
                Envio.Envio_requerimiento("127.0.0.1", host.puerto(), 2, Tramas.plana(tipo, "", "654321"), 0, 0);
            }
            // The flat type selects MTI and processing code. Types "02" and "03" both send 0200,
            // with processing codes 003000 and 203000. Type "04" sends a 0400 reversal and carries
            // the given authorization in field 38.
            assertEquals("0200 003000 0200 203000 0400 003000 654321", host.requerimientos.get(0).getMTI() + " "
                    + host.requerimientos.get(0).getString(3) + " " + host.requerimientos.get(1).getMTI() + " "
                    + host.requerimientos.get(1).getString(3) + " " + host.requerimientos.get(2).getMTI() + " "
                    + host.requerimientos.get(2).getString(3) + " " + host.requerimientos.get(2).getString(38));
        }
    }

    @Test
    public void erroresDeLaTramaYDeLaRespuesta() throws Exception {
        // Dropping the first character leaves 303 of the required 304 characters. The frame is
        // rejected and logged, and no response file is written.
        Main.main(new String[] { Tramas.venta().substring(1), "127.0.0.1", "9", "corta.txt" });
        assertTrue(carpeta.leer("log/LogEventos.log").contains("Longitud de trama Plana de requerimiento no es valida"));
        assertNull(carpeta.leer("Response/corta.txt"));

        try (HostDePrueba host = new HostDePrueba(r -> {
            // Reversals are answered with "91" so the reversal error path is reached.
            ISOMsg respuesta = HostDePrueba.contestar(r, r.getMTI().equals("0400") ? "91" : "00");
            // The frames below replace "000123" with "000001" or "000002", and the host picks a
            // broken response by that value of field 11. One response loses field 39; the other
            // returns a different terminal in field 41.
            if (r.getString(11).equals("000001")) {
                respuesta.set(39, (String) null);
            } else if (r.getString(11).equals("000002")) {
                respuesta.set(41, "OTRO0001");
            }
            return respuesta;
        })) {
            esperarError(host, Tramas.venta().replace("000123101500", "000001101500"), "No existe campo 39 en respuesta ISO");
            esperarError(host, Tramas.venta().replace("000123101500", "000002101500"), "Terminal ID no concuerda con el terminal enviado");
            esperarError(host, Tramas.plana("04", "", ""), "Respondio BCO FUERA DE LINEA en reversa");
        }
    }

    /**
     * Passes only when Envio_requerimiento throws a SomeException whose message equals the
     * expected one exactly.
     */
    private static void esperarError(HostDePrueba host, String trama, String mensaje) throws Exception {
        try {
            Envio.Envio_requerimiento("127.0.0.1", host.puerto(), 2, trama, 0, 0);
            fail("sin error: " + mensaje);
        } catch (SomeException e) {
            assertEquals(mensaje, e.getMessage());
        }
    }

    @Test
    public void ventaSinRespuestaNoSeGuardaSinLasLlavesKek() throws Exception {
        // The host never answers, so the short timeout expires on the read.
        try (HostDePrueba host = new HostDePrueba(r -> null)) {
            Envio.Envio_requerimiento("127.0.0.1", host.puerto(), 1, Tramas.venta(), 0, 0);
            fail("la venta sin respuesta debe terminar en error");
        } catch (SomeException e) {
            // Las llaves KEK de seg/Security estan ocultas en el codigo: el cifrado las rechaza y
            // el almacenamiento se detiene ahi.
            assertTrue(e.getMessage(), e.getMessage().contains("Read timed out") && e.getMessage().contains("Wrong key size"));
        }
        // No StoreAndForward folder may be left behind by the failed attempt.
        assertFalse(new File(carpeta.getRoot(), "StoreAndForward").exists());
    }

    @Test
    public void posteoConservaElArchivoQueNoPuedeReenviar() throws Exception {
        // Writes a stored file of hex text into a fresh StoreAndForward folder, so Posteo finds
        // exactly one file to process.
        File saf = new File(carpeta.newFolder("StoreAndForward"), "venta.saf");
        Files.write(saf.toPath(), "00112233445566778899AABBCCDDEEFF".getBytes());
        try (HostDePrueba host = new HostDePrueba(r -> HostDePrueba.contestar(r, "00"))) {
            new Posteo(saf.getParent() + File.separator, "127.0.0.1", host.puerto(), 1000, 0, 1).run();
            // Posteo could not resend the file, so it stays on disk, nothing reaches the host, and
            // the failure is logged with the "Posteo:" prefix.
            assertTrue(saf.exists());
            assertTrue(host.requerimientos.isEmpty());
            assertTrue(carpeta.leer("log/LogEventos.log").contains("Posteo:"));
        }
    }

    @Test
    public void cantidadIncorrectaDeParametros() throws Exception {
        Main.main(new String[] { "uno" });
        Main.main(new String[] { "uno", "dos", "tres" });
        String log = carpeta.leer("log/LogEventos.log");
        // Calls with one and with three arguments each log the message once. split with limit -1
        // keeps trailing empty pieces, so pieces minus one counts the matches even when the log
        // ends with one.
        assertEquals(2, log.split("Parametros incorectos", -1).length - 1);
    }

    @Test
    public void tracksYCvvViajanCifradosConLaLlaveDeSesion() throws Exception {
        String llaveIzquierda = "0123456789ABCDEF";
        String llaveDerecha = "FEDCBA9876543210";
        String llaveTrabajo = "1A2B3C4D5E6F7081";
        try (HostDePrueba host = new HostDePrueba(r -> HostDePrueba.contestar(r, "00"))) {
            // This overload also takes a CVV marker and the two key halves plus a working key. The
            // trama uses type "01" with CVV "123".
            String respuesta = Envio.Envio_requerimiento("127.0.0.1", host.puerto(), 2, Tramas.plana("01", "123", ""),
                    "7", llaveIzquierda, llaveDerecha, llaveTrabajo, 0, 0);
            assertTrue(respuesta.startsWith("0100APROBADA"));

            ISOMsg requerimiento = host.requerimientos.get(0);
            // The session key is the working key DES-decrypted under the left key half. The track
            // fields are then 3DES-encrypted with that session key and the right half.
            String sesion = Encryption.desencriptarDES(llaveTrabajo, llaveIzquierda);
            assertEquals(Tramas.TRACK2, descifrar(requerimiento.getString(122), sesion, llaveDerecha));
            assertEquals(Tramas.TRACK1, descifrar(requerimiento.getString(125), sesion, llaveDerecha));
            // Field 121 holds "1007" followed by the encrypted CVV. Field 123 carries the raw
            // working-key bytes, and clear track 2 in field 35 is not sent.
            assertEquals("1007", requerimiento.getString(121).substring(0, 4));
            assertEquals("123", descifrar(requerimiento.getString(121).substring(4), sesion, llaveDerecha));
            assertEquals("FFFF", requerimiento.getString(48));
            assertArrayEquals(Util.hex2byte(llaveTrabajo), (byte[]) requerimiento.getValue(123));
            assertFalse(requerimiento.hasField(35));

            // Without a working key argument, field 123 is still sent with 8 bytes.
            Envio.Envio_requerimiento("127.0.0.1", host.puerto(), 2, Tramas.venta(), "7", llaveIzquierda, llaveDerecha, 0, 0);
            assertEquals(8, ((byte[]) host.requerimientos.get(1).getValue(123)).length);
        }
    }

    /**
     * Decrypts the hex text, then strips the trailing 0x1C bytes that padMultiplo added before
     * encryption.
     */
    private static String descifrar(String sCifrado, String sLlaveIzquierda, String sLlaveDerecha) throws Exception {
        byte[] claro = Util.hex2byte(Encryption.desencriptar3DES(sCifrado, sLlaveIzquierda, sLlaveDerecha));
        return new String(Util.eliminaPadeoEncripcion(claro, 0, claro.length));
    }
}
