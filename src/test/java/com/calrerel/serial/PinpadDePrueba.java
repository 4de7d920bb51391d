/*
 * Plays the pinpad for the serial tests in a daemon thread. It reads each STX-framed command from
 * its pty end and records the command name in comandos. Built with state NACK, it answers NACK.
 * Otherwise it answers ACK and a frame holding the command, the state and, for state 00, that
 * command's fields, closed by ETX and an LRC that can be spoiled on request. Encrypted fields use
 * the working key the command brings, so the test can decrypt them with the key it sees at the
 * host.
 */
package com.calrerel.serial;

import com.calrerel.lib.Util;
import com.calrerel.seg.Encryption;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pinpad de las pruebas en el extremo B de un par de pty de socat: contesta PCS009, INP006 y
 * OPT001 para la tarjeta dada, con el estado dado y, si se pide, con un LRC errado; con el estado
 * NACK rechaza cada trama.
 */
public class PinpadDePrueba extends Thread {

    /**
     * Control characters of the framing: commands and replies sit between STX and ETX, fields are
     * split by FS, and ACK or NACK answers a frame.
     */
    static final char STX = 0x02, ETX = 0x03, ACK = 0x06, NACK = 0x15, FS = 0x1C;

    /**
     * Written by this thread and read by the test thread after the exchange, hence a copy-on-write
     * list.
     */
    public final List<String> comandos = new CopyOnWriteArrayList<String>();
    private final String _sRuta;
    private final String _sEstado;
    private final boolean _bLrcErrado;

    public PinpadDePrueba(String sRuta, String sEstado, boolean bLrcErrado) {
        _sRuta = sRuta;
        _sEstado = sEstado;
        _bLrcErrado = bLrcErrado;
        // A daemon thread, so a pinpad still blocked on read does not keep the JVM alive once the
        // tests end.
        setDaemon(true);
    }

    @Override
    public void run() {
        // The same pty end is opened for reading and writing. When the test destroys socat, a read
        // or write throws and the thread ends in the catch.
        try (InputStream in = new FileInputStream(_sRuta); OutputStream out = new FileOutputStream(_sRuta)) {
            while (true) {
                int c = in.read();
                if (c != STX) {
                    continue;
                }
                ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
                while ((c = in.read()) != ETX) {
                    cuerpo.write(c);
                }
                // The LRC byte after ETX is read and dropped without a check.
                in.read();
                // A limit of -1 keeps trailing empty fields, so indexes 4 and 5 used below stay in
                // place.
                String[] partes = cuerpo.toString("ISO-8859-1").split(String.valueOf(FS), -1);
                // The name is recorded before the NACK check, so rejected frames are recorded too.
                comandos.add(partes[0]);
                if (_sEstado.equals("NACK")) {
                    out.write(NACK);
                    out.flush();
                    continue;
                }
                String campos = "";
                if (partes[0].equals("PCS009")) {
                    // Element 4 of PCS009 is the working key. The reply holds encrypted tracks 1
                    // and 2, two empty fields, the masked number, 007 and the holder name, each
                    // ended by FS.
                    campos = cifrar("%B4111111111111111^PEREZ/JUAN^2512?", partes[4]) + FS + cifrar("4111111111111111=2512", partes[4])
                            + FS + FS + FS + "411111XXXXXX1111" + FS + "007" + FS + "PEREZ/JUAN" + FS;
                } else if (partes[0].equals("INP006")) {
                    campos = cifrar("123", partes[5]) + FS;
                } else if (partes[0].equals("OPT001")) {
                    campos = "1" + FS;
                }
                // Any state other than 00 is sent with no fields, and any command other than the
                // three gets an empty field list.
                String trama = partes[0] + FS + _sEstado + FS + (_sEstado.equals("00") ? campos : "") + ETX;
                char lrc = ConfiguracionSerial.LRC(trama);
                // With _bLrcErrado the lowest bit of the LRC is flipped, so 0x41 becomes 0x40 and
                // the receiver's check must fail.
                out.write((ACK + "" + STX + trama + (char) (_bLrcErrado ? lrc ^ 1 : lrc)).getBytes("ISO-8859-1"));
                out.flush();
            }
        } catch (Exception e) {
            // el par de pty se cerro
        }
    }

    /**
     * The bytes become hex text, padded with 1C by Util.padMultiplo to a multiple of 16, then
     * DES-encrypted under sLlave. The 35-character track 1 gives 70 hex characters, padded to 80,
     * which is why the test compares only the first 35 decrypted characters.
     */
    static String cifrar(String sDato, String sLlave) throws Exception {
        return Encryption.encriptarDES(Util.padMultiplo(Util.hexString(sDato.getBytes("ISO-8859-1")), 16, "1C"), sLlave);
    }
}
