/*
 * Drives a payment terminal over an RXTX serial port: connect opens and configures the port and
 * stores its input and output streams, and every exchange method reads and writes through them.
 * Each exchange builds a command whose fields are split by FS and ended by ETX, frames it through
 * obtenerComando as STX, command bytes and an XOR LRC, writes it, then polls getMensage until a
 * frame arrives or 50 seconds pass. A received frame has any leading ACK dropped and its LRC
 * checked by validarLRC. It is then answered with ACK and judged by the two-character status at
 * indexes 8 and 9. The exchange methods close the serial port on every exit path, whatever the
 * outcome.
 */
package com.calrerel.serial;

import com.calrerel.exception.SomeException;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one port and its two streams as instance state shared by every exchange, with no
 * synchronization between methods.
 */
public class ConfiguracionSerial {

    /** Puerto seriala usarse */
    private SerialPort _serialPort;

    /** Flujo de entrada */
    private InputStream _in;

    /** Flujo de salida */
    private OutputStream _out;

    //START TEXT
    public static char cSTX = (char) 0x02;
    
    //END TEXT
    public static char cETX = (char) 0x03;

    //ACKNOWLEDGE
    public static char cACK = (char) 0x06;

    //NEGATIVE ACKNOWLEDGE
    public static char cNACK = (char) 0x15;

    //FILE SEPARATOR
    public static char cFS = (char) 0x1C;

    //END OF TRANSMISION
    public static char cEOT = (char) 0x04;
    /**
     * Message text reached only through getMsg and setMsg; no serial exchange reads or writes it.
     */
    private String _Mensaje;

    /**
     * Get the value of Mensaje
     *
     * @return the value of Mensaje
     */
    public String getMsg() {
        return _Mensaje;
    }

    /**
     * Set the value of Mensaje
     *
     * @param _mensaje new value of Mensaje
     */
    public void setMsg(String _mensaje) {
        this._Mensaje = _mensaje;
    }

    /**
     * Intenta conectarse en el puerto ser. seleccionado
     *
     * @param portName
     * @param velocidad
     * @param data_bits
     * @param Stop_Bits
     * @param Parity
     * @throws Exception
     */
    public void connect(String portName, int velocidad, int data_bits, int Stop_Bits, int Parity) throws Exception {
        // Looks the name up among the ports RXTX knows; an unknown name raises the library's
        // NoSuchPortException out of connect.
        CommPortIdentifier portIdentifier = CommPortIdentifier
                .getPortIdentifier(portName);
        if (portIdentifier.isCurrentlyOwned()) {
            throw new SomeException("El puerto se encuentra en uso");
        } else {
            // Claims the port under this class's name, waiting up to 2000 ms if another owner
            // holds it.
            CommPort commPort = portIdentifier.open(this.getClass().getName(),
                    2000);
            if (commPort instanceof SerialPort) {
                _serialPort = (SerialPort) commPort;
                // Speed, data bits, stop bits and parity are passed through unchanged, so they
                // must be values SerialPort accepts, such as DATABITS_8, STOPBITS_1 and
                // PARITY_NONE; others make the library throw.
                _serialPort.setSerialPortParams(velocidad,
                        data_bits,
                        Stop_Bits,
                        Parity);
                _serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                // Sin esta espera maxima read() se bloquea y getMensage nunca ve el -1 que la termina.
                _serialPort.enableReceiveTimeout(100);

                // Every send and read below uses these two streams; until connect succeeds or
                // setIn and setOut are called they stay null.
                _in = _serialPort.getInputStream();
                _out = _serialPort.getOutputStream();
                _serialPort.notifyOnDataAvailable(true);
            } else {
                // A port that is not serial is released before the error is thrown, so it is not
                // left owned.
                commPort.close();
                throw new SomeException(
                        "Error: Solo Puertos seriales son seleccionados para esta aplicacion");
            }
        }
    }

    /**
     * Cierra el puerto serial
     */
    public void close() {
        // Nothing to close when connect never opened a serial port.
        if (_serialPort != null) {
            // Releases the port that connect opened; _in and _out keep their old references
            // afterwards.
            _serialPort.close();
        }
    }

    /**
     * Enumera los puertos disponibles
     */
    private Vector ListPorts() {
        // Collects the names of serial-type ports only, skipping every other port type, in the
        // order RXTX enumerates them.
        Vector vPuertos = new Vector();
        CommPortIdentifier c;
        Enumeration i = CommPortIdentifier.getPortIdentifiers();
        while (i.hasMoreElements()) {
            c = (CommPortIdentifier) i.nextElement();
            if (c.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                vPuertos.add(c.getName());
            }
        }
        return vPuertos;
    }

