/*
 * Modal form dialog that adds a BIN range entry to the parent FrmConfigBin table or edits one. The
 * constructor builds fixed-position fields and installs key filters that use the parent's
 * valida0_9 check. In edit mode it fills the fields from the Contenedor stored in column 5 of the
 * parent table's selected row. The accept button validates the fields and builds a new Contenedor.
 * It then adds a row or replaces column 5 of the selected row, asks the parent to save and reload,
 * and disposes the dialog. The parent passed in must be a FrmConfigBin, because the constructor
 * casts it to one.
 */
package com.calrerel.config;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class NuevoBin extends Dialog {
    
    /**
     * Parent window, cast in the constructor; the key filters and the accept handler reach its
     * table, valida0_9, guardarDatos and cargaTabla through it.
     */
    FrmConfigBin configBin;
    /**
     * When true, the accept handler replaces column 5 of the selected row instead of adding a new
     * row.
     */
    boolean _modificar=false;
    private JTextField binFinal;
    private JTextField binInicial;
    private JComboBox comboCVV;
    private JComboBox comboConfirmar;
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JPanel jPanel1;
    private JTextField montoFijo;

    public NuevoBin(Frame parent, boolean modal,boolean _modificar) {
        super(parent, modal);
        initComponents();
        this._modificar=_modificar;
                // The listeners read configBin, which is only assigned further below; they run
                // only when a key is typed after construction, so it is set by then.
                binInicial.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                char caracter = e.getKeyChar();
                 // Consuming the key once the text already holds 6 characters caps typed input at
                 // 6, the exact length validaCampos demands.
                 if (binInicial.getText().length() > 5) {
                     e.consume();
                 }
                // Characters rejected by the parent's valida0_9 are dropped as well; both checks
                // may consume the same event without harm.
                if (!configBin.valida0_9(caracter)) {
               e.consume();
            }
            
            }
                });
                
                binFinal.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                char caracter = e.getKeyChar();
                if (binFinal.getText().length() > 5) {
                    e.consume();
                }
                if (!configBin.valida0_9(caracter)) {
               e.consume();
            }
            }
                });
                
                 montoFijo.addKeyListener(new KeyAdapter() {
                     @Override
                    public void keyTyped(KeyEvent e) {
                char caracter = e.getKeyChar();
                System.out.println("Caracter:"+caracter);
                if (montoFijo.getText().length() > 5) {
                    e.consume();
                }
               
                // A dot is let through besides the characters valida0_9 accepts, so an amount like
                // the "1.50" hint (4 characters) fits under the same 6-character cap.
                if (!configBin.valida0_9(caracter) && caracter!='.') {
               e.consume();
            }
            }
                });
                
                configBin=(FrmConfigBin) parent;
                this.setResizable(false);
                setTitle("Nuevo bin");
                // Edit mode needs a selected row in the parent table, because its index picks the
                // stored Contenedor from column 5.
                if(_modificar){
                    setTitle("Modificar bin");
                    cargararchivo((Contenedor)configBin.jTable1.getValueAt(configBin.jTable1.getSelectedRow(), 5));
                }
    }

 
    /**
     * Widgets get fixed pixel bounds inside jPanel1, which has a null layout; a GroupLayout then
     * makes that panel fill the whole dialog.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        binInicial = new JTextField();
        jLabel2 = new JLabel();
        binFinal = new JTextField();
        montoFijo = new JTextField();
        jLabel3 = new JLabel();
        jLabel5 = new JLabel();
        jLabel4 = new JLabel();
        comboConfirmar = new JComboBox<>();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jLabel6 = new JLabel();
        comboCVV = new JComboBox<>();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setBackground(UIManager.getDefaults().getColor("window"));
        jPanel1.setLayout(null);

        jLabel1.setText("Bin Inicial");
        jPanel1.add(jLabel1);
        jLabel1.setBounds(30, 20, 90, 14);

        jPanel1.add(binInicial);
        binInicial.setBounds(140, 20, 180, 20);

        jLabel2.setText("Bin Final");
        jPanel1.add(jLabel2);
        jLabel2.setBounds(30, 50, 90, 14);

        jPanel1.add(binFinal);
        binFinal.setBounds(140, 50, 180, 20);

        jPanel1.add(montoFijo);
        montoFijo.setBounds(140, 150, 100, 20);

        jLabel3.setText("Monto Fijo");
        jPanel1.add(jLabel3);
        jLabel3.setBounds(30, 150, 60, 14);

        jLabel5.setText("Ejem: 1.50");
        jPanel1.add(jLabel5);
        jLabel5.setBounds(260, 150, 60, 14);

        jLabel4.setText("Solicita CVV");
        jPanel1.add(jLabel4);
        jLabel4.setBounds(30, 90, 55, 14);

        // Index 0 is NO and 1 is SI; the index itself is stored in Contenedor and restored by
        // index in cargararchivo, so reordering these options changes the meaning of saved
        // entries.
        comboConfirmar.setModel(new DefaultComboBoxModel<>(new String[] { "NO", "SI" }));
        jPanel1.add(comboConfirmar);
        comboConfirmar.setBounds(140, 120, 180, 20);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/com/calrerel/res/Tick2.png")));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);
        jButton1.setBounds(70, 210, 80, 40);

        jButton2.setIcon(new ImageIcon(getClass().getResource("/com/calrerel/res/Error.png")));
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2);
        jButton2.setBounds(210, 210, 80, 40);

        jLabel6.setText("Confirmar Monto");
        jPanel1.add(jLabel6);
        jLabel6.setBounds(30, 120, 80, 14);

        // Indexes 0, 1 and 2 are saved as the CVV setting, under the same index-based rule as
        // comboConfirmar.
        comboCVV.setModel(new DefaultComboBoxModel<>(new String[] { "NO", "CVV de 3", "CVV de 4" }));
        jPanel1.add(comboCVV);
        comboCVV.setBounds(140, 90, 180, 20);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
        );

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 368x303 window: on a 1920x1080 screen x = (1920-368)/2 = 776 and y =
        // (1080-303)/2 = 388 with integer division.
        setBounds((screenSize.width-368)/2, (screenSize.height-303)/2, 368, 303);
    }

    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        this.dispose();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        if(validaCampos()){
            Contenedor contenedor= new Contenedor(binInicial.getText(), binFinal.getText(), montoFijo.getText(), comboConfirmar.getSelectedIndex(),comboCVV.getSelectedIndex());
            
            if(!_modificar){
            // Columns 0 to 4 hold the displayed values; column 5 holds the Contenedor itself,
            // which the edit path reads back and replaces.
            Object[] obj=new Object[6];
            obj[0]= contenedor.getBinInicial();
            obj[1]= contenedor.getBinFinal();
            obj[2]= contenedor.getConfirmarMonto();
            obj[3]=contenedor.getMontoFijo();
            obj[4]=contenedor.getCvv();
            obj[5]=contenedor;
            ((DefaultTableModel) configBin.jTable1.getModel()).addRow(obj);
            configBin.guardarDatos();
            configBin.cargaTabla();
            this.dispose();
            }else{
                // Only column 5 of the selected row is set here; columns 0 to 4 are not written
                // before guardarDatos and cargaTabla run.
                configBin.jTable1.setValueAt(contenedor, configBin.jTable1.getSelectedRow(), 5);
                configBin.guardarDatos();
                configBin.cargaTabla();
                this.dispose();
            }
            
        }else{
            // This generic message follows whichever field-specific messages validaCampos has
            // already shown.
            JOptionPane.showMessageDialog(this, "Campos Vacios ", "Mensaje", JOptionPane.ERROR_MESSAGE);
        }
        
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * All three checks run without stopping at the first failure, so each bad field gets its own
     * message; both BINs must be exactly 6 characters, while the amount only has to be non-empty.
     */
    private boolean validaCampos() {
        boolean ban=true;
        if((binInicial.getText()).length()!=6){
            JOptionPane.showMessageDialog(this, "Error al configurar Bin inicial / Longitud debe ser de 6 digitos  ", "Mensaje", JOptionPane.ERROR_MESSAGE);
            ban=false;
        }
        if((binFinal.getText()).length()!=6){
            JOptionPane.showMessageDialog(this, "Error al Bin Final / Longitud debe ser de 6 digitos  ", "Mensaje", JOptionPane.ERROR_MESSAGE);
            ban=false;
        }
        if((montoFijo.getText()).length()==0){
            JOptionPane.showMessageDialog(this, "Error al configurar Monto Fijo ", "Mensaje", JOptionPane.ERROR_MESSAGE);
            ban=false;
        }
        
        return ban;
    }
    
    /**
     * The stored combo indexes must fall within the option lists (0 to 1 and 0 to 2), since
     * JComboBox.setSelectedIndex throws IllegalArgumentException for other values.
     */
    private void cargararchivo(Contenedor contenedor){
        binInicial.setText(contenedor.getBinInicial());
        binFinal.setText(contenedor.getBinFinal());
        montoFijo.setText(contenedor.getMontoFijo());
        comboConfirmar.setSelectedIndex(contenedor.getConfirmarMonto());
        comboCVV.setSelectedIndex(contenedor.getCvv());
    }

}
