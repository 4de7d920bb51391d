/*
 * Drives the BIN range screens through their Swing components. Test helpers fill the three text
 * fields and two combo boxes of NuevoBin and click the save button. Each saved range must then be
 * readable from conf/CONFIG01, both by a newly opened FrmConfigBin and by Pos.validarRangoBin.
 * Invalid input must produce the expected message dialogs and leave no configuration file.
 */
package com.calrerel.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrerel.CarpetaDeTrabajo;
import com.calrerel.Ventanas;
import com.calrerel.cnx.Pos;
import com.calrerel.cnx.Tramas;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

/**
 * Los rangos de BIN que se guardan con NuevoBin y FrmConfigBin y que Pos lee de conf/CONFIG01.
 */
public class FrmConfigBinTest {

    @Rule
    public CarpetaDeTrabajo carpeta = new CarpetaDeTrabajo();

    /**
     * Fields are found in container order: initial BIN, final BIN, then fixed amount.
     */
    private static List<JTextField> campos(NuevoBin nuevoBin) {
        return Ventanas.componentes(nuevoBin, JTextField.class);
    }

    /**
     * The first combo sets the confirm-amount index, and the second sets the CVV index.
     */
    private static void llenar(NuevoBin nuevoBin, String binInicial, String binFinal, String montoFijo, int confirmar, int cvv) {
        campos(nuevoBin).get(0).setText(binInicial);
        campos(nuevoBin).get(1).setText(binFinal);
        campos(nuevoBin).get(2).setText(montoFijo);
        Ventanas.componentes(nuevoBin, JComboBox.class).get(0).setSelectedIndex(confirmar);
        Ventanas.componentes(nuevoBin, JComboBox.class).get(1).setSelectedIndex(cvv);
    }

    /**
     * The save button is the only button with an icon; if none has one, the test fails.
     */
    private static JButton guardar(NuevoBin nuevoBin) {
        for (JButton boton : Ventanas.componentes(nuevoBin, JButton.class)) {
            if (boton.getIcon() != null) {
                return boton;
            }
        }
        throw new AssertionError("sin boton de guardar");
    }

    private Hashtable configuracion() {
        // Reads the stored Hashtable directly. It is null when nothing was ever saved, which the
        // rejection test relies on.
        return (Hashtable) ManejoArchivos.getObject(carpeta.getRoot() + File.separator + "conf" + File.separator + "CONFIG01");
    }

    @Test
    public void rangosNuevosYModificadosSeLeenComoLosLeePos() throws Exception {
        FrmConfigBin frmConfigBin = new FrmConfigBin();
        // The third argument false opens the dialog for a new range, as its title shows.
        NuevoBin nuevoBin = new NuevoBin(frmConfigBin, true, false);
        assertEquals("Nuevo bin", nuevoBin.getTitle());
        llenar(nuevoBin, "411100", "411199", "1.50", 1, 0);
        guardar(nuevoBin).doClick();
        nuevoBin = new NuevoBin(frmConfigBin, true, false);
        llenar(nuevoBin, "520000", "529999", "2.00", 0, 2);
        guardar(nuevoBin).doClick();
        frmConfigBin.dispose();

        // A fresh window reloads the two saved ranges from the file, which proves they were
        // stored.
        frmConfigBin = new FrmConfigBin();
        assertEquals(2, frmConfigBin.jTable1.getRowCount());
        // A modify dialog loads the selected row, so row 0 (the 411100 range) is selected first.
        frmConfigBin.jTable1.setRowSelectionInterval(0, 0);
        NuevoBin modificar = new NuevoBin(frmConfigBin, true, true);
        assertEquals("Modificar bin", modificar.getTitle());
        assertEquals("1.50", campos(modificar).get(2).getText());
        Ventanas.componentes(modificar, JComboBox.class).get(1).setSelectedIndex(1);
        guardar(modificar).doClick();
        // Column 4 now shows the CVV index 1 chosen in the modify dialog.
        assertEquals(1, frmConfigBin.jTable1.getValueAt(0, 4));
        frmConfigBin.dispose();

        // Pos is built only to call validarRangoBin; the port and frame are not used by this test.
        Pos pos = new Pos("127.0.0.1", 9, 1, Tramas.venta(), 0, 0);
        // 411150 lies in 411100–411199, so the modified range is returned with confirm 1 and CVV
        // 1.
        Contenedor contenedor = pos.validarRangoBin("411150", configuracion());
        assertArrayEquals(new Object[] { "411100", "411199", "1.50", 1, 1 }, new Object[] { contenedor.getBinInicial(),
                contenedor.getBinFinal(), contenedor.getMontoFijo(), contenedor.getConfirmarMonto(), contenedor.getCvv() });
        assertEquals(2, pos.validarRangoBin("525000", configuracion()).getCvv());
        // 530000 is above 529999 and falls in no range, so null is returned.
        assertNull(pos.validarRangoBin("530000", configuracion()));
    }

    @Test
    public void nuevoBinRechazaUnBinDeCincoDigitosYUnMontoVacio() throws Exception {
        FrmConfigBin frmConfigBin = new FrmConfigBin();
        final NuevoBin nuevoBin = new NuevoBin(frmConfigBin, true, false);
        llenar(nuevoBin, "41110", "411199", "1.50", 0, 0);
        // Each dialog is closed until "Campos Vacios " appears, so both messages of one rejection
        // are collected in order. Their trailing spaces are part of the text.
        assertEquals("[Error al configurar Bin inicial / Longitud debe ser de 6 digitos  , Campos Vacios ]",
                Ventanas.mensajes(() -> guardar(nuevoBin).doClick(), "Campos Vacios ").toString());
        llenar(nuevoBin, "411100", "411199", "", 0, 0);
        assertEquals("[Error al configurar Monto Fijo , Campos Vacios ]",
                Ventanas.mensajes(() -> guardar(nuevoBin).doClick(), "Campos Vacios ").toString());
        // Neither rejection added a table row or wrote CONFIG01.
        assertEquals(0, frmConfigBin.jTable1.getRowCount());
        assertNull(configuracion());
        frmConfigBin.dispose();
    }
}
