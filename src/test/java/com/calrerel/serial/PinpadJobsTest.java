/*
 * Runs the sale through Envio with a pinpad on a socat pty pair and a HostDePrueba answering on
 * loopback. enviar writes the BIN range file, starts a fresh pair and a PinpadDePrueba, and sends
 * the sale. It returns the answer followed by the commands the pinpad saw, while the host keeps
 * each request so the tests can read its ISO fields. Other tests cover pinpad error states, a
 * spoiled LRC, the command-line run, argument errors caught before any connection, and an initial
 * frame the pinpad keeps refusing. The tests need socat on the path and write under /tmp.
 */
package com.calrerel.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.calrerel.CarpetaDeTrabajo;
import com.calrerel.cnx.Envio;
import com.calrerel.cnx.HostDePrueba;
import com.calrerel.cnx.PinpadCOM;
import com.calrerel.cnx.Tramas;
import com.calrerel.config.Contenedor;
import com.calrerel.config.ManejoArchivos;
import com.calrerel.exception.SomeException;
import com.calrerel.iso.ISOMsg;
import com.calrerel.lib.Util;
import com.calrerel.main.Main;
import com.calrerel.seg.Encryption;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * La tarjeta leida por el pinpad en un puerto serial (un par de pty de socat), y el pinpad desde la
 * linea de comandos hasta el intercambio de seguridad.
 */
public class PinpadJobsTest {

    /**
     * The application uses the A end of the pair and the test pinpad the B end.
     */
    private static final String PUERTO = "/tmp/calrerel-pinpad-A";
    private static final String DISPOSITIVO = "/tmp/calrerel-pinpad-B";

    @Rule
    public CarpetaDeTrabajo carpeta = new CarpetaDeTrabajo();

    @BeforeClass
    public static void nombrarPuerto() {
        // La biblioteca serial solo conoce los puertos fuera de /dev/tty* que se le nombran aqui.
        System.setProperty("gnu.io.rxtx.SerialPorts", PUERTO);
    }

    private String enviar(HostDePrueba host, String trama, String sEstado, boolean bLrcErrado, String sBinInicial) throws Exception {
        Hashtable<Integer, Contenedor> rangos = new Hashtable<Integer, Contenedor>();
        // The range file holds one range from sBinInicial to 411199 with a fixed amount of 1.50.
        // Card 4111111111111111 has BIN 411111, which is inside the range when it starts at 411100
        // and outside when it starts at 411112.
        rangos.put(0, new Contenedor(sBinInicial, "411199", "1.50", 1, 1));
        ManejoArchivos.guardarObject(carpeta.getRoot() + File.separator + "conf" + File.separator + "CONFIG01", rangos);
        Process socat = parDePty();
        try {
            PinpadDePrueba pinpad = new PinpadDePrueba(DISPOSITIVO, sEstado, bLrcErrado);
            pinpad.start();
            // The list of commands is appended to the answer, so callers read it from the first
            // '['.
            return Envio.Envio_requerimiento("127.0.0.1", host.puerto(), 2, trama, PUERTO, 0, 0) + pinpad.comandos;
        } finally {
            // Destroying socat closes the pty and ends the pinpad thread before the next call
            // builds a new pair.
            socat.destroy();
            socat.waitFor();
        }
    }

