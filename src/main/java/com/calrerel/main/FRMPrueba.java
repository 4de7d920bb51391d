/*
 * Shows a Swing test window that decodes a pasted input with a hex derivation key and displays the
 * KSN, the two session key halves and the tracks. The constructor builds the widgets and then
 * fills the key field from the Security object held in _security. Ingresar Nueva writes the
 * field's two 16-character halves back into that object. Decodificar runs the chain
 * LlaveDerivacion, InputCalrerel, InitialKey, Dukpt, CryptoLlave and InformacionCalrerel, and
 * gathers every outcome, including caught exceptions, into one string shown in the result area.
 * main opens the window on the AWT event thread.
 */
package com.calrerel.main;

import com.calrerel.core.CryptoLlave;
import com.calrerel.core.Dukpt;
import com.calrerel.core.InformacionCalrerel;
import com.calrerel.core.InitialKey;
import com.calrerel.core.InputCalrerel;
import com.calrerel.core.LlaveDerivacion;
import com.calrerel.exception.JCEHandlerException;
import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;
import com.calrerel.seg.Security;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class FRMPrueba extends javax.swing.JFrame 
{
   /**
    * Set once in the constructor and used again by the Ingresar Nueva handler, which stores new
    * key halves in it; the decode handler reads the key only from the text field, never from this
    * object.
    */
   Security _security;	

    /** Creates new form FRMPrueba */
    public FRMPrueba() 
    		throws JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException 
    {
        // Only IOException is handled here, and it is ignored: if it is thrown while building
        // Security or reading its halves, the key field keeps the default text from initComponents
        // and the window still opens. The other three exceptions propagate to main.
        try 
        {
            initComponents();
            // Runs after initComponents, so the window opens maximized; the size and place from
            // setBounds apply only when it is restored.
            this.setExtendedState(JFrame.MAXIMIZED_BOTH);
            _security= new Security();
            // The left half goes first, in the same order the Ingresar Nueva handler uses when it
            // cuts the field at character 16.
            jTxtLlave.setText(_security.getsLlaveDerivacionIzquierda()+
            		           _security.getsLlaveDerivacionDerecha());        
        }
        catch (IOException ex) 
        {;}	
    }
    

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jScrollPaneResultado = new javax.swing.JScrollPane();
        jTxtAreaResultado = new javax.swing.JTextArea();
        jBtnDecodificar = new javax.swing.JButton();
        jBtnSalir = new javax.swing.JButton();
        jTxtLlave = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        _txtAreaInput = new java.awt.TextArea();
        jBtnIngresarNueva = new javax.swing.JButton();

        // Closing the window ends the JVM, the same as the Salir button.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Prueba de Calrerel");

        jTxtAreaResultado.setColumns(20);
        jTxtAreaResultado.setRows(5);
        jScrollPaneResultado.setViewportView(jTxtAreaResultado);

        jBtnDecodificar.setText("Decodificar");
        jBtnDecodificar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDecodificarActionPerformed(evt);
            }
        });

        jBtnSalir.setText("      Salir     ");
        jBtnSalir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnSalirActionPerformed(evt);
            }
        });

        // 32 characters, the only length Ingresar Nueva accepts; the constructor overwrites this
        // text with the stored halves.
        jTxtLlave.setText("0123456789ABCDEFFEDCBA9876543210");
        jTxtLlave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTxtLlaveActionPerformed(evt);
            }
        });

        jLabel1.setText("Ingreso de Calrerel");

        jLabel2.setText("Llave de Derivacion");

        jLabel3.setText("Resultado:");

        jBtnIngresarNueva.setText("Ingresar Nueva");
        jBtnIngresarNueva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnIngresarNuevaActionPerformed(evt);
            }
        });

        // Places the controls in one column: a title label, the input area, the key label with the
        // Ingresar Nueva button beside it, the key field, the result label, the result area, and a
        // last row with Decodificar and Salir aligned right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(_txtAreaInput, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 511, Short.MAX_VALUE)
                    .addComponent(jScrollPaneResultado, GroupLayout.DEFAULT_SIZE, 511, Short.MAX_VALUE)
                    .addComponent(jLabel1)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jBtnDecodificar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jBtnSalir))
                    .addComponent(jLabel3)
                    .addComponent(jTxtLlave, GroupLayout.DEFAULT_SIZE, 511, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addGap(18, 18, 18)
                        .addComponent(jBtnIngresarNueva, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_txtAreaInput, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jBtnIngresarNueva))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTxtLlave, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPaneResultado, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jBtnSalir)
                    .addComponent(jBtnDecodificar))
                .addContainerGap())
        );

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 547 by 538 window; on a 1920 by 1080 screen the corner lands at x = 1373/2 =
        // 686 with integer division and y = 542/2 = 271.
        setBounds((screenSize.width-547)/2, (screenSize.height-538)/2, 547, 538);
    }

    
    /**
     * Evento para cerrar la ventana  
     * @param evt
     */
    private void jBtnSalirActionPerformed(java.awt.event.ActionEvent evt) {
        
        // Exits at once with status 0.
        System.exit(0);
    }

    /**
     * Evento para decodificar el input 
     * @param evt
     */
    private void jBtnDecodificarActionPerformed(java.awt.event.ActionEvent evt) {
        
        InitialKey  _InitialKey;
        Dukpt       _Dukpt;
        // Every branch appends a line that starts with a newline, and the whole text replaces the
        // result area at the end. The checks run in order: input present (at least its 16-character
        // header), key present (32 characters), input encrypted, counter above zero.
        String      sResultado= "";
        
        try
        {
            // The key is read from the field on each press, so an edited key is used even if it
            // was never stored with Ingresar Nueva.
            String sLlaveDerivacion=jTxtLlave.getText();
            
            String sIngreso         = _txtAreaInput.getText();
            
            if (sIngreso.length()>=16)
            {
               
                if (sLlaveDerivacion.length() >=32)
                {
                    
                  //-- Pasa la llave de derivacion de String a un Arreglo de Bytes
                    LlaveDerivacion llaveDerivacion= new LlaveDerivacion(
                                                         Util.hex2byte(sLlaveDerivacion.substring(0,16)),
                                                        Util.hex2byte(sLlaveDerivacion.substring(16)));
                    // Records the length of the whole field, not of either half; with 32
                    // characters each half is 16 hex characters, while a longer text puts every
                    // extra character in the right half, e.g. 36 characters give 16 on the left
                    // and 20 on the right.
                    llaveDerivacion.setiLen(sLlaveDerivacion.length());
                    
                    // Parses the raw text; its encrypted flag and counter decide the branch below,
                    // and its KSN bytes feed InitialKey.
                    InputCalrerel inputCalrerel       = new InputCalrerel(sIngreso);
                    
                    if (inputCalrerel.isBoEncriptado())
                    {
                        
                        // A counter of zero or below takes the else branch, which reports the
                        // value instead of deriving keys.
                        if (inputCalrerel.getiContador()>0)
                        {
                            // Genera una llave inicial para desencriptar el input
                            // usando como parametro la llave de derivacion y la KSN
                            _InitialKey        = new InitialKey(llaveDerivacion,inputCalrerel.getbKsn());
                            // Descodifica el Input de la lectura usando la llave inicial
                            _Dukpt             = new Dukpt(8,_InitialKey,inputCalrerel); 
                            // Se forma el objeto con las llaves de Encriptacion de Tracks
                            CryptoLlave cryptoLlave= _Dukpt.getCryptoLlave();
                            // Se desencripta los tracks y se carga el objeto
                            InformacionCalrerel informacionCalrerel= new InformacionCalrerel(inputCalrerel,cryptoLlave);

                            /// *************** INICIO  Resultados de consola *****************
                            sResultado+="\nKSN="+inputCalrerel.getsKSN();
                            // Both session key halves are shown as hex so they can be compared
                            // with the text in the key field.
                            sResultado+="\nLlave Izquierda="+Util.hexString(cryptoLlave.getbLlaveIzquierda());
                            sResultado+="\nLlave Derecha="  +Util.hexString(cryptoLlave.getbLlaveDerecha());
                            sResultado+="\nBanda ="+informacionCalrerel.getsBanda();
                            sResultado+="\nTrack1="+informacionCalrerel.getsTrack1();
                            sResultado+="\nTrack2="+informacionCalrerel.getsTrack2();
                            sResultado+="\nTrack3="+informacionCalrerel.getsTrack3();
                            /// **************** FIN  Resultados de consola *****************   
                        }
                        else
                        {
                           sResultado+="\nEl contador de la KSN no puede ser:"+inputCalrerel.getiContador();
                        }
                    }
                    else
                    {
                          sResultado+="\nNo se Encuentra Encriptado";
                          // Shows the text after the 16-character header as it is; the outer
                          // length check keeps substring(16) from throwing, and an input of
                          // exactly 16 characters gives an empty Banda.
                          sResultado+="\n Banda:"+sIngreso.substring(16);
                          
                    }
                    
                  
                }
                else
                {
                    sResultado+="\nNo se encuentra llave de Derivacion";
                }
                
            }
            else
            {
                 sResultado+="\nNo existe Datos en el Input de la Calrerel";
            }
        } catch (NoSuchAlgorithmException ex) {
        	sResultado+="\n"+ex.toString();
        }
        catch (NoSuchPaddingException ex) {
        	sResultado+="\n"+ex.toString();
        }
        catch (JCEHandlerException ex) {sResultado+="\n"+ex.toString();}
        catch (SomeException ex)
        {
        	// Each exception caught here adds its text to what sResultado holds so far, and that text
        	// is shown.
        	sResultado+="\n"+ex.toString();
        }
       
        // Replaces the result area rather than appending to it, so each run shows only its own
        // lines.
        jTxtAreaResultado.setText(sResultado);
        // The input is cleared on every path, failures included, so the next reading starts from
        // an empty area.
        _txtAreaInput.setText("");  
        
      //-- Pasa Focus al Boton Salir
        _txtAreaInput.transferFocusUpCycle(); 
        jBtnSalir.transferFocus();
    }

    private void jTxtLlaveActionPerformed(java.awt.event.ActionEvent evt) 
    {
        // Pressing Enter in the key field does nothing; the key is read only when a button is
        // pressed.
        return;
    }

    private void jBtnIngresarNuevaActionPerformed(java.awt.event.ActionEvent evt) {
        // Accepts exactly 32 characters, while decoding accepts 32 or more; any other length, e.g.
        // 31, shows the error dialog and nothing is stored.
        if (jTxtLlave.getText().length()==32)
        {
            try 
            {
                // The left half is stored first; if that call throws, the right half is not
                // stored, and a single dialog reports the failure.
                _security.setsLlaveDerivacionIzquierda(jTxtLlave.getText().substring(0,16));
                _security.setsLlaveDerivacionDerecha(jTxtLlave.getText().substring(16));
            }
            catch (IOException ex)
            {
                JOptionPane.showMessageDialog(this,"Problemas al generar el Archivo","Error",
                			                       JOptionPane.ERROR_MESSAGE);    
            }
            catch (NoSuchAlgorithmException ex) 
            {
            	JOptionPane.showMessageDialog(this,"No encontro el Algoritmo de Encripcion","Error",
            			                      JOptionPane.ERROR_MESSAGE);        	
            }
            catch (NoSuchPaddingException ex) 
            {
            	JOptionPane.showMessageDialog(this,"No encontro el Algoritmo de Encripcion","Error",
                                              JOptionPane.ERROR_MESSAGE);          	

            } 
            catch (JCEHandlerException ex) 
            {
            	JOptionPane.showMessageDialog(this,"Problema en el proceso del Algoritmo de Encripcion","Error",
                                              JOptionPane.ERROR_MESSAGE);              
            }    
            
        }
        else
        {
              JOptionPane.showMessageDialog(this,"Longitud de llave es demasiado corta","Error",
                      JOptionPane.ERROR_MESSAGE);                
        }
        
    }

    
    /**
     * Abre la ventana de prueba en el hilo de eventos.
     */
    public static void main(String args[]) {
        // The frame is built and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    new FRMPrueba().setVisible(true);
                } catch (Exception ex) {
                    // A failure in the constructor is not shown to the user: its message goes to
                    // Util.mensaje with LogEventos and log, and no window appears.
                    Util.mensaje("FRMPrueba: " + ex.getMessage(), "LogEventos", "log");
                }
            }
        });
    }

   // Variables declaration
    private java.awt.TextArea _txtAreaInput;
    private javax.swing.JButton jBtnDecodificar;
    private javax.swing.JButton jBtnIngresarNueva;
    private javax.swing.JButton jBtnSalir;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPaneResultado;
    /**
     * Its whole text is replaced after each decode.
     */
    private javax.swing.JTextArea jTxtAreaResultado;
    /**
     * Holds the derivation key as hex text; both handlers split it at character 16.
     */
    private javax.swing.JTextField jTxtLlave;
    // End of variables declaration

}
