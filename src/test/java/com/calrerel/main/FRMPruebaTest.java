/*
 * Drives the FRMPrueba window as a user would: it writes the input and the derivation key into its
 * fields, clicks its buttons and reads the text it shows. One test decodes a DUKPT-encrypted
 * sample and checks the KSN, the two key halves and the tracks, and another checks the message for
 * each missing or unusable input. The last two tests check Security: it must fail with
 * JCEHandlerException without writing Security.properties, and it must close that file on every
 * read.
 */
package com.calrerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrerel.Ventanas;
import com.calrerel.exception.JCEHandlerException;
import com.calrerel.seg.Security;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * La ventana de prueba del lector decodifica una muestra cifrada con DUKPT.
 */
public class FRMPruebaTest {

    /**
     * MUESTRA ends with the 20-character KSN FFFF9876543210E00008, which the decoded text echoes,
     * and replacing its E00008 with E00000 gives a counter of zero. The asterisk run is cut to 92
     * characters.
     */
    static final String MUESTRA = "0280000000352700" + "*****************************************************************************************************"
            .substring(0, 92)
            + "420C0B861C0E4F42930BA697B56D8C208C986287A1854B36E13CE2FFE42977B61E2ADF954D5D02C2BBFC32EAD59B41EE0655497DFC8BBCAA1729661067FEE13DB2F629869552A78B78666EC73B34DD41508AB582937F28E85F4AFE2E4E9A242B"
            + "00000000000000000000000000000000000000000000000000000000000000000000000000000000" + "FFFF9876543210E00008";

    /**
     * The input area is a private java.awt.TextArea reached by reflection. The key goes in the
     * first JTextField and the result is read from the first JTextArea of the content pane, so the
     * order of components in the window matters.
     */
    private static String decodificar(FRMPrueba ventana, String ingreso, String llave) throws Exception {
        Field campoIngreso = FRMPrueba.class.getDeclaredField("_txtAreaInput");
        campoIngreso.setAccessible(true);
        ((java.awt.TextArea) campoIngreso.get(ventana)).setText(ingreso);
        Ventanas.componentes(ventana.getContentPane(), JTextField.class).get(0).setText(llave);
        boton(ventana, "Decodificar").doClick();
        return Ventanas.componentes(ventana.getContentPane(), JTextArea.class).get(0).getText();
    }

    /**
     * Throws AssertionError carrying the label when no button has it, so a renamed button fails
     * the test plainly.
     */
    private static JButton boton(FRMPrueba ventana, String texto) {
        for (JButton boton : Ventanas.componentes(ventana.getContentPane(), JButton.class)) {
            if (boton.getText().equals(texto)) {
                return boton;
            }
        }
        throw new AssertionError(texto);
    }

    @Test
    public void decodificaLaMuestraDelLector() throws Exception {
        FRMPrueba ventana = new FRMPrueba();
        String resultado = decodificar(ventana, MUESTRA, "0123456789ABCDEFFEDCBA9876543210");
        // The text starts with a newline, then the KSN and the left and right key halves, and ends
        // with the tracks, where Track3=null shows the sample has no third track.
        assertTrue(resultado, resultado.startsWith("\nKSN=FFFF9876543210E00008\nLlave Izquierda=C39B2778B058AC37\nLlave Derecha=6FB18DC906F75CBA\n"));
        assertTrue(resultado, resultado.endsWith("\nTrack1=%B4111111111111111^PEREZ/JUAN^2512101000000000000000?"
                + "\nTrack2=4111111111111111=25121010000000000000\nTrack3=null"));
        ventana.dispose();
    }

    @Test
    public void mensajesDeIngresoYLlaveFaltantesONoCifrados() throws Exception {
        FRMPrueba ventana = new FRMPrueba();
        String llave = "0123456789ABCDEFFEDCBA9876543210";
        assertEquals("\nNo existe Datos en el Input de la Calrerel", decodificar(ventana, "", llave));
        // An empty key and a 13-character key get the same message as a key that is absent.
        assertEquals("\nNo se encuentra llave de Derivacion", decodificar(ventana, MUESTRA, ""));
        assertEquals("\nNo se encuentra llave de Derivacion", decodificar(ventana, MUESTRA, "0123456789ABC"));
        // Input with no encrypted part is shown back after the message, here the track
        // ;4111=2512?.
        assertEquals("\nNo se Encuentra Encriptado\n Banda:;4111=2512?", decodificar(ventana, "0000000000000A00;4111=2512?", llave));
        assertEquals("\nEl contador de la KSN no puede ser:0", decodificar(ventana, MUESTRA.replace("E00008", "E00000"), llave));
        ventana.dispose();
    }

    @Test
    public void laLlaveNuevaNoSeGuardaSinLasLlavesKek() throws Exception {
        final FRMPrueba ventana = new FRMPrueba();
        // The key has 31 hex characters, one short of 32, so Ingresar Nueva must stop at the
        // length check. Ventanas.mensajes runs the click, and its result, printed as a list, must
        // hold only that message.
        Ventanas.componentes(ventana.getContentPane(), JTextField.class).get(0).setText("0123456789ABCDEFFEDCBA987654321");
        assertEquals("[Longitud de llave es demasiado corta]",
                Ventanas.mensajes(() -> boton(ventana, "Ingresar Nueva").doClick(), "Longitud de llave es demasiado corta").toString());
        ventana.dispose();
        // Las llaves KEK de seg/Security estan ocultas en el codigo: el cifrado las rechaza y el
        // trabajo se detiene ahi, sin escribir Security.properties.
        try {
            new Security().setsLlaveDerivacionIzquierda("0123456789ABCDEF");
            fail("la llave se cifro con las llaves KEK de ejemplo");
        } catch (JCEHandlerException e) {
            assertEquals("Wrong key size", e.getMessage());
        }
        // The relative path means the file is looked for in the JVM's working directory.
        assertFalse(new File("Security.properties").exists());
    }

    @Test
    public void leerLaLlaveGuardadaCierraElArchivo() throws Exception {
        File propiedades = new File("Security.properties");
        Files.write(propiedades.toPath(), "LlaveDerivacionIzquierda=00112233445566778899AABBCCDDEEFF\n".getBytes());
        try {
            // Counting the entries of /proc/self/fd ties this test to Linux. The count is taken
            // after the file is written, so only descriptors opened by the reads are measured.
            int abiertos = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 50; i++) {
                try {
                    new Security().getsLlaveDerivacionIzquierda();
                    fail("la llave se descifro con las llaves KEK de ejemplo");
                } catch (JCEHandlerException e) {
                    // las llaves KEK ocultas detienen el descifrado despues de leer el archivo
                }
            }
            // Fifty reads that each left a descriptor open would add 50, far above the margin of
            // 10 left for other threads.
            assertTrue(new File("/proc/self/fd").list().length < abiertos + 10);
        } finally {
            // Deleted even when an assertion fails, so no later test finds a saved key.
            propiedades.delete();
        }
    }
}
