package com.calrerel.cnx;

import com.calrerel.seg.Encryption;
import com.calrerel.serial.Bines;
import com.calrerel.serial.ConfiguracionSerial;
import com.calrerel.serial.OrdenaBines;
import com.calrerel.serial.TablaBines;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class Pinpad {
    /**
     * Control characters of the link protocol: STX opens and ETX closes a frame, ACK accepts and
     * NACK rejects one, and replies are searched for them by position. They are static fields, so
     * every instance frames with the same values.
     */
    public static char STX = 0x02;
    public static char ETX = 0x03;
    public static char ACK = 0x06;
    public static char NACK = 0x15;
    public static char FS = 0x1c;
    public static char EOT = 0x04;
    /**
     * CR and LF end each record that CrearArchivoBines writes to the rebuilt bin file.
     */
    public static char CR = 0x0D;
    public static char LF = 0x0A;
    private InputStream _in;
    /**
     * One shared SecureRandom supplies the number that each handshake hashes into its challenge,
     * so consecutive calls send different challenges.
     */
    private static final SecureRandom ALEATORIO = new SecureRandom();

    int XTA;
    final String ArchivoNoExiste = "0403FILE BINES NO EXISTE";
    /**
     * Fixed texts appended to the two-character type when a bin-file step fails. FormatoIncorrecto
     * follows a rejected or unwritable bin file, and ErrorCnxPinpad serves any type without its
     * own error layout. TimeOutIN is used on a timeout during IN and TimeOutID for every other
     * type; the two hold the same text.
     */
    final String FormatoIncorrecto = "0503FILE BINE INCORRECTO";
    final String ErrorCnxPinpad = "ER03ERR. CONEX. PINPAD";
    final String TimeOutIN = "TO03TIMEOUT";
    final String TimeOutID = "TO03TIMEOUT";
    /**
     * Transaction timeout text for types outside CP, CT, LT, PP, PC, PA and BB.
     */
    final String TimeOutAut = "TOERTOTIMEOUT             ";

    /**
     * Per-type error and timeout texts that follow the type in a reply. They are not final because
     * obtieneXTA overwrites them with the ...PD constants at the start of each SendPinpad call, so
     * their initial values are only returned by helpers called before any SendPinpad call.
     */
    String ErrorCPPinpad = "ERERR. CONEX. PINPAD";
    String TimeOutCP = "TOTIMEOUT             ";

    String ErrorCTPinpad = "ER                                     ERR. CONEX. PINPAD";
    String TimeOutCT = "TO                                     TIMEOUT             ";

    String ErrorLTPinpad = "ER00                         ERR. CONEX. PINPAD";
    String TimeOutLT = "TO00                         TIMEOUT             ";

    final String ErrorCTPinpadXTA = "ER                                           ERR. CONEX. PINPAD";
    final String TimeOutCTXTA = "TO                                           TIMEOUT             ";

    final String ErrorLTPinpadXTA = "ER00                                                              ERR. CONEX. PINPAD";
    final String TimeOutLTXTA = "TO00                                                              TIMEOUT             ";

    String ErrorPPPinpad = "ER    ERR. CONEX. PINPAD";
    String TimeOutPP = "TO    TIMEOUT             ";

    String ErrorPCPinpad = "ER  ERR. CONEX. PINPAD";
    String TimeOutPC = "TO  TIMEOUT             ";

    String ErrorPAPinpad = "ER  ERR. CONEX. PINPAD";
    String TimeOutPA = "TO  TIMEOUT             ";

    /**
     * The texts obtieneXTA copies into the per-type fields. Their runs of blanks differ by type,
     * so the reply has a different width for each type.
     */
    final String ErrorCPPD = "ERERR. CONEX. PINPAD";
    final String ErrorCTPD = "ER                                                  ERR. CONEX. PINPAD";
    final String ErrorLTPD = "ER00                                                                     ERR. CONEX. PINPAD";

    /**
     * "**" is a marker. The first SendPinpad overload replaces it with a two-character stage code
     * such as "_4", which leaves the length unchanged; the other methods return the text with the
     * marker as written.
     */
    final String ErrorPPPD = "ER    ERR. CONEX. PINPAD**                                                                                                                                                                                                                                                                                                                                                                                                                                                               ";

    final String ErrorPCPD = "ER  ERR. CONEX. PINPAD";

    final String ErrorPAPD = "ER  ERR. CONEX. PINPAD";

    final String TimeOutCPPD = "TOTIME OUT            ";
    final String TimeOutCTPD = "TO                                                  TIME OUT            ";
    final String TimeOutLTPD = "TO00                                                                     TIME OUT            ";
    final String TimeOutPPPD = "TO    TIME OUT                                                                                                                                                                                                                                                                                                                                                                                                                                                                           ";

    final String TimeOutPCPD = "TO  TIME OUT            ";

    final String TimeOutPAPD = "TO  TIME OUT            ";

    /**
     * BB has no mutable field. Both overloads use these two texts directly, replacing "**" with
     * the stage code in the same way as for PP.
     */
    final String ErrorBBPD = "ER    ERR. CONEX. PINPAD**                                                                                                                                                                                                                                                                                    ";
    final String TimeOutBBPd = "TO    TIMEOUT                                                                                                                                                                                                                                                                                                 ";

    /**
     * Reply or error text shared by the helpers. The boolean helpers report success through their
     * return value and leave the text here, and the dispatcher reads it right after each call.
     * Every helper overwrites it, so only the last step's text survives.
     */
    private String _Respuesta;
    /**
     * Bin table entries from the last successful ValidaArchivoBines call, in the order
     * CrearArchivoBines writes them; null before the first success.
     */
    private List _ListaBines;
    /**
     * Written by TramaInicioDia. It is true only when the pinpad's header differs from the local
     * file's first line, which makes the ID path transfer the file instead of treating the false
     * return as a failure.
     */
    private boolean _Error;

    /**
     * Returns the text the most recent helper left in _Respuesta, whichever step produced it.
     */
    public String getMsg() {
        return this._Respuesta;
    }

    public void setMsg(String _mensaje) {
        this._Respuesta = _mensaje;
    }

    /**
     * Swaps the CP, CT, LT, PP, PC and PA error and timeout fields for their ...PD forms. Both
     * SendPinpad overloads call it before any error text can be built, and calling it again
     * changes nothing. BB and the generic texts are not touched.
     */
    public void obtieneXTA() {

        this.ErrorCPPinpad = ErrorCPPD;
        this.ErrorCTPinpad = ErrorCTPD;
        this.ErrorLTPinpad = ErrorLTPD;

        this.ErrorPPPinpad = ErrorPPPD;

        this.ErrorPCPinpad = ErrorPCPD;

        this.ErrorPAPinpad = ErrorPAPD;

        this.TimeOutCP = TimeOutCPPD;
        this.TimeOutCT = TimeOutCTPD;
        this.TimeOutLT = TimeOutLTPD;
        this.TimeOutPP = TimeOutPPPD;

        this.TimeOutPC = TimeOutPCPD;

        this.TimeOutPA = TimeOutPAPD;
    }

    /**
     * Returns the list ValidaArchivoBines built, or whatever setListaBines stored last.
     */
    public List getListaBines() {
        return this._ListaBines;
    }

    public void setListaBines(List _listabines) {
        this._ListaBines = _listabines;
    }

    /**
     * Reports the value TramaInicioDia left; it is only meaningful right after that call returned
     * false.
     */
    public boolean getError() {
        return this._Error;
    }

    public void setError(boolean _Error) {
        this._Error = _Error;
    }

    //-----------------------------------------------------------------------
    // Genera el hash MD5 de la cadena y devuelve sus primeros 16 caracteres
    // hexadecimales en mayusculas.
    //------------------------------------------------------------------------
    public String GenerateHash(String ram) {
        // The text is lowercased before hashing, so "ABC" and "abc" give the same result. Only the
        // first 16 of the 32 hex digits are kept, uppercased: a digest beginning 9e10 yields a
        // string starting "9E10".
        String sResult = Md5(ram.toLowerCase());
        return sResult.substring(0, 16).toUpperCase();
    }

    /**
     * Hashes the string's bytes, taken in the platform's default charset, with MD5 and returns the
     * digest as 32 lowercase hex digits. When the runtime offers no MD5, it logs the error and
     * returns null.
     */
    public String Md5(String ram) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(ram.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; i++) {
                // OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps a leading
                // zero: byte 0x0A becomes 0x10A, then "10a", then "0a". A negative byte such as -1
                // is first masked to 0xFF, giving "1ff" and then "ff".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            com.calrerel.lib.Util.mensaje("Error en SHA1: " + e.getMessage(), "LogTramas", "log");
        }
        return null;
    }

    //------------------------------------------------------------------
    // Calcula el LRC de la trama haciendo un XOR con cada uno de los
    // caracteres, sin incluir el STX inicial.
    //------------------------------------------------------------------
    public static char LRC(String packet) {
        char[] splitPacket = packet.toCharArray();
        char lrc = 0;
        int x = 1; // se salta el STX
        // ETX is part of the XOR. For STX + "A" + ETX the result is 0x41 ^ 0x03 = 0x42, so 'B' is
        // sent after the frame. A string of one character or none gives 0, and the first character
        // is skipped by position whatever it is.
        while (x < splitPacket.length)
            lrc ^= splitPacket[x++];
        return lrc;
    }

    /**
     * Runs the handshake and then one transaction exchange for a raw trama. It returns the
     * pinpad's reply without STX, ETX or check character, or a type-prefixed error whose suffix _1
     * to _7 names the failed stage: type extraction, handshake timeout, wrong cryptogram,
     * handshake reply without H, handshake exception, three bad LRCs, transaction exception. On
     * success the port is opened and closed once for each of the two phases.
     */
    public String SendPinpad(String trama, int puerto, int timeout, int iGrabaLog, int iGrabaMsg) {
        // Every debug line in this method is written only when iGrabaLog is 1; any other value
        // turns logging off without changing the exchange.
        if (iGrabaLog == 1) {
            com.calrerel.lib.Util.mensaje("DEBUG : SendPinpad ---- Timeout de las transacciones: " + timeout + " segundos", "LogTramas", "log");
            com.calrerel.lib.Util.mensaje("DEBUG : Inputs Parametro \"" + trama + "-" + puerto + "-" + timeout + "-" + iGrabaLog + "-" + iGrabaMsg + "\"", "LogTramas", "log");
        }
        // Must run before any error text below is built, since the error branches return the
        // fields it overwrites.
        obtieneXTA();
        long time = 0;
        long timeseg = 0;
        int C = 0;
        int J = 0;
        String Dato = "";
        // Key arguments for encriptar3DES. The handshake only succeeds when the pinpad returns the
        // same value these keys produce for Dato.
        String LlaveIzq = "<LLAVE_IZQ>";
        String LlaveDer = "<LLAVE_DER>";
        String Criptograma = "";
        String tramaseguridad = "";
        String tramaseguridaderror = "";
        String Respuesta = "";
        String TipoTrx = "", RespuestaSeg = "";
        ConfiguracionSerial serial = null;
        String _puertoLinux = "";
        String msg = "";
        char mLRC, LRCSeguridad, LRCSeguridadError;

        // One serial object serves both phases: the handshake connects and closes it, and the
        // transaction phase connects it again.
        serial = new ConfiguracionSerial();
        if (iGrabaLog == 1) {
            com.calrerel.lib.Util.mensaje("DEBUG : Configuracion OK", "LogTramas", "log");
        }

        // Masking with Long.MAX_VALUE clears the sign bit, so the decimal text never starts with a
        // minus sign. The 16-character hash of that text becomes the challenge Dato.
        long aleatorio = ALEATORIO.nextLong() & Long.MAX_VALUE;
        Dato = GenerateHash(Long.toString(aleatorio));
        // The caller passes the trama without framing. STX and ETX are added here, and mLRC covers
        // everything after STX, ETX included.
        trama = STX + trama + ETX;
        // Challenge frame: STX, "SH", 16 hex characters, ETX, with its check character appended
        // when sent. The EOT frame is sent instead of an ACK when the handshake reply is rejected.
        tramaseguridad = STX + "SH" + Dato + ETX;
        tramaseguridaderror = STX + "EOT" + ETX;
        // The three check characters are computed once, and NACK resends below reuse mLRC
        // unchanged.
        mLRC = LRC(trama);
        if (iGrabaLog == 1) {
            com.calrerel.lib.Util.mensaje("DEBUG : Genera trama mLRC", "LogTramas", "log");
        }

        LRCSeguridad = LRC(tramaseguridad);
        if (iGrabaLog == 1) {
            com.calrerel.lib.Util.mensaje("DEBUG : Genera trama LRC Seguridad", "LogTramas", "log");
        }
        LRCSeguridadError = LRC(tramaseguridaderror);
        if (iGrabaLog == 1) {
            com.calrerel.lib.Util.mensaje("DEBUG : Genera tramaa LRC Seguridad Version 2", "LogTramas", "log");
        }

        try {
            // After framing, STX sits at index 0, so substring(1, 3) takes the two-character type,
            // e.g. "CP" from STX + "CP...". Only an empty trama throws: STX + ETX is two
            // characters, so end index 3 is out of range. A one-character trama yields that
            // character plus ETX.
            int indextp = trama.indexOf(STX);
            TipoTrx = trama.substring(indextp + 1, 3);
        } catch (Exception ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Error al obtener el tipo de transaccion: " + ex.getMessage(), "LogTracerCOM", "log");
            }

            // TipoTrx is still empty when the substring fails, so this catch returns the generic
            // ErrorCnxPinpad text tagged _1. The per-type branches keep the same shape as the
            // other error sites.
            if (TipoTrx.equals("CP")) {
                return TipoTrx + ErrorCPPinpad + "_1";
            } else if (TipoTrx.equals("CT")) {
                return TipoTrx + ErrorCTPinpad + "_1";
            } else if (TipoTrx.equals("LT")) {
                return TipoTrx + ErrorLTPinpad + "_1";
            } else if (TipoTrx.equals("PP")) {
                return TipoTrx + ErrorPPPinpad.replace("**", "_1");
            } else if (TipoTrx.equals("PC")) {
                return TipoTrx + ErrorPCPinpad + "_1";
            } else if (TipoTrx.equals("PA")) {
                return TipoTrx + ErrorPAPinpad + "_1";
            } else if (TipoTrx.equals("BB")) {
                return TipoTrx + ErrorBBPD.replace("**", "_1");
            } else {
                return TipoTrx + ErrorCnxPinpad + "_1";
            }
        }

        int iBaudios;
        try {
            // The expected cryptogram is computed before the port opens. An exception here ends in
            // the catch at the end of this try with suffix _5.
            Criptograma = Encryption.encriptar3DES(Dato, LlaveIzq, LlaveDer);
            // This overload fixes the line at 115200 baud and 8 data bits instead of reading an
            // ini file.
            iBaudios = 115200;
            int iBits = 8;
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Configuracion de velocidad de transmision completada", "LogTramas", "log");
                com.calrerel.lib.Util.mensaje("DEBUG : Baudios: " + iBaudios, "LogTramas", "log");
                com.calrerel.lib.Util.mensaje("DEBUG : Bits: " + iBits, "LogTramas", "log");
            }

            try {
                String respuestaCrearVar = "";
                // Lists /dev to decide whether /dev/ttyS<puerto> should be created as a link to
                // /dev/ttyACM0. The flag is set when ttyACM0 is listed, and cleared, ending the
                // scan, once ttyS<puerto> is seen. The link is therefore made only when ttyACM0
                // exists and ttyS<puerto> is not listed.
                Process processCrear = Runtime.getRuntime().exec("ls /dev/");
                BufferedReader inputStreamCrear = new BufferedReader(
                        new InputStreamReader(processCrear.getInputStream()));
                boolean banderaACM = false;
                while ((respuestaCrearVar = inputStreamCrear.readLine())!= null) {
                    if(respuestaCrearVar.equals("ttyACM0"))
                        banderaACM = true;
                    if(respuestaCrearVar.equals("ttyS" + puerto))
                    {
                        //En caso de si existe el puerto, entonces no crearlo
                        banderaACM = false;
                        break;
                    }
                }
                inputStreamCrear.close();
                // Waiting after the output is read lets ls finish; waiting on ln makes the link
                // exist before connect runs.
                processCrear.waitFor();
                if(banderaACM) //Si se activo el flag, crear puerto, caso contrario, no
                {
                    Runtime.getRuntime().exec("ln -s /dev/ttyACM0 /dev/ttyS" + puerto).waitFor(); //Crear puerto

                }
            } catch (Exception e) {
                // A failed listing or link is only logged. The port is opened anyway, and a
                // missing device then fails at connect.
                com.calrerel.lib.Util.mensaje("Exception creacion puerto: " + e.getMessage(), "LogTramas", "log");
            }

            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG :Lectura de archivo UC-CAJA", "LogTramas", "log");
            }

            // UC-CAJA.ini, in the ini folder under the working directory, selects the device path.
            // A missing file throws and ends with suffix _5. How2Use defaults to 0 when the key is
            // absent, and a value that is not a number throws NumberFormatException, which also
            // ends at _5.
            String sArchivoHow2Use = System.getProperties().getProperty("user.dir") + File.separator + "ini" + File.separator + "UC-CAJA.ini";
            Properties propertiesHow2Use = new Properties();
            FileInputStream fileInputStreamHow2Use = new FileInputStream(sArchivoHow2Use);
            propertiesHow2Use.load(fileInputStreamHow2Use);
            fileInputStreamHow2Use.close();
            int iHow2Use = Integer.parseInt(propertiesHow2Use.getProperty("How2Use", "0"));
            // The name is used only in the log line: 1 is logged as USB, 0 as RS232, anything else
            // as invalid.
            String type = iHow2Use == 1 ? "USB" : iHow2Use == 0 ? "RS232" : "Invalida";

            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG :  Modo de uso del pinpad: " + type, "LogTramas", "log");
            }

            // 1 maps to /dev/ttyS<puerto>, which may be the link created above, and 0 maps to
            // /dev/ttyUSB<puerto>. Any other value leaves the path empty.
            if (iHow2Use == 1)
                _puertoLinux = "/dev/ttyS" + puerto;
            else if (iHow2Use == 0)
                _puertoLinux = "/dev/ttyUSB" + puerto;
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Puerto de comunicacion=" + _puertoLinux, "LogTramas", "log");
            }
            try {
                serial.connect(_puertoLinux, iBaudios, iBits, 1, 0);
            } catch (Exception e) {
                // A failed connect closes the serial object and returns a fixed text without the
                // type prefix or a stage code, unlike the other handshake failures.
                serial.close();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Error al conectar" + puerto + " " + "Exception:" + e.getMessage(), "LogTramas", "log");
                }
                return "ER ERR.SERIAL.CONNECT";
            }
            // This read happens before the challenge is sent. msg is never examined afterwards, so
            // whatever it returns is not taken as the handshake reply.
            msg = serial.getMensage1();

            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Se envia trama de seguridad=" + tramaseguridad + LRCSeguridad, "LogTramas", "log");
            }
            serial.enviarDatos(tramaseguridad + LRCSeguridad);
            timeseg = new Date().getTime();
            // Polls once a second. With timeout 30 the deadline is timeseg + 30000 ms, so about 30
            // reads happen before the _2 text is returned. The loop ends on the first non-empty
            // read, whether or not it holds a full frame.
            do {
                Thread.sleep(1000);
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : Trama de seguridad salgo por timeout = " + " " + timeout, "LogTramas", "log");
                    }
                    // A handshake timeout is reported as a connection error tagged _2, not with
                    // the type's timeout text.
                    if (TipoTrx.equals("CP")) {
                        Respuesta = TipoTrx + ErrorCPPinpad + "_2";
                        return Respuesta;
                    } else if (TipoTrx.equals("CT")) {
                        Respuesta = TipoTrx + ErrorCTPinpad + "_2";
                        return Respuesta;
                    } else if (TipoTrx.equals("LT")) {
                        Respuesta = TipoTrx + ErrorLTPinpad + "_2";
                        return Respuesta;
                    } else if (TipoTrx.equals("PP")) {
                        Respuesta = TipoTrx + ErrorPPPinpad.replace("**", "_2");
                        return Respuesta;
                    } else if (TipoTrx.equals("PC")) {
                        Respuesta = TipoTrx + ErrorPCPinpad + "_2";
                        return Respuesta;
                    } else if (TipoTrx.equals("PA")) {
                        Respuesta = TipoTrx + ErrorPAPinpad + "_2";
                        return Respuesta;
                    } else if (TipoTrx.equals("BB")) {
                        return TipoTrx + ErrorBBPD.replace("**", "_2");
                    } else {
                        Respuesta = TipoTrx + ErrorCnxPinpad + "_2";
                        return Respuesta;
                    }
                }
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Se espera la respuesta" + Respuesta, "LogTramas", "log");
                }
                Respuesta = serial.getMensage1();
            } while (Respuesta.length() <= 0);
            // The text after the first "H" up to ETX is taken as the pinpad's cryptogram; for STX
            // + "SH" + cryptogram + ETX + check character, H is at index 2. index <= 0 covers both
            // a missing H and an H at position 0. A reply with an H but no ETX makes substring
            // throw and ends at _5.
            int index = Respuesta.indexOf("H");
            int indexetx = Respuesta.indexOf(ETX);
            if (index <= 0) {
                // The EOT frame is sent before the port closes, so the pinpad is told the
                // handshake was abandoned.
                serial.enviarDatos(tramaseguridaderror + LRCSeguridadError);
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : NACK DEL PINPAD SE ENVIA TRAMA DE ERROR " + tramaseguridaderror, "LogTramas", "log");
                }
                if (TipoTrx.equals("CP")) {
                    Respuesta = TipoTrx + ErrorCPPinpad + "_4";
                } else if (TipoTrx.equals("CT")) {
                    Respuesta = TipoTrx + ErrorCTPinpad + "_4";
                } else if (TipoTrx.equals("LT")) {
                    Respuesta = TipoTrx + ErrorLTPinpad + "_4";
                } else if (TipoTrx.equals("PP")) {
                    Respuesta = TipoTrx + ErrorPPPinpad.replace("**", "_4");
                } else if (TipoTrx.equals("PC")) {
                    Respuesta = TipoTrx + ErrorPCPinpad + "_4";
                } else if (TipoTrx.equals("PA")) {
                    Respuesta = TipoTrx + ErrorPAPinpad + "_4";
                } else if (TipoTrx.equals("BB")) {
                    Respuesta = TipoTrx + ErrorBBPD.replace("**", "_4");
                } else {
                    Respuesta = TipoTrx + ErrorCnxPinpad + "_4";
                }
                serial.close();
                return Respuesta;
            }
            // trim drops surrounding blanks and the comparison ignores case, so letter case in the
            // reply does not matter.
            RespuestaSeg = Respuesta.substring(index + 1, indexetx).trim();
            if (!Criptograma.equalsIgnoreCase(RespuestaSeg)) {
                serial.enviarDatos(tramaseguridaderror + LRCSeguridadError);
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Envio trama de seguridad de Error", "LogTramas", "log");
                }
                // A wrong cryptogram ends with the EOT frame and the type's error tagged _3, and
                // no transaction frame is sent.
                if (TipoTrx.equals("CP")) {
                    Respuesta = TipoTrx + ErrorCPPinpad + "_3";
                } else if (TipoTrx.equals("CT")) {
                    Respuesta = TipoTrx + ErrorCTPinpad + "_3";
                } else if (TipoTrx.equals("LT")) {
                    Respuesta = TipoTrx + ErrorLTPinpad + "_3";
                } else if (TipoTrx.equals("PP")) {
                    Respuesta = TipoTrx + ErrorPPPinpad.replace("**", "_3");
                } else if (TipoTrx.equals("PC")) {
                    Respuesta = TipoTrx + ErrorPCPinpad + "_3";
                } else if (TipoTrx.equals("PA")) {
                    Respuesta = TipoTrx + ErrorPAPinpad + "_3";
                } else if (TipoTrx.equals("BB")) {
                    Respuesta = TipoTrx + ErrorBBPD.replace("**", "_3");
                } else {
                    Respuesta = TipoTrx + ErrorCnxPinpad + "_3";
                }
                serial.close();
                return Respuesta;
            } else {
                // criptograma correcto: se confirma con ACK
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Envio ACK", "LogTramas", "log");
                }
                // On success the ACK is sent and the port closed; it is reopened below for the
                // transaction frame.
                serial.enviarDatos(Character.toString(ACK));
                serial.close();
            }
        } catch (Exception ex) {
            // Any exception in the handshake phase closes the port and returns the type's error
            // tagged _5. Examples are a missing UC-CAJA.ini, a bad How2Use value, a cryptogram
            // failure or an interrupted sleep.
            serial.close();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Error al abrir el puerto COM" + puerto + ". Exception:" + ex.getMessage(), "LogTramas", "log");
            }
            if (TipoTrx.equals("CP")) {
                return TipoTrx + ErrorCPPinpad + "_5";
            } else if (TipoTrx.equals("CT")) {
                return TipoTrx + ErrorCTPinpad + "_5";
            } else if (TipoTrx.equals("LT")) {
                return TipoTrx + ErrorLTPinpad + "_5";
            } else if (TipoTrx.equals("PP")) {
                return TipoTrx + ErrorPPPinpad.replace("**", "_5");
            } else if (TipoTrx.equals("PC")) {
                return TipoTrx + ErrorPCPinpad + "_5";
            } else if (TipoTrx.equals("PA")) {
                return TipoTrx + ErrorPAPinpad + "_5";
            } else if (TipoTrx.equals("BB")) {
                return TipoTrx + ErrorBBPD.replace("**", "_5");
            } else {
                return TipoTrx + ErrorCnxPinpad + "_5";
            }
        }
        try {
            // Conecta y envia la trama de la transaccion
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Antes de conectarme al puerto: \"" + _puertoLinux + "\" para enviar trama", "LogTramas", "log");
            }
            // The second connection uses the same path and baud rate. iBaudios is definitely
            // assigned here because every catch of the handshake try returns.
            serial.connect(_puertoLinux, iBaudios, 8, 1, 0);
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Conexion exitosa al puerto... se procede a enviar trama", "LogTramas", "log");
            }
            serial.enviarDatos(trama + mLRC);
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Se envia trama al puerto al pinpad  " + trama + mLRC, "LogTramas", "log");
            }

            // Cleared so the handshake reply cannot be read again as the transaction reply.
            Respuesta = "";
            time = new Date().getTime();
            int I = 0;
            // Polls once a second until one of four things happens: a framed reply passes its LRC
            // check, a fourth NACK arrives, a third bad LRC is seen, or the timeout passes.
            // Timeouts return the type's TimeOut text without a stage code.
            do {
                Thread.sleep(1000); // tiempo de espera entre cada lectura de la respuesta del pinpad
                if (new Date().getTime() > time + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : Compra salgo por timeout = " + " " + timeout, "LogTramas", "log");
                    }
                    if (TipoTrx.equals("CP")) {
                        Respuesta = TipoTrx + TimeOutCP;
                        return Respuesta;
                    } else if (TipoTrx.equals("CT")) {
                        Respuesta = TipoTrx + TimeOutCT;
                        return Respuesta;
                    } else if (TipoTrx.equals("LT")) {
                        Respuesta = TipoTrx + TimeOutLT;
                        return Respuesta;
                    } else if (TipoTrx.equals("PP")) {
                        Respuesta = TipoTrx + TimeOutPP;
                        return Respuesta;
                    } else if (TipoTrx.equals("PC")) {
                        Respuesta = TipoTrx + TimeOutPC;
                        return Respuesta;
                    } else if (TipoTrx.equals("PA")) {
                        Respuesta = TipoTrx + TimeOutPA;
                        return Respuesta;
                    } else if (TipoTrx.equals("BB")) {
                        return TipoTrx + TimeOutBBPd;
                    } else {
                        Respuesta = TipoTrx + TimeOutAut;
                        return Respuesta;
                    }
                }
                // Each read replaces Respuesta, so the checks below only see what the latest
                // getMensage1 call returned.
                Respuesta = serial.getMensage1();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Compra lee respuesta=" + Respuesta, "LogTramas", "log");
                }
                // A NACK at the start means the frame was rejected, and it is resent while C is 0,
                // 1 or 2. The fourth NACK breaks out with that reply, which is returned as read
                // unless it holds an ETX to strip.
                I = Respuesta.indexOf(NACK);
                if (I == 0) {
                    // al recibir NACK se reenvia la trama hasta 3 veces
                    if (C >= 3) {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : Salgo del proceso que lee el puerto  intento No. " + C + " Respuesta=" + Respuesta, "LogTramas", "log");
                        }
                        serial.close();
                        break;
                    }
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : Envio de trama  intento No. " + C + " Respuesta=" + Respuesta, "LogTramas", "log");
                    }
                    serial.enviarDatos(trama + mLRC);
                    C = C + 1;

                }

                // Accepted shapes: STX at 0 with an ETX later, or ACK at 0 followed by STX and ETX
                // in the same read. An ACK alone, or text without ETX, keeps the loop polling.
                int ST = Respuesta.indexOf(STX);
                int ET = Respuesta.indexOf(ETX);
                int AC = Respuesta.indexOf(ACK);
                if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0 && AC == 0)) {
                    // ConfiguracionSerial.validarLRC judges the raw bytes. When it accepts them,
                    // the frame is acknowledged, the port closed and the loop left with Respuesta
                    // intact.
                    if (serial.validarLRC(Respuesta.getBytes())) {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : Se envia ACK al pinpad proceso OK", "LogTramas", "log");
                        }
                        serial.enviarDatos(Character.toString(ACK));
                        serial.close();
                        break;
                    } else {
                        // Each bad LRC sends NACK so the pinpad can repeat its frame. J counts
                        // them, and the third ends the exchange.
                        if (J < 3) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if (J == 3) {
                                // despues de 3 LRC incorrectos se deja de leer el puerto y se responde a la caja
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG : Compra despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                }
                                // The break leaves Respuesta holding this error text tagged _6.
                                // That text contains no ETX, so the stripping below keeps it
                                // whole.
                                if (TipoTrx.equals("CP")) {
                                    Respuesta = TipoTrx + ErrorCPPinpad + "_6";
                                } else if (TipoTrx.equals("CT")) {
                                    Respuesta = TipoTrx + ErrorCTPinpad + "_6";
                                } else if (TipoTrx.equals("LT")) {
                                    Respuesta = TipoTrx + ErrorLTPinpad + "_6";
                                } else if (TipoTrx.equals("PP")) {
                                    Respuesta = TipoTrx + ErrorPPPinpad.replace("**", "_6");
                                } else if (TipoTrx.equals("PC")) {
                                    Respuesta = TipoTrx + ErrorPCPinpad + "_6";
                                } else if (TipoTrx.equals("PA")) {
                                    Respuesta = TipoTrx + ErrorPAPinpad + "_6";
                                } else if (TipoTrx.equals("BB")) {
                                    return TipoTrx + ErrorBBPD.replace("**", "_6");
                                } else {
                                    Respuesta = TipoTrx + ErrorCnxPinpad + "_6";
                                }
                                serial.close();
                                break;
                            }
                        }
                    }
                }
            } while (true);
            // Strips the framing: for ACK + STX + "CP00" + ETX + check character, ST is 1 and ET
            // is 6, giving "CP00". The length test requires at least one character after ETX.
            // Error texts contain no ETX and pass unchanged.
            int ST = Respuesta.indexOf(STX);
            int ET = Respuesta.indexOf(ETX);
            if (ET > 0 && Respuesta.length() > ET) {
                Respuesta = Respuesta.substring(ST + 1, ET);

            }
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Se envia respuesta a la caja respuesta= " + Respuesta, "LogTramas", "log");
            }
            return Respuesta;
        } catch (Exception ex) {
            // An exception in the transaction phase closes the port and returns the type's error
            // tagged _7. Examples are a failed reconnect or an interrupted sleep.
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR : Exception:  Compra:" + ex.getMessage(), "LogTramas", "log");
            }
            serial.close();

            if (TipoTrx.equals("CP")) {
                return TipoTrx + ErrorCPPinpad + "_7";
            } else if (TipoTrx.equals("CT")) {
                return TipoTrx + ErrorCTPinpad + "_7";
            } else if (TipoTrx.equals("LT")) {
                return TipoTrx + ErrorLTPinpad + "_7";
            } else if (TipoTrx.equals("PP")) {
                return TipoTrx + ErrorPPPinpad.replace("**", "_7");
            } else if (TipoTrx.equals("PC")) {
                return TipoTrx + ErrorPCPinpad + "_7";
            } else if (TipoTrx.equals("PA")) {
                return TipoTrx + ErrorPAPinpad + "_7";
            } else if (TipoTrx.equals("BB")) {
                return TipoTrx + ErrorBBPD.replace("**", "_7");
            } else {
                return TipoTrx + ErrorCnxPinpad + "_7";
            }
        }
    }

    /**
     * Runs the handshake, then dispatches on the transaction type. IN and ID run the bin-file
     * steps, LT and PP exchange one transaction frame, and any other type returns "Formato
     * Incorrecto". Unlike the other overload, the baud rate comes from the driver ini file and
     * error texts carry no stage code. A RutaBines that is null, empty or the text "null" makes IN
     * and ID send their frame followed by a zero packet count.
     */
    public String SendPinpad(String trama, int puerto, int timeout, String RutaBines, int iGrabaLog) {
        // This log line is written whatever iGrabaLog holds.
        com.calrerel.lib.Util.mensaje("DEBUG : SendPinpad // Timeout de las transacciones: " + timeout + " segundos", "LogTracerCOM", "log");
        obtieneXTA();
        int iBaudios = 0;
        int iBits = 0;
        int I = 0;
        long time = 0;
        long timeseg = 0;
        int ET = 0, ST = 0, AC = 0, C = 0, J = 0;
        String Dato = "";
        String LlaveIzq = "<LLAVE_IZQ>";
        String LlaveDer = "<LLAVE_DER>";
        String Criptograma = "";
        String tramaseguridad = "";
        String tramaseguridaderror = "";
        String Respuesta = "";
        String TipoTrx = "", RespuestaSeg = "";
        ConfiguracionSerial serial = null;
        String _puertoLinux = "";
        String msg = "";
        String sCurDir = "", space = "";
        char mLRC, LRCSeguridad, LRCSeguridadError;
        serial = new ConfiguracionSerial();
        // Same challenge construction as the other overload, without its log lines.
        long aleatorio = ALEATORIO.nextLong() & Long.MAX_VALUE;
        Dato = GenerateHash(Long.toString(aleatorio));
        trama = STX + trama + ETX;
        tramaseguridad = STX + "SH" + Dato + ETX;
        tramaseguridaderror = STX + "EOT" + ETX;
        mLRC = LRC(trama);
        LRCSeguridad = LRC(tramaseguridad);
        LRCSeguridadError = LRC(tramaseguridaderror);
        try {
            int indextp = trama.indexOf(STX);
            // Same type extraction as the other overload: only an empty trama throws, and the
            // catch then returns the generic text without a suffix.
            TipoTrx = trama.substring(indextp + 1, 3);
        } catch (Exception ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Error al obtener el tipo de transaccion " + ex.getMessage(), "LogTracerCOM", "log");
            }
            if (TipoTrx.equals("CP")) {
                return TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                return TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                return TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                return TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                return TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                return TipoTrx + ErrorPAPinpad;
            } else if (TipoTrx.equals("BB")) {
                return TipoTrx + ErrorBBPD;
            } else {
                return TipoTrx + ErrorCnxPinpad;
            }
        }
        try {
            Criptograma = Encryption.encriptar3DES(Dato, LlaveIzq, LlaveDer);
            // The baud rate comes from the driver ini file in the ini folder. A missing file or
            // key makes loading or parseInt throw, and the handshake catch returns the type's
            // error text.
            String sArchivo = System.getProperties().getProperty("user.dir") + File.separator + "ini" + File.separator + "DriverVerifone32.ini";
            Properties properties = new Properties();
            FileInputStream fileInputStream = new FileInputStream(sArchivo);
            properties.load(fileInputStream);
            fileInputStream.close();
            iBaudios = Integer.parseInt(properties.getProperty("iBaudios"));
            iBits = Integer.parseInt(properties.getProperty("iBits"));
            // Path of the rebuilt bin file, user.dir/BINESOUT.TXT. NumPaq builds the same path, so
            // the packet count it announces matches the file SendFilePinpad sends.
            sCurDir = System.getProperties().getProperty("user.dir") + File.separator + "BINESOUT.TXT";

            //------------------------------------------------
            //---- Se enlaza ttyS al dispositivo ttyACM ------
            //------------------------------------------------
            String respuestaCrearVar = "";
            // The scan stops at whichever test matches first. If ttyS<puerto> comes first nothing
            // is linked; if one of ttyACM0 to ttyACM3 comes first, that device is linked. Failures
            // here are not caught locally and end in the handshake catch.
            Process processCrear = Runtime.getRuntime().exec("ls /dev/");
            BufferedReader inputStreamCrear = new BufferedReader(
                    new InputStreamReader(processCrear.getInputStream()));
            while ((respuestaCrearVar = inputStreamCrear.readLine()) != null) {

                if (respuestaCrearVar.equals("ttyS" + puerto)) {
                    System.out.println("Tenemos ttyS");
                    break;
                }
                if (respuestaCrearVar.equals("ttyACM0") ||
                        respuestaCrearVar.equals("ttyACM1") ||
                        respuestaCrearVar.equals("ttyACM2") ||
                        respuestaCrearVar.equals("ttyACM3")) {
                    // The matched ACM device is linked as /dev/ttyS<puerto>, and the scan stops
                    // after this one link attempt.
                    Process processCrearVar = Runtime.getRuntime().exec("ln -s /dev/" + respuestaCrearVar + " /dev/ttyS" + puerto);
                    processCrearVar.waitFor();
                    break;
                }
            }
            inputStreamCrear.close();
            processCrear.waitFor();
            //------------------------------------------------
            //------------ Leer UC-CAJA ----------------------
            //------------------------------------------------

            String sArchivoHow2Use = System.getProperties().getProperty("user.dir") + File.separator + "ini" + File.separator + "UC-CAJA.ini";
            Properties propertiesHow2Use = new Properties();
            FileInputStream fileInputStreamHow2Use = new FileInputStream(sArchivoHow2Use);
            propertiesHow2Use.load(fileInputStreamHow2Use);
            fileInputStreamHow2Use.close();
            // Same How2Use lookup and path choice as the other overload, without the log line
            // naming the mode.
            int iHow2Use = Integer.parseInt(propertiesHow2Use.getProperty("How2Use", "0"));
            //------------------------------------------------
            //---- Generar ruta de pinpad segun UC-CAJA  -----
            //------------------------------------------------
            if (iHow2Use == 1)
                _puertoLinux = "/dev/ttyS" + puerto;
            else if (iHow2Use == 0)
                _puertoLinux = "/dev/ttyUSB" + puerto;
            System.out.println("Me conecto al puerto: " + _puertoLinux);
            // connect receives the baud rate from the ini file and 8 data bits. A failed connect
            // is not handled separately here and ends in the handshake catch.
            serial.connect(_puertoLinux, iBaudios, 8, 1, 0);
            msg = serial.getMensage1();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Se envia trama de seguridad=" + tramaseguridad + LRCSeguridad, "LogTramas", "log");
            }
            serial.enviarDatos(tramaseguridad + LRCSeguridad);
            timeseg = new Date().getTime();
            // Same once-a-second polling as the other overload. A timeout here returns the type's
            // error text, not its timeout text, and no stage code is added.
            do {
                Thread.sleep(1000);
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : Trama de seguridad salgo por timeout = " + " " + timeout, "LogTramas", "log");
                    }
                    if (TipoTrx.equals("CP")) {
                        Respuesta = TipoTrx + ErrorCPPinpad;
                    } else if (TipoTrx.equals("CT")) {
                        Respuesta = TipoTrx + ErrorCTPinpad;
                    } else if (TipoTrx.equals("LT")) {
                        Respuesta = TipoTrx + ErrorLTPinpad;
                    } else if (TipoTrx.equals("PP")) {
                        Respuesta = TipoTrx + ErrorPPPinpad;
                    } else if (TipoTrx.equals("PC")) {
                        Respuesta = TipoTrx + ErrorPCPinpad;
                    } else if (TipoTrx.equals("PA")) {
                        Respuesta = TipoTrx + ErrorPAPinpad;
                    } else if (TipoTrx.equals("BB")) {
                        return TipoTrx + ErrorBBPD;
                    } else {
                        Respuesta = TipoTrx + ErrorCnxPinpad;
                    }
                    return Respuesta;

                }
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Se espera la respuesta" + Respuesta, "LogTramas", "log");
                }

                Respuesta = serial.getMensage1();
            } while (Respuesta.length() <= 0);
            // Same cryptogram extraction as the other overload: the text after the first "H" up to
            // ETX, trimmed and compared ignoring case. Every failure here returns the type's error
            // text without a stage code.
            int index = Respuesta.indexOf("H");
            int indexetx = Respuesta.indexOf(ETX);
            if (index <= 0) {
                // respuesta sin "H": se envia la trama de error EOT
                serial.enviarDatos(tramaseguridaderror + LRCSeguridadError);
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : NACK DEL PINPAD SE ENVIA TRAMA DE ERROR " + tramaseguridaderror, "LogTramas", "log");
                }
                if (TipoTrx.equals("CP")) {
                    Respuesta = TipoTrx + ErrorCPPinpad;
                } else if (TipoTrx.equals("CT")) {
                    Respuesta = TipoTrx + ErrorCTPinpad;
                } else if (TipoTrx.equals("LT")) {
                    Respuesta = TipoTrx + ErrorLTPinpad;
                } else if (TipoTrx.equals("PP")) {
                    Respuesta = TipoTrx + ErrorPPPinpad;
                } else if (TipoTrx.equals("PC")) {
                    Respuesta = TipoTrx + ErrorPCPinpad;
                } else if (TipoTrx.equals("PA")) {
                    Respuesta = TipoTrx + ErrorPAPinpad;
                } else if (TipoTrx.equals("BB")) {
                    Respuesta = TipoTrx + ErrorBBPD;
                } else {
                    Respuesta = TipoTrx + ErrorCnxPinpad;
                }
                serial.close();
                return Respuesta;
            }
            RespuestaSeg = Respuesta.substring(index + 1, indexetx).trim();
            if (!Criptograma.equalsIgnoreCase(RespuestaSeg)) {
                serial.enviarDatos(tramaseguridaderror + LRCSeguridadError);
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : ERROR DE SEGURIDAD EN EL PINPAD", "LogTramas", "log");
                }
                if (TipoTrx.equals("CP")) {
                    Respuesta = TipoTrx + ErrorCPPinpad;
                } else if (TipoTrx.equals("CT")) {
                    Respuesta = TipoTrx + ErrorCTPinpad;
                } else if (TipoTrx.equals("LT")) {
                    Respuesta = TipoTrx + ErrorLTPinpad;
                } else if (TipoTrx.equals("PP")) {
                    Respuesta = TipoTrx + ErrorPPPinpad;
                } else if (TipoTrx.equals("PC")) {
                    Respuesta = TipoTrx + ErrorPCPinpad;
                } else if (TipoTrx.equals("PA")) {
                    Respuesta = TipoTrx + ErrorPAPinpad;
                } else if (TipoTrx.equals("BB")) {
                    Respuesta = TipoTrx + ErrorBBPD;
                } else {
                    Respuesta = TipoTrx + ErrorCnxPinpad;
                }
                serial.close();
                return Respuesta;
            } else {
                // criptograma correcto: se confirma con ACK
                serial.enviarDatos(Character.toString(ACK));
                serial.close();
            }
        } catch (Exception ex) {
            // Covers a missing ini file or key, a failed /dev scan, a failed connect, an
            // interrupted sleep and a reply whose substring bounds are invalid. All of them close
            // the port and return the type's error text.
            serial.close();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Error al abrir el puerto COM" + puerto + " " + "Exception:" + ex.getMessage(), "LogTramas", "log");
            }
            if (TipoTrx.equals("CP")) {
                return TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                return TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                return TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                return TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                return TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                return TipoTrx + ErrorPAPinpad;
            } else if (TipoTrx.equals("BB")) {
                return TipoTrx + ErrorBBPD;
            } else {
                return TipoTrx + ErrorCnxPinpad;
            }
        }

        // IN: with no bin file, TramaCantPaquetes_00 sends the frame and then a zero count.
        // Otherwise three steps run in order, each returning false with its text in _Respuesta.
        // TramaIni sends the frame, TramaCantPaquetes announces the packet count, and
        // SendFilePinpad sends the packets and stores the closing reply. Both outcomes of
        // SendFilePinpad return _Respuesta.
        if (TipoTrx.equals("IN")) {
            // The bin file counts as absent when RutaBines is null, empty, or the letters "null"
            // in any case.
            if (RutaBines == null || RutaBines.equalsIgnoreCase("null") || RutaBines.equals("")) {
                return TramaCantPaquetes_00(TipoTrx, trama,
                        _puertoLinux, iBaudios, timeout, iGrabaLog, serial);
            }
            // TramaIni opens its own ConfiguracionSerial. The later steps share serial, which the
            // handshake left closed and which each step reconnects.
            if (TramaIni(TipoTrx, trama,
                    _puertoLinux, iBaudios, timeout, iGrabaLog)) {
                if (TramaCantPaquetes(TipoTrx, _puertoLinux, iBaudios, timeout, RutaBines, iGrabaLog, serial)) {
                    if (SendFilePinpad(TipoTrx, trama, _puertoLinux, iBaudios, timeout, RutaBines, sCurDir, iGrabaLog, serial)) {
                        Respuesta = _Respuesta;
                        return Respuesta;
                    }
                    return _Respuesta;
                } else {
                    return _Respuesta;
                }
            } else {
                return _Respuesta;
            }
        } else if (TipoTrx.equals("ID")) {
            if (RutaBines == null || RutaBines.equalsIgnoreCase("null") || RutaBines.equals("")) {
                return TramaCantPaquetes_00(TipoTrx, trama,
                        _puertoLinux, iBaudios, timeout, iGrabaLog, serial);
            }
            // ID: TramaInicioDia compares the pinpad's header with the local file's first line.
            // True means they match, the "00" confirmation was sent and the port is still open, so
            // RespuestaPinpad reads the final reply on it. False with _Error set means they
            // differ, and the count and packets are sent as for IN. False with _Error clear is a
            // failure whose text is already in _Respuesta.
            if (TramaInicioDia(TipoTrx, trama, _puertoLinux, iBaudios, timeout, RutaBines, iGrabaLog, serial)) {
                return _Respuesta = RespuestaPinpad(TipoTrx, _puertoLinux, iBaudios, timeout, iGrabaLog, serial);
            } else if (_Error) {
                // TramaCantPaquetes and SendFilePinpad each reconnect serial, since TramaInicioDia
                // closed it after acknowledging a differing header.
                if (TramaCantPaquetes(TipoTrx, _puertoLinux, iBaudios, timeout, RutaBines, iGrabaLog, serial)) {
                    if (SendFilePinpad(TipoTrx, trama, _puertoLinux, iBaudios, timeout, RutaBines, sCurDir, iGrabaLog, serial)) {
                        Respuesta = _Respuesta;
                        return Respuesta;
                    }
                    Respuesta = _Respuesta;
                    return Respuesta;
                } else
                    Respuesta = _Respuesta;
                return Respuesta;
            } else
                Respuesta = _Respuesta;
            return Respuesta;
        } else if (TipoTrx.equals("LT") || TipoTrx.equals("PP")) {
            // LT and PP exchange one frame with the same NACK-resend and bad-LRC rules as the
            // other overload's transaction phase.
            try {
                // Conecta y envia la trama de la transaccion
                serial.connect(_puertoLinux, iBaudios, 8, 1, 0);
                serial.enviarDatos(trama + mLRC);
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Compra se envia trama al puerto al pinpad  " + trama + mLRC, "LogTramas", "log");
                }

                Respuesta = "";
                time = new Date().getTime();
                do {
                    // Reads every 1250 ms, so timeout 30 allows about 24 reads before the type's
                    // timeout text is returned.
                    Thread.sleep(1250); // tiempo de espera entre cada lectura de la respuesta del pinpad
                    if (new Date().getTime() > time + timeout * 1000) {
                        // no se obtiene respuesta en el tiempo timeout
                        serial.close();
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : Compra salgo por timeout = " + " " + timeout, "LogTramas", "log");
                        }
                        if (TipoTrx.equals("CP")) {
                            Respuesta = TipoTrx + TimeOutCP;
                            return Respuesta;
                        } else if (TipoTrx.equals("CT")) {
                            Respuesta = TipoTrx + TimeOutCT;
                            return Respuesta;
                        } else if (TipoTrx.equals("LT")) {
                            Respuesta = TipoTrx + TimeOutLT;
                            return Respuesta;
                        } else if (TipoTrx.equals("PP")) {
                            Respuesta = TipoTrx + TimeOutPP;
                            return Respuesta;
                        } else if (TipoTrx.equals("PC")) {
                            Respuesta = TipoTrx + TimeOutPC;
                            return Respuesta;
                        } else if (TipoTrx.equals("PA")) {
                            Respuesta = TipoTrx + TimeOutPA;
                            return Respuesta;
                        } else if (TipoTrx.equals("BB")) {
                            Respuesta = TipoTrx + TimeOutBBPd;
                            return Respuesta;
                        } else {
                            Respuesta = TipoTrx + TimeOutAut;
                            return Respuesta;
                        }
                    }
                    Respuesta = serial.getMensage1();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : Compra lee respuesta=" + Respuesta, "LogTramas", "log");
                    }
                    // A NACK at position 0 triggers a resend, up to three times; the fourth breaks
                    // out with that reply. Error texts here carry no stage code.
                    I = Respuesta.indexOf(NACK);
                    if (I == 0) {
                        // al recibir NACK se reenvia la trama hasta 3 veces
                        if (C >= 3) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : Compra salgo del proceso que lee el puerto  intento No. " + C + " Respuesta=" + Respuesta, "LogTramas", "log");
                            }
                            serial.close();
                            break;
                        }
                        serial.enviarDatos(trama + mLRC);
                        C = C + 1;

                    }

                    ST = Respuesta.indexOf(STX);
                    ET = Respuesta.indexOf(ETX);
                    AC = Respuesta.indexOf(ACK);
                    if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0 && AC == 0)) {
                        if (serial.validarLRC(Respuesta.getBytes())) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : Compra se envia ACK al pinpad proceso OK", "LogTramas", "log");
                            }
                            serial.enviarDatos(Character.toString(ACK));
                            serial.close();
                            break;
                        } else {
                            if (J < 3) {
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG : Compra LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                                }
                                serial.enviarDatos(Character.toString(NACK));
                                J = J + 1;
                                if (J == 3) {
                                    // despues de 3 LRC incorrectos se deja de leer el puerto y se responde a la caja
                                    if (iGrabaLog == 1) {
                                        com.calrerel.lib.Util.mensaje("DEBUG : Compra despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                    }
                                    if (TipoTrx.equals("CP")) {
                                        Respuesta = TipoTrx + ErrorCPPinpad;
                                    } else if (TipoTrx.equals("CT")) {
                                        Respuesta = TipoTrx + ErrorCTPinpad;
                                    } else if (TipoTrx.equals("LT")) {
                                        Respuesta = TipoTrx + ErrorLTPinpad;
                                    } else if (TipoTrx.equals("PP")) {
                                        Respuesta = TipoTrx + ErrorPPPinpad;
                                    } else if (TipoTrx.equals("PC")) {
                                        Respuesta = TipoTrx + ErrorPCPinpad;
                                    } else if (TipoTrx.equals("PA")) {
                                        Respuesta = TipoTrx + ErrorPAPinpad;
                                    } else if (TipoTrx.equals("BB")) {
                                        Respuesta = TipoTrx + ErrorBBPD;
                                    } else {
                                        Respuesta = TipoTrx + ErrorCnxPinpad;
                                    }

                                    serial.close();
                                    break;
                                }
                            }
                        }
                    }
                } while (true);
                // Strips STX, ETX and the check character from an accepted frame, as the other
                // overload does; error texts have no ETX and pass unchanged.
                ST = Respuesta.indexOf(STX);
                ET = Respuesta.indexOf(ETX);
                if (ET > 0 && Respuesta.length() > ET) {
                    Respuesta = Respuesta.substring(ST + 1, ET);

                }
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : Compra se envia respuesta a la caja respuesta=" + Respuesta, "LogTramas", "log");
                }
                return Respuesta;
            } catch (Exception ex) {
                // An exception while connecting, sending or reading closes the port and returns
                // the type's error text without a stage code.
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("ERROR : Exception:  Compra:" + ex.getMessage(), "LogTramas", "log");
                }

                serial.close();

                if (TipoTrx.equals("CP")) {
                    return TipoTrx + ErrorCPPinpad;
                } else if (TipoTrx.equals("CT")) {
                    return TipoTrx + ErrorCTPinpad;
                } else if (TipoTrx.equals("LT")) {
                    return TipoTrx + ErrorLTPinpad;
                } else if (TipoTrx.equals("PP")) {
                    return TipoTrx + ErrorPPPinpad;
                } else if (TipoTrx.equals("PC")) {
                    return TipoTrx + ErrorPCPinpad;
                } else if (TipoTrx.equals("PA")) {
                    return TipoTrx + ErrorPAPinpad;
                } else if (TipoTrx.equals("BB")) {
                    return TipoTrx + ErrorBBPD;
                } else {
                    return TipoTrx + ErrorCnxPinpad;
                }
            }
        } else {

            // Types other than IN, ID, LT and PP, CP among them, end here after a successful
            // handshake. The reply is a plain text with no type prefix.
            serial.close();
            return "Formato Incorrecto";
        }
    }

    /**
     * Sends the rebuilt bin file in 400-character packets and waits for an ACK after each one
     * before sending the next. It returns true once RespuestaIni has run, whatever text that
     * leaves in _Respuesta; false leaves an error or timeout text there. It first validates
     * RutaBines again and rewrites RutaBinesOut, so the file sent reflects this validation.
     */
    public boolean SendFilePinpad(String TipoTrx, String trama, String iPuerto, int iBaudios, int timeout, String RutaBines, String RutaBinesOut, int iGrabaLog, ConfiguracionSerial serial) {
        com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad - Timeout de las transacciones " + timeout, "LogTracerCOM", "log");
        String msg = "";
        int C = 0, J = 0, offset = 0, length = 0, dif = 0;
        long timeseg = 0;
        try {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad valido el archivo de bines ruta = " + RutaBines, "LogTramas", "log");
            }
            // The empty branch is the success case. ValidaArchivoBines also replaces _ListaBines,
            // which CrearArchivoBines writes next. A malformed line throws instead of returning
            // false and is caught below with the same FormatoIncorrecto reply.
            if (ValidaArchivoBines(RutaBines, iGrabaLog)) {
            } else {
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("ERROR :SendFilePinpad Error al validar archivo de bines", "LogTramas", "log");
                }
                _Respuesta = TipoTrx + FormatoIncorrecto;
                return false;
            }
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad creamos el archivo de bines out Ruta= " + RutaBinesOut, "LogTramas", "log");
            }
            if (CrearArchivoBines(_ListaBines, RutaBinesOut, iGrabaLog)) {
            } else {
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("ERROR :SendFilePinpad Error al crear archivo de bines", "LogTramas", "log");
                }
                _Respuesta = TipoTrx + FormatoIncorrecto;
                return false;
            }
        } catch (Exception ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR :SendFilePinpad Exception al crear archivo de bines : " + ex.getMessage(), "LogTramas", "log");
            }
            _Respuesta = TipoTrx + FormatoIncorrecto;
            return false;
        }
        BufferedInputStream bufferedInput = null;
        try {
            // serial is reconnected here because the previous step closed it.
            serial.connect(iPuerto, iBaudios, 8, 1, 0);
            FileInputStream fileInput = new FileInputStream(RutaBinesOut);
            bufferedInput = new BufferedInputStream(fileInput);
            File Archivo = new File(RutaBinesOut);
            // The whole file is read into one array sized from File.length, in the windows
            // computed below.
            byte[] array = new byte[(int) Archivo.length()];
            // el archivo se envia en paquetes de hasta 400 bytes
            if (array.length <= 400) {
                length = array.length;
            } else {
                length = 400;
                dif = array.length;
            }
            // Walk for a 900-byte file. First, read 0..399, dif becomes 500 and offset 400.
            // Second, read 400..799, dif becomes 100, so offset is 800 and length 100. Third, read
            // 800..899, dif becomes 0, offset 1200 is clamped to 900 and length 0. The zero-length
            // read then returns 0, ending the loop after three packets. A file of 400 bytes or
            // fewer ends when the second read reaches end of stream.
            while (bufferedInput.read(array, offset, length) > 0) {
                // The chunk is decoded with the platform default charset. Every packet then
                // carries 400 characters, the short last chunk padded with spaces. For IN the
                // frame is STX + "IN" + 400 characters + ETX, 404 characters before the check
                // character.
                String Paquete = new String(array, offset, length);
                Paquete = padRight(Paquete, 400);
                Paquete = STX + TipoTrx + Paquete + ETX;
                char LRCPaquete = LRC(Paquete);
                // dif is updated after the packet text is built, so the offset and length changes
                // only affect the next read.
                dif = dif - length;
                if (dif > 0 || dif == 0) {
                    if (dif > 400) {
                        offset = offset + 400;
                    } else {
                        offset = offset + 400;
                        length = dif;
                        if (offset > array.length) {
                            offset = array.length;
                        }
                    }
                }
                try {

                    // This read happens before each packet, and msg is never examined, so whatever
                    // it returns is not taken as that packet's answer.
                    msg = serial.getMensage1();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad Se envia paquete " + iPuerto + " Trama=" + Paquete + LRCPaquete, "LogTramas", "log");
                    }
                    serial.enviarDatos(Paquete + LRCPaquete);
                    timeseg = new Date().getTime();
                    // Waits for a reply that starts with ACK; an empty read just keeps waiting
                    // until the timeout. Any other non-empty reply resends the same packet. C is
                    // not reset between packets, so three resends are allowed for the whole file,
                    // and the next rejection fails with the type's error text.
                    do {
                        Thread.sleep(1000);
                        _Respuesta = "";
                        if (new Date().getTime() > timeseg + timeout * 1000) {
                            // no se obtiene respuesta en el tiempo timeout
                            serial.close();
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad salgo por timeout al enviar Paquete = " + timeout, "LogTramas", "log");
                            }
                            // The timeout text depends only on whether the type is IN.
                            if (TipoTrx.equals("IN")) {
                                _Respuesta = TipoTrx + TimeOutIN;
                                return false;
                            } else {
                                _Respuesta = TipoTrx + TimeOutID;
                                return false;
                            }
                        }
                        _Respuesta = serial.getMensage1();
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad Lectura leo respuesta del pinpad respuesta= " + _Respuesta, "LogTramas", "log");
                        }
                        if (_Respuesta.length() > 0) {
                            int index = _Respuesta.indexOf(ACK);
                            if (index != 0) {
                                if (C < 3) {
                                    if (iGrabaLog == 1) {
                                        com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad intento " + C + "Se envia nuevamente paquete  " + Paquete + LRCPaquete, "LogTramas", "log");
                                    }
                                    serial.enviarDatos(Paquete + LRCPaquete);
                                    C = C + 1;
                                } else {
                                    if (iGrabaLog == 1) {
                                        com.calrerel.lib.Util.mensaje("DEBUG : SendFilePinpad salgo del proceso que lee el puerto  intento No. " + C + " Respuesta=" + _Respuesta, "LogTramas", "log");
                                    }
                                    // IN and ID are the only types the dispatcher routes here, so
                                    // the generic ErrorCnxPinpad text is the one chosen.
                                    if (TipoTrx.equals("CP")) {
                                        _Respuesta = TipoTrx + ErrorCPPinpad;
                                    } else if (TipoTrx.equals("CT")) {
                                        _Respuesta = TipoTrx + ErrorCTPinpad;
                                    } else if (TipoTrx.equals("LT")) {
                                        _Respuesta = TipoTrx + ErrorLTPinpad;
                                    } else if (TipoTrx.equals("PP")) {
                                        _Respuesta = TipoTrx + ErrorPPPinpad;
                                    } else if (TipoTrx.equals("PC")) {
                                        _Respuesta = TipoTrx + ErrorPCPinpad;
                                    } else if (TipoTrx.equals("PA")) {
                                        _Respuesta = TipoTrx + ErrorPAPinpad;
                                    } else {
                                        _Respuesta = TipoTrx + ErrorCnxPinpad;
                                    }
                                    serial.close();
                                    return false;
                                }
                            } else
                                break;

                        }
                    } while (true);
                } catch (Exception ex) {
                    // An exception while sending or waiting closes the port and fails with the
                    // type's error text; the finally block still closes the file stream.
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("ERROR :SendFilePinpad Exception: " + ex.getMessage(), "LogTramas", "log");
                    }
                    serial.close();
                    if (TipoTrx.equals("CP")) {
                        _Respuesta = TipoTrx + ErrorCPPinpad;
                        return false;
                    } else if (TipoTrx.equals("CT")) {
                        _Respuesta = TipoTrx + ErrorCTPinpad;
                        return false;
                    } else if (TipoTrx.equals("LT")) {
                        _Respuesta = TipoTrx + ErrorLTPinpad;
                        return false;
                    } else if (TipoTrx.equals("PP")) {
                        _Respuesta = TipoTrx + ErrorPPPinpad;
                        return false;
                    } else if (TipoTrx.equals("PC")) {
                        _Respuesta = TipoTrx + ErrorPCPinpad;
                        return false;
                    } else if (TipoTrx.equals("PA")) {
                        _Respuesta = TipoTrx + ErrorPAPinpad;
                        return false;
                    } else {
                        _Respuesta = TipoTrx + ErrorCnxPinpad;
                        return false;
                    }
                }
            }
            bufferedInput.close();
            // After the last ACK the port stays open for RespuestaIni, which reads the closing
            // frame, acknowledges it, closes the port and returns the unframed text.
            _Respuesta = RespuestaIni(TipoTrx, iPuerto, iBaudios, timeout, iGrabaLog, serial);
            return true;
        } catch (Exception ex) {
            // Reached when the port or RutaBinesOut cannot be opened or a read fails.
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR :SendFilePinpad abriendo archivo a transferir Exception: " + ex.getMessage(), "LogTramas", "log");
            }
            serial.close();
            if (TipoTrx.equals("CP")) {
                _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
            return false;
        } finally {
            // The file is released also when a packet fails.
            if (bufferedInput != null) {
                try {
                    bufferedInput.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Sends an already framed trama on a port it opens itself, then applies the same NACK-resend
     * and bad-LRC rules as SendPinpad. It returns false on an exception, a timeout, the NACK limit
     * or three bad LRCs, with the error text left in _Respuesta, and true with the reply.
     */
    public boolean TramaIni(String TipoTrx, String trama, String iPuerto, int iBaudios, int timeout, int iGrabaLog) {
        // The local char LRC and the static method LRC share a name. Java keeps variables and
        // methods apart, so LRC(trama) below still calls the method.
        char LRC;
        ConfiguracionSerial serial = null;
        String msg = "";
        int C = 0, J = 0;
        long timeseg = 0;
        // A new ConfiguracionSerial, separate from the dispatcher's serial, is opened and closed
        // in this method.
        serial = new ConfiguracionSerial();
        // trama arrives already framed by SendPinpad, so the check character skips its STX and
        // covers its ETX.
        LRC = LRC(trama);
        try {
            serial.connect(iPuerto, iBaudios, 8, 1, 0);
            // This read happens before sending, and msg is never examined afterwards.
            msg = serial.getMensage1();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaIni se envia trama " + iPuerto + " Trama=" + trama + LRC, "LogTramas", "log");
            }
            serial.enviarDatos(trama + LRC);
            timeseg = new Date().getTime();
            do {
                Thread.sleep(1000);
                // A timeout returns the IN or ID timeout text, chosen by type, with the port
                // closed.
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : TramaIni salgo por timeout al enviar trama = " + timeout, "LogTramas", "log");
                    }
                    if (TipoTrx.equals("IN")) {
                        _Respuesta = TipoTrx + TimeOutIN;
                        return false;
                    } else {
                        _Respuesta = TipoTrx + TimeOutID;
                        return false;
                    }
                }
                _Respuesta = serial.getMensage1();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : TramaIni se lee respuesta del pinpad " + _Respuesta, "LogTramas", "log");
                }
                // C counts resends of the same frame. The fourth NACK fails with ErrorCnxPinpad
                // whatever the type.
                int I = _Respuesta.indexOf(NACK);
                if (I == 0) {
                    if (C >= 3) // al recibir NACK se reenvia la trama hasta 3 veces
                    {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : TramaIni salgo del proceso que lee el puerto  intento No. " + C + " Respuesta=" + _Respuesta, "LogTramas", "log");
                        }
                        _Respuesta = TipoTrx + ErrorCnxPinpad;
                        serial.close();
                        return false;
                    }
                    serial.enviarDatos(trama + LRC);
                    C = C + 1;

                }
                int ST = _Respuesta.indexOf(STX);
                int ET = _Respuesta.indexOf(ETX);
                int AC = _Respuesta.indexOf(ACK);
                // Same acceptance test and bad-LRC rule as SendPinpad: STX first, or ACK first
                // followed by STX, with an ETX present. Three bad LRCs end with the type's error
                // text.
                if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0 && AC == 0)) {
                    if (serial.validarLRC(_Respuesta.getBytes())) {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : TramaIni se envia ACK al pinpad proceso OK", "LogTramas", "log");
                        }
                        serial.enviarDatos(Character.toString(ACK));
                        serial.close();
                        break;
                    } else {
                        if (J < 3) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : TramaIni LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if (J == 3) {
                                // despues de 3 LRC incorrectos se deja de leer el puerto y se responde a la caja
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG : TramaIni despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                }
                                // IN is the only type the dispatcher sends here, so the generic
                                // ErrorCnxPinpad text is the one chosen.
                                if (TipoTrx.equals("CP")) {
                                    _Respuesta = TipoTrx + ErrorCPPinpad;
                                } else if (TipoTrx.equals("CT")) {
                                    _Respuesta = TipoTrx + ErrorCTPinpad;
                                } else if (TipoTrx.equals("LT")) {
                                    _Respuesta = TipoTrx + ErrorLTPinpad;
                                } else if (TipoTrx.equals("PP")) {
                                    _Respuesta = TipoTrx + ErrorPPPinpad;
                                } else if (TipoTrx.equals("PC")) {
                                    _Respuesta = TipoTrx + ErrorPCPinpad;
                                } else if (TipoTrx.equals("PA")) {
                                    _Respuesta = TipoTrx + ErrorPAPinpad;
                                } else {
                                    _Respuesta = TipoTrx + ErrorCnxPinpad;
                                }
                                serial.close();
                                return false;
                            }
                        }
                    }
                }
            } while (true);
            // On success the framing is stripped from _Respuesta. The IN path only uses the
            // boolean, and TramaCantPaquetes clears _Respuesta next.
            int ST = _Respuesta.indexOf(STX);
            int ET = _Respuesta.indexOf(ETX);
            if (ET > 0 && _Respuesta.length() > ET) {
                _Respuesta = _Respuesta.substring(ST + 1, ET);
            }
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaIni se envia respuesta a la caja respuesta=" + _Respuesta, "LogTramas", "log");
            }
            return true;
        }
        catch (Exception ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR :TramaIni Exception: " + ex.getMessage(), "LogTramas", "log");
            }

            serial.close();

            if (TipoTrx.equals("CP")) {
                _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
            return false;
        }

    }

    /**
     * Announces how many packets SendFilePinpad will send, then waits for a reply that starts with
     * ACK. True means the ACK arrived and the port was closed; false leaves an error or timeout
     * text in _Respuesta.
     */
    public boolean TramaCantPaquetes(String TipoTrx, String iPuerto, int iBaudios, int timeout, String RutaBines, int iGrabaLog, ConfiguracionSerial serial) {
        String msg = "", trama = "";
        int NumPaquete = 0;
        char LRC;
        long timeseg = 0;
        // Cleared at entry. On success it ends holding the ACK reply, which SendFilePinpad
        // replaces on the IN and ID paths.
        _Respuesta = "";
        try {
            // NumPaq validates and rewrites BINESOUT.TXT as a side effect. A rejected bin file
            // gives 0, which is announced as "00" instead of failing here.
            NumPaquete = NumPaq(RutaBines, iGrabaLog);
            // %2s right-aligns in two places and the spaces become zeros: 3 gives "03" and 12
            // stays "12". %2s does not truncate, so 120 would give three digits. The frame is STX
            // + type + count + ETX.
            trama = STX + TipoTrx + String.format("%2s", Integer.toString(NumPaquete)).replace(' ', '0') + ETX;
            LRC = LRC(trama);
        } catch (Exception ex) {
            if (TipoTrx.equals("CP")) {
                _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
            serial.close();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes Exception Trama cantidad de paquetes Exception=" + ex.getMessage(), "LogTramas", "log");
            }
            return false;
        }
        try {
            serial.connect(iPuerto, iBaudios, 8, 1, 0);

            msg = serial.getMensage1();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes msg=" + msg, "LogTramas", "log");
            }
            // Two seconds pass between connecting and sending the count frame.
            Thread.sleep(2000);
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes se envia trama cantidad de paquetes=" + trama + LRC, "LogTramas", "log");
            }

            serial.enviarDatos(trama + LRC);

            timeseg = new Date().getTime();
            do {
                Thread.sleep(1000);
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG :  TramaCantPaquetes trama cantidad de paquetes salgo por timeout =  " + timeout, "LogTramas", "log");
                    }
                    if (TipoTrx.equals("IN")) {
                        _Respuesta = TipoTrx + TimeOutIN;
                        return false;
                    } else {
                        _Respuesta = TipoTrx + TimeOutID;
                        return false;
                    }
                }
                _Respuesta = serial.getMensage1();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes se espera la respuesta trama cant. paquetes= " + _Respuesta, "LogTramas", "log");
                }
                // Only a reply that begins with ACK ends the wait. A NACK or a framed reply keeps
                // polling until the timeout, and nothing is resent.
                int index = _Respuesta.indexOf(ACK);
                if (index == 0)
                    break;
            } while (true);
            // The port is closed after the ACK; SendFilePinpad reconnects it for the packets.
            serial.close();
            return true;
        } catch (Exception ex) {
            if (TipoTrx.equals("CP")) {
                _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
            serial.close();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes Exception Trama cantidad de paquetes Exception=" + ex.getMessage(), "LogTracerCOM", "log");
            }
            return false;
        }

    }

    /**
     * Reads the pinpad's closing frame on a port the caller left open. It acknowledges the frame
     * when validarLRC accepts it and returns the text between STX and ETX, also storing it in
     * _Respuesta. It sends no frame of its own except ACK or NACK, and a timeout returns the IN or
     * ID timeout text.
     */
    public String RespuestaIni(String TipoTrx, String iPuerto, int iBaudios, int timeout, int iGrabaLog, ConfiguracionSerial serial) {
        String msg = "";
        int C = 0, J = 0;
        long timeseg = 0;
        try {
            timeseg = new Date().getTime();
            do {
                Thread.sleep(1000);
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : RespuestaIni salgo por timeout al enviar trama = " + timeout, "LogTramas", "log");
                    }
                    if (TipoTrx.equals("IN"))
                        return _Respuesta = TipoTrx + TimeOutIN;
                    else
                        return _Respuesta = TipoTrx + TimeOutID;
                }
                _Respuesta = serial.getMensage1();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : RespuestaIni lectura leo respuesta envia por pinpad trama = " + _Respuesta, "LogTramas", "log");
                }
                int ST = _Respuesta.indexOf(STX);
                int ET = _Respuesta.indexOf(ETX);
                // The test is the same as ST >= 0 && ET > 0. ACK is not required, so bytes before
                // STX, a leading ACK for example, are let through.
                if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0)) {

                    if (serial.validarLRC(_Respuesta.getBytes())) {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : RespuestaIni se envia ACK al pinpad proceso OK", "LogTramas", "log");
                        }
                        // The frame is acknowledged and the port closed before the framing is
                        // stripped from the stored text.
                        serial.enviarDatos(Character.toString(ACK));
                        serial.close();
                        ST = _Respuesta.indexOf(STX);
                        ET = _Respuesta.indexOf(ETX);
                        if (ET > 0 && _Respuesta.length() > ET) {
                            _Respuesta = _Respuesta.substring(ST + 1, ET);
                        }
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : RespuestaIni Se envia respuesta a la caja respuesta=" + _Respuesta, "LogTramas", "log");
                        }

                        return _Respuesta;
                    } else {
                        // A bad LRC gets a NACK so the pinpad can repeat its frame. The third bad
                        // LRC returns the type's error text after closing the port.
                        if (J < 3) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : RespuestaIni LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if (J == 3) {
                                // despues de 3 LRC incorrectos se deja de leer el puerto y se responde a la caja
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG : RespuestaIni Despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                }
                                serial.close();
                                if (TipoTrx.equals("CP")) {
                                    return _Respuesta = TipoTrx + ErrorCPPinpad;
                                } else if (TipoTrx.equals("CT")) {
                                    return _Respuesta = TipoTrx + ErrorCTPinpad;
                                } else if (TipoTrx.equals("LT")) {
                                    return _Respuesta = TipoTrx + ErrorLTPinpad;
                                } else if (TipoTrx.equals("PP")) {
                                    return _Respuesta = TipoTrx + ErrorPPPinpad;
                                } else if (TipoTrx.equals("PC")) {
                                    return _Respuesta = TipoTrx + ErrorPCPinpad;
                                } else if (TipoTrx.equals("PA")) {
                                    return _Respuesta = TipoTrx + ErrorPAPinpad;
                                } else {
                                    return _Respuesta = TipoTrx + ErrorCnxPinpad;
                                }
                            }
                        }
                    }
                }
            } while (true);
        } catch (Exception ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR :RespuestaIni Exception: " + ex.getMessage(), "LogTramas", "log");
            }
            serial.close();

            if (TipoTrx.equals("CP")) {
                return _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                return _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                return _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                return _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                return _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                return _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                return _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
        }

    }

    /**
     * Sends the start-of-day frame and compares the header the pinpad returns with the first line
     * of RutaBines. There are three outcomes. On a match it sends ACK and the confirmation frame,
     * returns true with _Error false and leaves the port open. On a mismatch it sends ACK, closes
     * the port and returns false with _Error true. A timeout, the NACK limit, bad LRCs or an
     * exception return false with _Error false and the text in _Respuesta.
     */
    public boolean TramaInicioDia(String TipoTrx, String tramadia, String iPuerto, int iBaudios, int timeout, String RutaBines, int iGrabaLog, ConfiguracionSerial serial) {
        String msg = "";
        int C = 0, J = 0;
        long timeseg = 0;
        String binesfechahora = "";
        // Confirmation frame STX + type + "00" + ETX, sent only when the headers match.
        String tramaresp = STX + TipoTrx + "00" + ETX;
        char LRCDIA = LRC(tramadia);
        char LRCDIARESP = LRC(tramaresp);
        try {
            serial.connect(iPuerto, iBaudios, 8, 1, 0);
            msg = serial.getMensage1();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia se envia trama inicio dia=" + tramadia + LRCDIA, "LogTramas", "log");
            }
            serial.enviarDatos(tramadia + LRCDIA);
            timeseg = new Date().getTime();
            do {
                Thread.sleep(1000);
                // A timeout also clears _Error, so the dispatcher returns the timeout text instead
                // of starting a transfer.
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia TramaInicioDia de dia salgo por timeout =  " + timeout, "LogTramas", "log");
                    }
                    if (TipoTrx.equals("IN")) {
                        _Respuesta = TipoTrx + TimeOutIN;
                    } else {
                        _Respuesta = TipoTrx + TimeOutID;
                    }
                    _Error = false;
                    return false;

                }
                _Respuesta = serial.getMensage1();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia leo respuesta =" + _Respuesta, "LogTramas", "log");
                }
                // Same resend rule as TramaIni: tramadia is resent three times, and the fourth
                // NACK fails with _Error cleared.
                int I = _Respuesta.indexOf(NACK);
                if (I == 0) {
                    if (C >= 3) {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia Salgo del proceso que lee el puerto  intento No. " + C + " Respuesta=" + _Respuesta, "LogTramas", "log");
                        }
                        serial.close();
                        if (TipoTrx.equals("CP")) {
                            _Respuesta = TipoTrx + ErrorCPPinpad;
                        } else if (TipoTrx.equals("CT")) {
                            _Respuesta = TipoTrx + ErrorCTPinpad;
                        } else if (TipoTrx.equals("LT")) {
                            _Respuesta = TipoTrx + ErrorLTPinpad;
                        } else if (TipoTrx.equals("PP")) {
                            _Respuesta = TipoTrx + ErrorPPPinpad;
                        } else if (TipoTrx.equals("PC")) {
                            _Respuesta = TipoTrx + ErrorPCPinpad;
                        } else if (TipoTrx.equals("PA")) {
                            _Respuesta = TipoTrx + ErrorPAPinpad;
                        } else {
                            _Respuesta = TipoTrx + ErrorCnxPinpad;
                        }
                        _Error = false;
                        return false;
                    }
                    serial.enviarDatos(tramadia + LRCDIA);
                    C = C + 1;

                }
                int ST = _Respuesta.indexOf(STX);
                int ET = _Respuesta.indexOf(ETX);
                int AC = _Respuesta.indexOf(ACK);
                if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0 && AC == 0)) {
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia leo la fecha del archivo que envia el pos=" + _Respuesta.substring(ST + 3, ET), "LogTramas", "log");
                    }
                    // The header runs from three characters past STX up to ETX, skipping STX and
                    // the two-character type: for STX + "ID" + header + ETX, ST is 0 and the
                    // header starts at index 3. It is taken before the LRC check, so a frame too
                    // short for that range throws and ends in the catch.
                    binesfechahora = _Respuesta.substring(ST + 3, ET);
                    if (serial.validarLRC(_Respuesta.getBytes())) {

                        // Both headers are trimmed and compared ignoring case. LeerArchivoBines
                        // returns null when its reader is not ready and "" after an IOException;
                        // null makes trim throw, which reaches the catch with _Error cleared.
                        String binesfechahoraPos = LeerArchivoBines(RutaBines, iGrabaLog);
                        binesfechahoraPos = binesfechahoraPos.trim();
                        binesfechahora = binesfechahora.trim();
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia comparo el 1er registro archivo=" + binesfechahora + "  binesfechahoraPos =" + binesfechahoraPos, "LogTramas", "log");
                        }
                        if (binesfechahora.equalsIgnoreCase(binesfechahoraPos)) {
                            serial.enviarDatos(Character.toString(ACK));
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia los archivos son iguales envio ACK =" + ACK, "LogTramas", "log");
                            }
                            // Two seconds pass between the ACK and the confirmation frame.
                            Thread.sleep(2000);
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia los archivos son iguales envio trama de confirmacion=" + tramaresp + LRCDIARESP, "LogTramas", "log");
                            }
                            serial.enviarDatos(tramaresp + LRCDIARESP);
                            _Error = false;
                            // The port is left open on purpose: RespuestaPinpad reads the final
                            // reply through this same serial object.
                            return true;
                        } else {
                            // la fecha del archivo difiere: hay que transferir el archivo de bines
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia los archivos son diferentes se ejecuta el proceso para transferir el archivo envio " + ACK, "LogTramas", "log");
                            }
                            // ACK is still sent when the headers differ. The port is then closed,
                            // and the dispatcher reconnects it for the packet count.
                            serial.enviarDatos(Character.toString(ACK));
                            serial.close();
                            _Error = true;
                            return false;
                        }

                    } else {
                        if (J < 3) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if (J == 3) {
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                }
                                if (TipoTrx.equals("CP")) {
                                    _Respuesta = TipoTrx + ErrorCPPinpad;
                                } else if (TipoTrx.equals("CT")) {
                                    _Respuesta = TipoTrx + ErrorCTPinpad;
                                } else if (TipoTrx.equals("LT")) {
                                    _Respuesta = TipoTrx + ErrorLTPinpad;
                                } else if (TipoTrx.equals("PP")) {
                                    _Respuesta = TipoTrx + ErrorPPPinpad;
                                } else if (TipoTrx.equals("PC")) {
                                    _Respuesta = TipoTrx + ErrorPCPinpad;
                                } else if (TipoTrx.equals("PA")) {
                                    _Respuesta = TipoTrx + ErrorPAPinpad;
                                } else {
                                    _Respuesta = TipoTrx + ErrorCnxPinpad;
                                }

                                serial.close();
                                _Error = false;
                                return false;
                            }
                        }
                    }
                }
            } while (true);

        } catch (Exception ex) {
            // An exception, including the one raised by a null local header, clears _Error so the
            // ID path returns the error text.
            serial.close();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaInicioDia Exception Trama inicio de dia Exception=" + ex.getMessage(), "LogTramas", "log");
            }
            if (TipoTrx.equals("CP")) {
                _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
            _Error = false;
            return false;
        }
    }

    /**
     * Left-justifies s in a field of n characters: padRight("AB", 5) gives "AB   ", and a longer
     * text comes back whole.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in a field of n characters: padLeft("AB", 5) gives "   AB", and a longer
     * text comes back whole.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Parses RutaBines into _ListaBines. The first line is kept as the header, and each later line
     * is split into a 6-character start, a 6-character end and a 4-character acquirer; the entries
     * are then sorted and regrouped. It returns false when a line's end is below its start or on
     * an IOException. Lines shorter than 16 characters, or with non-digit ranges, throw unchecked
     * exceptions that reach the caller.
     */
    public boolean ValidaArchivoBines(String RutaBines, int iGrabaLog) {
        boolean flag = false;
        List lista = new ArrayList();
        List ListTablaBines = new ArrayList();
        File f = new File(RutaBines);
        // try-with-resources closes the reader on every path, including the early false return.
        try (BufferedReader entrada = new BufferedReader(new FileReader(f))) {
            while (entrada.ready()) {
                String linea = entrada.readLine();
                if (flag) {
                    // Characters 0 to 5 hold the start and 6 to 11 the end, 12 to 15 the acquirer;
                    // anything after 16 survives only inside the stored line.
                    String BinInicio = linea.substring(0, 6);
                    String BinFin = linea.substring(6, 12);
                    String Adquiriente = linea.substring(12, 16);

                    Bines obin;
                    // The range width as a number: start 400000 and end 400999 give 999. One
                    // negative width rejects the whole file.
                    int result = Integer.parseInt(BinFin) - Integer.parseInt(BinInicio);
                    if (result < 0) {
                        return false;
                    }
                    obin = new Bines(BinInicio, BinFin, Adquiriente, result, linea);
                    lista.add(obin);

                } else {
                    // la primera linea es la cabecera con la fecha del archivo
                    Bines obin;
                    // The header entry has empty fields and width 0 and keeps the whole line.
                    obin = new Bines("", "", "", 0, linea);
                    lista.add(obin);
                    flag = true;
                }
            }

            //Ordena la lista de menor a mayor
            Collections.sort(lista);

            // Se arma la lista con los rangos
            List listaRango = new ArrayList();
            // An empty entry is appended after sorting so the last real entry has a successor to
            // compare with. The loop bound size - 1 keeps this sentinel itself out.
            Bines obin = new Bines("", "", "", 0, "");
            lista.add(obin);
            System.out.println(lista.get(0).toString());
            // The code treats the first sorted entry as the header. Characters 5 to 18 of its text
            // become the file date in the first TablaBines entry, which CrearArchivoBines writes
            // as the first record.
            TablaBines oTablaBinesFecha = new TablaBines("", "", "", "0", lista.get(0).toString().substring(5, 19));
            ListTablaBines.add(oTablaBinesFecha);
            int j = 0;

            // j always equals i - 1, so each step compares entry i with entry i + 1 by the first
            // character of their text. Entries collect in listaRango while that character repeats.
            // When it changes, the group is sorted with OrdenaBines' ordering and appended to
            // ListTablaBines. For first characters 4, 4, 5: step 1 collects the first 4, step 2
            // adds the second 4 and flushes both, and step 3 flushes the 5.
            for (int i = 1; i < lista.size() - 1; i++) {
                String rag = lista.get(j + 1).toString().substring(0, 1);
                // Each entry's text is read as five colon-separated fields: start, end, acquirer,
                // width and original line.
                String[] arrbin = lista.get(j + 1).toString().split(":");
                String rBinInicio = arrbin[0];
                String rBinFin = arrbin[1];
                String rAdquiriente = arrbin[2];
                String rresult = arrbin[3];
                String rCadena = arrbin[4];

                if (rag.equalsIgnoreCase(lista.get(i + 1).toString().substring(0, 1))) {
                    OrdenaBines orangobin = new OrdenaBines(rBinInicio, rBinFin, rAdquiriente, rresult, rCadena);
                    listaRango.add(orangobin);

                } else {
                    OrdenaBines orangobin = new OrdenaBines(rBinInicio, rBinFin, rAdquiriente, rresult, rCadena);
                    listaRango.add(orangobin);
                    // Sorting happens per group. The final order is therefore by first character,
                    // then by OrdenaBines' ordering within each group.
                    Collections.sort(listaRango);

                    for (int k = 0; k < listaRango.size(); k++) {
                        String[] arraybin = listaRango.get(k).toString().split(":");
                        String mBinInicio = arraybin[0];
                        String mBinFin = arraybin[1];
                        String mAdquiriente = arraybin[2];
                        String mresult = arraybin[3];
                        String mCadena = arraybin[4];
                        TablaBines oTablaBines = new TablaBines(mBinInicio, mBinFin, mAdquiriente, mresult, mCadena);
                        ListTablaBines.add(oTablaBines);
                    }

                    listaRango.clear();
                }
                j = j + 1;
            }
            // _ListaBines changes only here, on success, and holds the header entry followed by
            // the regrouped ranges.
            _ListaBines = ListTablaBines;
            return true;
        } catch (IOException ex) {
            // Only IOException is caught; parsing exceptions leave the method and reach the
            // caller's catch.
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR : al validar el archivo de bines IOException= " + ex.getMessage(), "LogTramas", "log");
            }
        }
        return false;
    }

    /**
     * Writes each entry's fifth colon-separated field to RutaBinesOut, padded with spaces to 16
     * characters and ended with CR LF, replacing any earlier content. A 16-character record
     * therefore takes 18 bytes, and a longer field is written whole. It returns false on an
     * IOException.
     */
    public boolean CrearArchivoBines(List olistabines, String RutaBinesOut, int iGrabaLog) {
        File archivo = new File(RutaBinesOut);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(archivo))) {
            for (int x = 0; x < olistabines.size(); x++) {
                String[] arrayLista = olistabines.get(x).toString().split(":");
                String _Cadena = padRight(arrayLista[4], 16);
                _Cadena = _Cadena + CR + LF;
                bw.write(_Cadena);
            }
            bw.close();
            return true;
        } catch (IOException ioe) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR : al crear archivo de bines de salida IOException= " + ioe.getMessage(), "LogTramas", "log");
            }
        }
        return false;
    }

    //Obtiene el primero registro del archivo de bines
    public String LeerArchivoBines(String RutaBines, int iGrabaLog) {
        // Returns the first line, null when ready() reports nothing to read, and "" after an
        // IOException such as a missing file.
        File f = new File(RutaBines);
        try (BufferedReader entrada = new BufferedReader(new FileReader(f))) {

            if (entrada.ready()) {
                String linea = entrada.readLine();
                return linea;
            } else
                return null;
        } catch (IOException ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR : Al leer archivo de bines IOException= " + ex.getMessage(), "LogTramas", "log");
            }
        }
        return "";
    }

    /**
     * Counts the packets of the rebuilt file (BINESOUT.TXT) that SendFilePinpad sends, with the same
     * offset and length steps. For example, 900 bytes gives 3 and 400 bytes gives 1. It returns 0
     * for a bin file that is rejected, an empty file or on any exception, and a 0 is then announced
     * as "00".
     */
    public int NumPaq(String RutaBines, int iGrabaLog) {
        int J = 0, offset = 0, length = 0, dif = 0;
        try {
            // Same path as SendPinpad's sCurDir, so the count matches the file SendFilePinpad
            // sends later.
            String RutaBinesOut = System.getProperties().getProperty("user.dir") + File.separator + "BINESOUT.TXT";
            // The validation and rewrite done here are done again by SendFilePinpad just before
            // sending.
            if (!ValidaArchivoBines(RutaBines, iGrabaLog) || !CrearArchivoBines(_ListaBines, RutaBinesOut, iGrabaLog)) {
                return 0;
            }
            FileInputStream fileInput = new FileInputStream(RutaBinesOut);
            BufferedInputStream bufferedInput = new BufferedInputStream(fileInput);
            File Archivo = new File(RutaBinesOut);
            byte[] array = new byte[(int) Archivo.length()];
            if (array.length <= 400) {
                length = array.length;
            } else {
                length = 400;
                dif = array.length;
            }
            // Same window walk as SendFilePinpad, counting one packet per read instead of sending
            // it. An empty file makes the first zero-length read return 0, so the count is 0.
            while (bufferedInput.read(array, offset, length) > 0) {
                dif = dif - length;
                if (dif > 0 || dif == 0) {
                    if (dif > 400)
                        offset = offset + 400;
                    else {
                        offset = offset + 400;
                        length = dif;
                        if (offset > array.length)
                            offset = array.length;
                    }
                }
                J = J + 1;
            }
            bufferedInput.close();
            return J;
        } catch (Exception ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR :Al retornar el numero de paquetes Exception: " + ex.getMessage(), "LogTramas", "log");
            }
        }
        return 0;
    }

    /**
     * Same reading loop as RespuestaIni, used on the ID path after a matching header while the
     * port is still open. Every failure, timeout included and whatever the type, stores and
     * returns the fixed text TipoTrx + "ER ERR.CONEXION PINPAD".
     */
    public String RespuestaPinpad(String TipoTrx, String iPuerto, int iBaudios, int timeout, int iGrabaLog, ConfiguracionSerial serial) {
        String msg = "";
        int C = 0, J = 0;
        long timeseg = 0;
        try {
            timeseg = new Date().getTime();
            do {
                Thread.sleep(1000);
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG : RespuestaPinpad salgo por timeout al enviar trama = " + timeout, "LogTramas", "log");
                    }
                    return _Respuesta = TipoTrx + "ER ERR.CONEXION PINPAD";
                }
                _Respuesta = serial.getMensage1();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : RespuestaPinpad lectura respuesta = " + _Respuesta, "LogTramas", "log");
                }
                int ST = _Respuesta.indexOf(STX);
                int ET = _Respuesta.indexOf(ETX);
                // Equivalent to ST >= 0 && ET > 0, so a leading ACK before STX is accepted.
                if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0)) {

                    if (serial.validarLRC(_Respuesta.getBytes())) {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : RespuestaPinpad se envia ACK al pinpad proceso OK", "LogTramas", "log");
                        }
                        serial.enviarDatos(Character.toString(ACK));
                        serial.close();
                        ST = _Respuesta.indexOf(STX);
                        ET = _Respuesta.indexOf(ETX);
                        if (ET > 0 && _Respuesta.length() > ET) {
                            _Respuesta = _Respuesta.substring(ST + 1, ET);
                        }
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : RespuestaPinpad se envia respuesta a la caja respuesta=" + _Respuesta, "LogTramas", "log");
                        }
                        serial.close();
                        return _Respuesta;
                    } else {
                        if (J < 3) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : RespuestaPinpad LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if (J == 3) {
                                // despues de 3 LRC incorrectos se deja de leer el puerto y se responde a la caja
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG : RespuestaPinpad despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                }
                                serial.close();
                                return _Respuesta = TipoTrx + "ER ERR.CONEXION PINPAD";
                            }
                        }
                    }
                }
            } while (true);
        } catch (Exception ex) {
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("ERROR : Exception RespuestaPinpad : " + ex.getMessage(), "LogTramas", "log");
            }
            serial.close();
            return _Respuesta = TipoTrx + "ER ERR.CONEXION PINPAD";
        }
    }

    /**
     * Used for IN and ID when no bin file is given. It sends the caller's framed trama and waits
     * for a framed reply that passes validarLRC. It then sends ACK, waits a second and sends a
     * packet count of "00". The reply to that count is acknowledged and returned without framing;
     * the first reply is only acknowledged, never returned.
     */
    public String TramaCantPaquetes_00(String TipoTrx, String trama, String iPuerto, int iBaudios, int timeout, int iGrabaLog, ConfiguracionSerial serial) {
        String msg = "", tramapaq = "";
        char LRC, LRCPaq;
        int NumPaquete = 0;
        long timeseg = 0;
        _Respuesta = "";
        int ST = 0, ET = 0, AC = 0, J = 0;
        try {
            NumPaquete = 0;
            // A count of 0 formats as " 0" and becomes "00".
            tramapaq = STX + TipoTrx + String.format("%2s", Integer.toString(NumPaquete)).replace(' ', '0') + ETX;
            // trama arrives already framed by SendPinpad; tramapaq is framed here.
            LRC = LRC(trama);
            LRCPaq = LRC(tramapaq);
        } catch (Exception ex) {
            if (TipoTrx.equals("CP")) {
                _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
            serial.close();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_trama Exception Trama cantidad de paquetes Exception=" + ex.getMessage(), "LogTramas", "log");
            }
            return _Respuesta;
        }
        try {
            serial.connect(iPuerto, iBaudios, 8, 1, 0);

            msg = serial.getMensage1();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_trama se envia trama cantidad de paquetes=" + trama + LRC, "LogTramas", "log");
            }

            serial.enviarDatos(trama + LRC);

            timeseg = new Date().getTime();
            do {
                Thread.sleep(1000);
                if (new Date().getTime() > timeseg + timeout * 1000) {
                    // no se obtiene respuesta en el tiempo timeout
                    serial.close();
                    if (iGrabaLog == 1) {
                        com.calrerel.lib.Util.mensaje("DEBUG :  TramaCantPaquetes_trama trama cantidad de paquetes salgo por timeout =  " + timeout, "LogTramas", "log");
                    }
                    if (TipoTrx.equals("IN")) {
                        _Respuesta = TipoTrx + TimeOutIN;
                        return _Respuesta;
                    } else {
                        _Respuesta = TipoTrx + TimeOutID;
                        return _Respuesta;
                    }
                }
                _Respuesta = serial.getMensage1();
                if (iGrabaLog == 1) {
                    com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_trama lectura respuesta del pinpad resp.:" + _Respuesta, "LogTramas", "log");
                }
                ST = _Respuesta.indexOf(STX);
                ET = _Respuesta.indexOf(ETX);
                AC = _Respuesta.indexOf(ACK);
                // Only a framed reply moves on. A bare ACK or NACK keeps polling until the
                // timeout, and the trama is never resent.
                if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0 && AC == 0)) {
                    if (serial.validarLRC(_Respuesta.getBytes())) {
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_trama se valida LRC correcto se envia ACK =" + ACK, "LogTramas", "log");
                        }
                        serial.enviarDatos(Character.toString(ACK));
                        ST = -1;
                        ET = -1;
                        AC = -1;
                        // One second passes between the ACK and the count frame.
                        Thread.sleep(1000);
                        if (iGrabaLog == 1) {
                            com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_trama se envia trama cantidad de paquetes=" + tramapaq + LRCPaq, "LogTramas", "log");
                        }
                        serial.enviarDatos(tramapaq + LRCPaq);
                        // espera la respuesta a la trama de cantidad de paquetes "00"
                        timeseg = new Date().getTime();
                        // Second wait, with a fresh deadline, for the reply to the count frame.
                        do {
                            Thread.sleep(1000);
                            if (new Date().getTime() > timeseg + timeout * 1000) {
                                // no se obtiene respuesta en el tiempo timeout
                                serial.close();
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG :  TramaCantPaquetes_00 trama cantidad de paquetes salgo por timeout =  " + timeout, "LogTramas", "log");
                                }
                                if (TipoTrx.equals("IN")) {
                                    _Respuesta = TipoTrx + TimeOutIN;
                                    return _Respuesta;
                                } else {
                                    _Respuesta = TipoTrx + TimeOutID;
                                    return _Respuesta;
                                }
                            }
                            _Respuesta = serial.getMensage1();
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_00 lectura respuesta del pinpad resp.:" + _Respuesta, "LogTramas", "log");
                            }
                            ST = _Respuesta.indexOf(STX);
                            ET = _Respuesta.indexOf(ETX);
                            AC = _Respuesta.indexOf(ACK);
                            if ((ST == 0 && ET > 0) || (ST > 0 && ET > 0 && AC == 0)) {
                                if (serial.validarLRC(_Respuesta.getBytes())) {
                                    if (iGrabaLog == 1) {
                                        com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_00 se valida LRC correcto se envia ACK =" + ACK, "LogTramas", "log");
                                    }
                                    serial.enviarDatos(Character.toString(ACK));
                                    serial.close();
                                    ST = _Respuesta.indexOf(STX);
                                    ET = _Respuesta.indexOf(ETX);
                                    if (ET > 0 && _Respuesta.length() > ET) {
                                        _Respuesta = _Respuesta.substring(ST + 1, ET);
                                    }
                                    if (iGrabaLog == 1) {
                                        com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_99 se envia respuesta a la caja respuesta=" + _Respuesta, "LogTramas", "log");
                                    }
                                    serial.close();
                                    return _Respuesta;
                                } else {
                                    // J is shared by both waits, so bad LRCs on the first reply
                                    // leave fewer NACKs for the second.
                                    if (J < 3) {
                                        if (iGrabaLog == 1) {
                                            com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_00 LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                                        }
                                        serial.enviarDatos(Character.toString(NACK));
                                        J = J + 1;
                                        if (J == 3) {
                                            // despues de 3 LRC incorrectos se deja de leer el puerto y se responde a la caja
                                            if (iGrabaLog == 1) {
                                                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_00 despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                            }
                                            serial.close();
                                            if (TipoTrx.equals("CP")) {
                                                _Respuesta = TipoTrx + ErrorCPPinpad;
                                            } else if (TipoTrx.equals("CT")) {
                                                _Respuesta = TipoTrx + ErrorCTPinpad;
                                            } else if (TipoTrx.equals("LT")) {
                                                _Respuesta = TipoTrx + ErrorLTPinpad;
                                            } else if (TipoTrx.equals("PP")) {
                                                _Respuesta = TipoTrx + ErrorPPPinpad;
                                            } else if (TipoTrx.equals("PC")) {
                                                _Respuesta = TipoTrx + ErrorPCPinpad;
                                            } else if (TipoTrx.equals("PA")) {
                                                _Respuesta = TipoTrx + ErrorPAPinpad;
                                            } else {
                                                _Respuesta = TipoTrx + ErrorCnxPinpad;
                                            }
                                            return _Respuesta;
                                        }
                                    }
                                }
                            }
                        } while (true);
                    } else {
                        // Bad LRCs on the first reply get NACK. The third returns the type's error
                        // text before the count frame is ever sent.
                        if (J < 3) {
                            if (iGrabaLog == 1) {
                                com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_trama LRC mal calculado se envia NACK al pinpad " + J, "LogTramas", "log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if (J == 3) {
                                // despues de 3 LRC incorrectos se deja de leer el puerto y se responde a la caja
                                if (iGrabaLog == 1) {
                                    com.calrerel.lib.Util.mensaje("DEBUG : TramaCantPaquetes_trama despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto", "LogTramas", "log");
                                }
                                serial.close();
                                if (TipoTrx.equals("CP")) {
                                    _Respuesta = TipoTrx + ErrorCPPinpad;
                                } else if (TipoTrx.equals("CT")) {
                                    _Respuesta = TipoTrx + ErrorCTPinpad;
                                } else if (TipoTrx.equals("LT")) {
                                    _Respuesta = TipoTrx + ErrorLTPinpad;
                                } else if (TipoTrx.equals("PP")) {
                                    _Respuesta = TipoTrx + ErrorPPPinpad;
                                } else if (TipoTrx.equals("PC")) {
                                    _Respuesta = TipoTrx + ErrorPCPinpad;
                                } else if (TipoTrx.equals("PA")) {
                                    _Respuesta = TipoTrx + ErrorPAPinpad;
                                } else {
                                    _Respuesta = TipoTrx + ErrorCnxPinpad;
                                }
                                return _Respuesta;
                            }
                        }
                    }
                }
            } while (true);

        } catch (Exception ex) {
            // Any exception, including an interrupted sleep or a failed connect, closes the port
            // and returns the type's error text.
            if (TipoTrx.equals("CP")) {
                _Respuesta = TipoTrx + ErrorCPPinpad;
            } else if (TipoTrx.equals("CT")) {
                _Respuesta = TipoTrx + ErrorCTPinpad;
            } else if (TipoTrx.equals("LT")) {
                _Respuesta = TipoTrx + ErrorLTPinpad;
            } else if (TipoTrx.equals("PP")) {
                _Respuesta = TipoTrx + ErrorPPPinpad;
            } else if (TipoTrx.equals("PC")) {
                _Respuesta = TipoTrx + ErrorPCPinpad;
            } else if (TipoTrx.equals("PA")) {
                _Respuesta = TipoTrx + ErrorPAPinpad;
            } else {
                _Respuesta = TipoTrx + ErrorCnxPinpad;
            }
            serial.close();
            if (iGrabaLog == 1) {
                com.calrerel.lib.Util.mensaje("DEBUG : Exception Trama cantidad de paquetes Exception=" + ex.getMessage(), "LogTramas", "log");
            }
            return _Respuesta;
        }

    }
}