    /**
     * Un par nuevo por envio: al cerrarlo termina el pinpad de la prueba.
     */
    private static Process parDePty() throws Exception {
        // The old link is removed first so the wait below sees only the link of the new socat.
        new File(DISPOSITIVO).delete();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PUERTO, "pty,raw,echo=0,link=" + DISPOSITIVO).start();
        // Waits at most 50 times 100 ms, five seconds, and returns even if the link never appears.
        for (int i = 0; i < 50 && !new File(DISPOSITIVO).exists(); i++) {
            Thread.sleep(100);
        }
        return socat;
    }

    @Test
    public void tarjetaDelPinpadConCvvYMontoFijo() throws Exception {
        try (HostDePrueba host = new HostDePrueba(r -> HostDePrueba.contestar(r, "00"))) {
            // Un monto grande: el monto fijo se suma sin perder centavos.
            String respuesta = enviar(host, Tramas.venta().replaceFirst("000000001000", "000123456789"), "00", false, "411100");
            assertEquals("[PCS009, INP006, OPT001]", respuesta.substring(respuesta.indexOf('[')));
            ISOMsg requerimiento = host.requerimientos.get(0);
            // 123456789 cents plus the fixed 150 gives 123456939, still within twelve digits.
            assertEquals("000123456939", requerimiento.getString(4));
            assertEquals("1007", requerimiento.getString(121).substring(0, 4));
            String llaveTrabajo = requerimiento.getString(123);
            // After the 1007 prefix, field 121 carries the CVV encrypted under the working key
            // sent in field 123. Field 122 carries track 2 and field 125 track 1 under the same
            // key.
            assertEquals(PinpadDePrueba.cifrar("123", llaveTrabajo), requerimiento.getString(121).substring(4));
            assertEquals(PinpadDePrueba.cifrar("4111111111111111=2512", llaveTrabajo), requerimiento.getString(122));
            assertEquals("%B4111111111111111^PEREZ/JUAN^2512?", new String(Util.hex2byte(Encryption.desencriptarDES(
                    requerimiento.getString(125), llaveTrabajo))).substring(0, 35));
            // Characters 305 to 346 of the answer hold the masked number, four spaces, the fixed
            // amount 000000000150 and the holder name.
            assertEquals("411111XXXXXXX111    000000000150PEREZ/JUAN", respuesta.substring(305, 347));
        }
    }

    @Test
    public void tarjetaFueraDeRangoNoPideCvvNiConfirmacion() throws Exception {
        try (HostDePrueba host = new HostDePrueba(r -> HostDePrueba.contestar(r, "00"))) {
            String respuesta = enviar(host, Tramas.venta(), "00", false, "411112");
            // Out of range only PCS009 is sent, with no CVV request or confirmation, so the amount
            // stays 1000 and field 121 is just 1007.
            assertEquals("[PCS009]", respuesta.substring(respuesta.indexOf('[')));
            assertEquals("000000001000", host.requerimientos.get(0).getString(4));
            assertEquals("1007", host.requerimientos.get(0).getString(121));
        }
    }

    @Test
    public void estadosDelPinpadYLrcErrado() throws Exception {
        try (HostDePrueba host = new HostDePrueba(r -> HostDePrueba.contestar(r, "00"))) {
            for (String[] caso : new String[][] { { "10", "Error: Cancelado por el Usuario" }, { "05", "Error: Llaves de Seguridad No cargadas" },
                    { "77", "Error: Error Codigo:77" }, { "LRC", "Error: Error al obtener data del PINPAD" } }) {
                try {
                    // The LRC case sends state 00 with a spoiled LRC, and every case gets a fresh
                    // pty pair from enviar.
                    enviar(host, Tramas.venta(), caso[0].equals("LRC") ? "00" : caso[0], caso[0].equals("LRC"), "411100");
                    fail("sin error para " + caso[0]);
                } catch (SomeException e) {
                    assertEquals(caso[1], e.getMessage());
                }
            }
            // None of the error cases may reach the host.
            assertEquals(0, host.requerimientos.size());
        }
    }

    @Test
    public void pinpadDesdeLaLineaDeComandosSeDetieneEnElIntercambioDeSeguridad() throws Exception {
        // Las llaves del intercambio de seguridad de cnx/Pinpad estan ocultas en el codigo: el
        // trabajo termina ahi con su respuesta _5.
        Main.main(new String[] { "CP000000001000", "null", "7", "cp.txt" });
        // The answer file is read from the working folder of the CarpetaDeTrabajo rule.
        assertEquals("CPERERR. CONEX. PINPAD_5", carpeta.leer("Response/cp.txt"));
    }

    @Test
    public void erroresAntesDelIntercambio() throws Exception {
        assertEquals("ER03ERR. CONEX. PINPAD_1", Envio.Envio_requerimiento(null, 7, 1, "", 0, 0));
        // The first two characters of the frame start the answer, so RA0000 gives RAERERROR
        // CONEXION PINPAD, while the one-character frame R adds none.
        assertEquals("ERERROR CONEXION PINPAD", Envio.Envio_requerimientoPinpad("null", 7, 1, "R", "", "", 0));
        assertEquals("RAERERROR CONEXION PINPAD", Envio.Envio_requerimientoPinpad("127.0.0.1:", 7, 1, "RA0000", "", "", 0));
        assertEquals("BBERERROR CONEXION PINPAD", Envio.Envio_requerimientoPinpad(":9000", 7, 1, "BB0000", "", "", 0));
        // None of these errors may create the Response folder.
        assertFalse(Arrays.asList(carpeta.getRoot().list()).contains("Response"));
    }

    @Test
    public void laTramaInicialRechazadaTresVecesEsUnError() throws Exception {
        Process socat = parDePty();
        try {
            new PinpadDePrueba(DISPOSITIVO, "NACK", false).start();
            PinpadCOM pinpad = new PinpadCOM();
            // With every frame refused, TramaIni must return false, and its message starts with
            // the IN passed as the first argument.
            assertFalse(pinpad.TramaIni("IN", PinpadDePrueba.STX + "IN0000" + PinpadDePrueba.ETX, PUERTO, 115200, 10, 0));
            assertEquals("INER03ERR. CONEXION PINPAD", pinpad.getMsg());
        } finally {
            socat.destroy();
            socat.waitFor();
        }
    }
}
