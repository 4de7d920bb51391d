/*
 * Swing window that shows the BIN ranges from conf/CONFIG01 in a read-only table, one row per
 * Contenedor. The constructor calls cargaTabla, which loads the serialized Hashtable into the
 * table model and keeps each row's Contenedor in a hidden sixth column. guardarDatos rebuilds the
 * Hashtable from that column, keyed by row index, and writes it back. Nuevo and Modificar open
 * NuevoBin with this frame; the last flag is true only for Modificar, which acts only when a row
 * is selected.
 */
package com.calrerel.config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Ventana de configuracion de rangos de BIN. La tabla se guarda en conf/CONFIG01 como un
 * Hashtable de Contenedor con llaves Integer 0..n-1, que es como la lee Pos.
 */
public class FrmConfigBin extends JFrame {

    /**
     * Package-private rather than private, so other code in com.calrerel.config can reach the
     * table directly.
     */
    JTable jTable1;
    private JButton jBtnNuevo;
    private JButton jBtnModificar;
    private JScrollPane jScrollPane1;

    public FrmConfigBin() {
        initComponents();
        cargaTabla();
    }

    private void initComponents() {
        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Configuracion de bines");

        jTable1 = new JTable(new DefaultTableModel(
                new Object[] { "Bin Inicial", "Bin Final", "Confirmar Monto", "Monto Fijo", "CVV", "" }, 0) {
            // No cell can be edited in place, so the visible text cannot drift from the Contenedor
            // stored in column 5.
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        // With single selection, getSelectedRow in Modificar names the one row being edited.
        jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // La columna 5 guarda el Contenedor de la fila y no se muestra.
        TableColumn columnaContenedor = jTable1.getColumnModel().getColumn(5);
        columnaContenedor.setMinWidth(0);
        columnaContenedor.setMaxWidth(0);
        columnaContenedor.setPreferredWidth(0);
        jScrollPane1 = new JScrollPane(jTable1);

        jBtnNuevo = new JButton("Nuevo");
        jBtnNuevo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                new NuevoBin(FrmConfigBin.this, true, false).setVisible(true);
            }
        });

        jBtnModificar = new JButton("Modificar");
        jBtnModificar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // getSelectedRow returns -1 when nothing is selected, so the click then does
                // nothing.
                if (jTable1.getSelectedRow() >= 0) {
                    new NuevoBin(FrmConfigBin.this, true, true).setVisible(true);
                }
            }
        });

        JPanel jPanelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelBotones.add(jBtnNuevo);
        jPanelBotones.add(jBtnModificar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        getContentPane().add(jPanelBotones, BorderLayout.SOUTH);

        setSize(600, 400);
        setLocationRelativeTo(null);
    }

    /**
     * Resolved against user.dir, the JVM's working directory, so the file used depends on where
     * the program is started.
     */
    private static String rutaConfiguracion() {
        return System.getProperty("user.dir") + File.separator + "conf" + File.separator + "CONFIG01";
    }

    /**
     * Valida que el caracter sea un digito de 0 a 9.
     */
    public boolean valida0_9(char caracter) {
        // Only the ASCII digits pass; other Unicode digits that Character.isDigit accepts are
        // rejected.
        return caracter >= '0' && caracter <= '9';
    }

    /**
     * Guarda en conf/CONFIG01 el Contenedor de cada fila de la tabla.
     */
    public void guardarDatos() {
        // Keys are row indexes 0..n-1 in display order, the exact layout cargaTabla reads back.
        Hashtable<Integer, Contenedor> hashtable = new Hashtable<Integer, Contenedor>();
        for (int i = 0; i < jTable1.getRowCount(); i++) {
            // The objects are saved, not the displayed text.
            hashtable.put(i, (Contenedor) jTable1.getModel().getValueAt(i, 5));
        }
        try {
            ManejoArchivos.guardarObject(rutaConfiguracion(), hashtable);
        } catch (IOException e) {
            // On failure only a message is shown; the table keeps its rows.
            JOptionPane.showMessageDialog(this, "Error al guardar la configuracion ", "Mensaje", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Vuelve a llenar la tabla desde conf/CONFIG01.
     */
    public void cargaTabla() {
        DefaultTableModel model = (DefaultTableModel) jTable1.getModel();
        // Clears the model first, so reloading after a save does not duplicate rows.
        model.setRowCount(0);
        // getObject gives null when the file is missing or unreadable, which leaves the table
        // empty.
        Hashtable hashtable = (Hashtable) ManejoArchivos.getObject(rutaConfiguracion());
        if (hashtable != null) {
            // Looks up keys 0..size-1 in order, so it relies on contiguous keys from 0, as
            // guardarDatos writes them; with three entries it reads keys 0, 1 and 2.
            for (int i = 0; i < hashtable.size(); i++) {
                Contenedor contenedor = (Contenedor) hashtable.get(i);
                model.addRow(new Object[] { contenedor.getBinInicial(), contenedor.getBinFinal(),
                        contenedor.getConfirmarMonto(), contenedor.getMontoFijo(), contenedor.getCvv(), contenedor });
            }
        }
    }
}