    /**
     * Obtiene la siguientes trama del pinpad
     * @return  byte array
     * @throws java.lang.Exception
     */
    public byte[] getMensage() throws Exception {
        // leer bytes dentro del buffer
        int data;
        // One-byte fallback, returned when the read loop collected nothing.
        byte[] b = new byte[1];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Reads byte by byte until read reports -1, which happens once the 100 ms receive timeout
        // from connect passes with no new byte; the 10 ms pause adds 10 ms per byte, so a 40-byte
        // frame takes at least 400 ms to collect.
        while ((data = this._in.read()) > -1) {
            Thread.sleep(10);
            buffer.write(data);
        }

        // solo se registra el tamano: la trama puede contener datos de tarjeta
        System.out.println("RES DATA   :" + buffer.size() + " bytes");
        // An empty read is reported as a single ACK byte, so callers treat any one-byte result as
        // no frame yet; a real lone ACK from the device looks the same.
        if (buffer.toByteArray().length > 0) {
            return buffer.toByteArray();
        } else {
            b[0] = (byte) cACK;
            return b;
        }
    }

    /**
     * obtiene respuesta de pinpad.
     * @return retorna cadena
     * @throws java.lang.Exception
     */
    public String getMensage1() throws Exception {
        String resp = "";
        byte[] readBuffer = new byte[_in.available()];
        try {
            // Reads only what is buffered right now, without waiting: with nothing available the
            // result is the empty string, and an IOException gives null.
            int availableBytes = _in.available();
            if (availableBytes > 0) {
                // more bytes may have arrived since the buffer was sized
                readBuffer = new byte[availableBytes];
                _in.read(readBuffer, 0, availableBytes);
                // Bytes are decoded with the platform default charset.
                resp = new String(readBuffer, 0, availableBytes);
            }
            return resp;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     *
     * @param sComando comando a enviar
     * @return retorna un arreglo de byte con la trama a enviar
     */
    private byte[] obtenerComando(String sComando) throws IOException {
        // The frame is STX, the command bytes, then one LRC byte computed over the command alone,
        // so STX is outside the check but the trailing ETX inside sComando is included; for "AB"
        // plus ETX the LRC is 0x41 ^ 0x42 ^ 0x03 = 0x00 and the frame is 02 41 42 03 00.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(cSTX);
        // getBytes uses the platform default charset, while validarLRC decodes received frames as
        // ISO-8859-1.
        buffer.write(sComando.getBytes());
        // write(int) keeps only the low eight bits of the char.
        buffer.write(LRC(sComando));
        return buffer.toByteArray();
    }

    /**
     *
     * @param wk
     * @return
     * @throws SomeException
     */
    public byte[] getTarjeta(String wk) throws SomeException {
        // Fields are joined with FS, with an FS also after the last field and ETX at the very end;
        // wk is inserted as given, so an FS inside it would shift every later field.
        String sComando = "PCS009" + cFS
                    + "1"   + cFS
                + "6"   + cFS
                + "7"   + cFS
                + wk    + cFS
                + "0"   + cFS
                + "40000" + cFS
                + cETX;
        try {
            // The 200 ms pause runs on every call, before the frame is built, which delays the
            // write that follows in the caller.
            Thread.sleep(200);
            return obtenerComando(sComando);
        } catch (IOException ex) {
            // Every failure, including an interrupted pause, is rethrown as SomeException carrying
            // only the original message.
            throw new SomeException(ex.getMessage());

        } catch (InterruptedException ex) {
            throw new SomeException(ex.getMessage());
        } catch (Exception ex) {
            throw new SomeException(ex.getMessage());
        }
    }

    /**
     *
     * @param wk
     * @param sTamano
     * @return
     * @throws SomeException
     */
    public byte[] getCVV(String wk, String sTamano) throws SomeException {
        // Same layout as getTarjeta, but sTamano fills two fields and there is no "0" field before
        // the final value.
        String sComando = "INP006" + cFS
                + sTamano + cFS
                + sTamano + cFS
                + "6"   + cFS
                         + "7"   + cFS
                + wk    + cFS
                + "40000"   + cFS
                + cETX;
        try {
            Thread.sleep(200);
            return obtenerComando(sComando);
        } catch (IOException ex) {
            throw new SomeException(ex.getMessage());

        } catch (InterruptedException ex) {
            throw new SomeException(ex.getMessage());
        } catch (Exception ex) {
            throw new SomeException(ex.getMessage());
        }
    }

    public byte[] getConfirmacionMonto() throws SomeException {
        // Only fixed text goes in, so this frame is identical on every call.
        String sComando = "OPT001" + cFS
                + "Comfirmar " + cFS
                + "Monto Fijo" + cFS
                + " " + cFS
                + " " + cFS
                + "0"   + cFS
                + "40000"   + cFS
                + cETX;
        try {
            Thread.sleep(200);
            return obtenerComando(sComando);
        } catch (IOException ex) {
            throw new SomeException(ex.getMessage());
        } catch (InterruptedException ex) {
            throw new SomeException(ex.getMessage());
        } catch (Exception ex) {
            throw new SomeException(ex.getMessage());
        }
    }

    /**
     * LRC - se calcula utilizando un byte exclusive OR en todos los caracteres del paquete
     * @param packet
     * @return
     */
    public static char LRC(String packet) {
        // Split packet into char array
        char[] splitPacket = packet.toCharArray();
        // Setup return char
        char lrc = 0;
        //  Actualiza el LRC serial el caracter por byte
        for (int x = 0; x < splitPacket.length; x++) {
            // XOR lets equal characters cancel in pairs, so "AA" gives 0, and an empty packet also
            // gives 0.
            lrc ^= splitPacket[x];
        }
        return lrc;
    }

    /**
     *
     * @param wk
     * @return
     */
    public Hashtable obtenerTrackCVV(String wk) throws SomeException {
        // CODERROR starts as "00" and stays so on success; the track fields are added only when
        // they are found.
        Hashtable data = new Hashtable();
        data.put("CODERROR", "00");
        byte[] respuestaPinpad = null;
        long time = 0;
        try {
            int pos = -1;
            String trama = "";
            // Sends the card command, then takes a first read; the 50-second window is counted
            // from after that read.
            _out.write(getTarjeta(wk));
            respuestaPinpad = getMensage();
            time = new Date().getTime();
            do {
                // A one-byte result means no frame yet (see getMensage), so the loop jumps to
                // another read; anything longer is handled as a device reply.
                if (respuestaPinpad.length != 1) {
                    // A reply can start with the ACK for the command followed by the frame, so
                    // that byte is dropped to leave STX first for validarLRC.
                    if (respuestaPinpad[0] == cACK) {
                        byte[] tempRespuest = new byte[respuestaPinpad.length - 1];
                        System.arraycopy(respuestaPinpad, 1, tempRespuest, 0, respuestaPinpad.length - 1);
                        respuestaPinpad = tempRespuest;
                    }

                    if (respuestaPinpad != null) {
                        // A failed LRC ends the exchange with null, and no ACK is sent.
                        if (validarLRC(respuestaPinpad)) {
                            while (respuestaPinpad.length == 1) {
                                respuestaPinpad = getMensage();
                            }
                            trama = new String(respuestaPinpad);
                            // ACK goes out once the LRC has passed and before the status is
                            // examined, so error replies are acknowledged too.
                            _out.write(cACK);

                            // Indexes 8 and 9 hold the status; a reply shorter than 10 characters
                            // throws and ends as SomeException from the catch below.
                            if (trama.substring(8, 10).compareTo("00") == 0) {
                                // Field data begins at index 11; each block below takes the text
                                // up to the next FS and then moves past it.
                                trama = trama.substring(11);

                                pos = trama.indexOf(cFS);
                                // Only fields of two or more characters are stored: for "AB" FS
                                // "C" FS..., TRACK1 becomes "AB" while the one-character "C" is
                                // consumed but not stored, so TRACK2 stays absent; with no FS
                                // left, indexOf gives -1 and substring(0) leaves the text
                                // unchanged.
                                if (pos > 1) {
                                    data.put("TRACK1", trama.substring(0, pos));
                                }
                                trama = trama.substring(pos + 1);

                                pos = trama.indexOf(cFS);
                                if (pos > 1) {
                                    data.put("TRACK2", trama.substring(0, pos));
                                }
                                trama = trama.substring(pos + 1);

                                pos = trama.indexOf(cFS);
                                if (pos > 1) {
                                    data.put("TRACK3", trama.substring(0, pos));
                                }
                                trama = trama.substring(pos + 1);

                                pos = trama.indexOf(cFS);
                                if (pos > 1) {
                                    data.put("CVV", trama.substring(0, pos));
                                }
                                trama = trama.substring(pos + 1);

                                pos = trama.indexOf(cFS);
                                if (pos > 1) {
                                    data.put("TARJETA_ENMASCARADA", trama.substring(0, pos));
                                }
                                trama = trama.substring(pos + 1);

                                pos = trama.indexOf(cFS);
                                if (pos > 1) {
                                    data.put("IDLLAVE", trama.substring(0, pos));
                                }
                                trama = trama.substring(pos + 1);
                                
                                // The last field is stored only if an FS still follows it.
                                pos = trama.indexOf(cFS);
                                if (pos > 1) {
                                    data.put("TARJETAHABIENTE", trama.substring(0, pos));
                                }
                                
                                close();
                                return data;

                            } else {
                                // A non-zero status comes back in CODERROR, with no track fields.
                                data.put("CODERROR", trama.substring(8, 10));
                                close();
                                System.out.println("Error en validacion de Trama"+trama.substring(8, 10));
                                return data;
                            }
                        } else {
                            System.out.println("Error en LRC");
                            close();
                            return null;
                        }
                    } else {
                        close();
                        return null;
                    }
                }
                // Reached only after a one-byte read; each empty read costs about the 100 ms
                // receive timeout, so the 50-second window allows roughly 500 polls.
                respuestaPinpad = getMensage();
            } while (new Date().getTime() <= time + (50 * 1000));
            // The window ran out with no frame, which gives null, the same as an LRC failure.
            close();
            return null;

        } catch (IOException ex) {
            close();
            // IOException and every other exception, such as a short reply's substring error,
            // close the port and surface as SomeException.
            throw new SomeException(ex.getMessage());
        } catch (Exception ex) {
            close();
            throw new SomeException(ex.getMessage());
        }
    }

    /**
     * Get the value of In
     *
     * @return the value of In
     */
    public InputStream getIn() {
        return _in;
    }

    /**
     * Set the value of In
     *
     * @param _in new value of In
     */
    public void setIn(InputStream _in) {
        this._in = _in;
    }

    /**
     * Get the value of Out
     *
     * @return the value of Out
     */
    public OutputStream getOut() {
        return _out;
    }

    /**
     * Set the value of Out
     *
     * @param _out new value of Out
     */
    public void setOut(OutputStream _out) {
        this._out = _out;
    }

    /**
     *
     * Me envia un arreglo y compruebo si el byte LRC es VALIDO
     */
    public boolean validarLRC(byte[] data) {
        // data is STX, payload, LRC; the copy keeps bytes 1 through length-2, so an array shorter
        // than two bytes gives a negative size and throws NegativeArraySizeException.
        byte[] dataTmp = new byte[data.length - 2]; // Quit LRC verifier
        System.arraycopy(data, 1, dataTmp, 0, data.length - 2);
        // For example, the frame STX 'A' ETX 0x42 passes, because 0x41 ^ 0x03 = 0x42. Each byte is
        // one character (ISO-8859-1), and the LRC byte is read unsigned.
        if (LRC(new String(dataTmp, StandardCharsets.ISO_8859_1)) == (char) (data[data.length - 1] & 0xFF)) {
            return true;
        }
        return false;
    }

    public boolean validarSeguridad(String trama) {
        return false;
    }

    /**
     * Uses the same polling and framing as obtenerTrackCVV, but the outcome is an int code, and
     * every failure, exceptions included, maps to 4 without throwing.
     */
    public int confimacionMonto() {
        byte[] respuestaPinpad = null;
        long time = 0;
        try {
            String trama = "";
            _out.write(getConfirmacionMonto());
            respuestaPinpad = getMensage();
            time = new Date().getTime();
            do {
                if (respuestaPinpad.length != 1) {
                    if (respuestaPinpad[0] == cACK) {
                        byte[] tempRespuest = new byte[respuestaPinpad.length - 1];
                        System.arraycopy(respuestaPinpad, 1, tempRespuest, 0, respuestaPinpad.length - 1);
                        respuestaPinpad = tempRespuest;
                    }

                    if (respuestaPinpad != null) {
                        if (validarLRC(respuestaPinpad)) {
                            //retorna solo ACK
                            while (respuestaPinpad.length == 1) {
                                respuestaPinpad = getMensage();
                            }
                            trama = new String(respuestaPinpad);
                            _out.write(cACK);

                            // With status "00", the single character at index 11 decides: "1" or
                            // "8" gives 0, and any other character gives 1.
                            if (trama.substring(8, 10).compareTo("00") == 0) {
                                if (trama.substring(11, 12).compareTo("1") == 0 || trama.substring(11, 12).compareTo("8") == 0) {
                                    close();
                                    return 0; //ok
                                } else {
                                    close();
                                    return 1; //Cancelado
                                }
                            } else
                                if (trama.substring(8, 10).compareTo("09") == 0) {
                                    // Status "09" maps to 3, the same code as the 50-second window
                                    // running out; every other non-zero status gives 4.
                                    close();

                                    return 3; //Timeout
                                } else {
                                    close();

                                    return 4; //Failed
                                }
                        } else {
                            close();
                            return 4; //Failed
                        }
                    } else {
                        close();
                        return 4; //Failed
                    }
                }
                respuestaPinpad = getMensage();
            } while (new Date().getTime() <= time + (50 * 1000));
            close();
            return 3; //Timeout

        } catch (IOException ex) {
            Logger.getLogger(ConfiguracionSerial.class.getName()).log(Level.SEVERE, null, ex);
            close();
            return 4; //Failed
        } catch (Exception ex) {
            close();
            Logger.getLogger(ConfiguracionSerial.class.getName()).log(Level.SEVERE, null, ex);
            return 4; //Failed
        }
    }

    /**
     * Returns the CVV text, or null for a non-zero status, a bad LRC, a timeout or any exception;
     * it never throws.
     */
    public String obtenerCVV(String wk, String sTamano) {
        byte[] respuestaPinpad = null;
        long time = 0;
        String cvv = "";
        try {
            String trama = "";
            // A SomeException from getCVV is caught by the generic catch below, logged, and turned
            // into null.
            _out.write(getCVV(wk, sTamano));
            respuestaPinpad = getMensage();
            time = new Date().getTime();
            do {
                if (respuestaPinpad.length != 1) {
                    if (respuestaPinpad[0] == cACK) {
                        byte[] tempRespuest = new byte[respuestaPinpad.length - 1];
                        System.arraycopy(respuestaPinpad, 1, tempRespuest, 0, respuestaPinpad.length - 1);
                        respuestaPinpad = tempRespuest;
                    }

                    if (respuestaPinpad != null) {
                        if (validarLRC(respuestaPinpad)) {
                            //retorna solo ACK
                            while (respuestaPinpad.length == 1) {
                                respuestaPinpad = getMensage();
                            }
                            trama = new String(respuestaPinpad);
                            _out.write(cACK);

                            if (trama.substring(8, 10).compareTo("00") == 0) {
                                    // Takes exactly the 16 characters at indexes 11 to 26,
                                    // including any FS or padding among them; a reply shorter than
                                    // 27 characters throws, is logged and gives null.
                                    cvv = trama.substring(11, 27);
                                    
                                    close();
                                    return cvv;

                            } else {
                                    close();
                                    return null;
                            }
                        } else {
                            close();
                            return null;
                        }
                    } else {
                        close();
                        return null;
                    }
                }
                respuestaPinpad = getMensage();
            } while (new Date().getTime() <= time + (50 * 1000));
            close();
            return null;

        } catch (IOException ex) {
            Logger.getLogger(ConfiguracionSerial.class.getName()).log(Level.SEVERE, null, ex);
            close();
            return null;
        } catch (Exception ex) {
            close();
            Logger.getLogger(ConfiguracionSerial.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public void enviarDatos(String datos) {
        try {
            // Sends raw text in the default charset with no STX, LRC or ETX framing; any exception
            // is caught and dropped, so the call returns normally whether or not the write worked.
            this._out.write(datos.getBytes());
        } catch (Exception e) {
        }
    }

    /**
     * Pad a string with blanks on the right.
     *
     * @param s - the String to be padded
     * @param n - the size of the returned string
     * @return String padded with spaces to the right.
     */
    public static String padRight(String s, int n) {
        // Builds a format such as "%1$-5s": padRight("ab", 5) gives "ab" and three spaces, and a
        // string already n or more long comes back unchanged.
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Pad a string with blanks on the left.
     *
     * @param s - the String to be padded
     * @param n - the size of the returned string
     * @return String padded with spaces to the left.
     */
    public static String padLeft(String s, int n) {
        // padLeft("ab", 5) gives three spaces and then "ab"; a null s is formatted as the text
        // "null".
        return String.format("%1$" + n + "s", s);
    }
}
