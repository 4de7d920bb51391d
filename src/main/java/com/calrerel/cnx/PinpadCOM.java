/*
 * Drives a card pinpad over a serial COM port by exchanging messages framed as STX, text, ETX and
 * then one XOR check character (LRC). Each SendPinpad call first runs a challenge handshake: a
 * random value is hashed and sent, and the pinpad must send back its 3DES encryption before the
 * real request goes out on a fresh connection. For "IN" and "ID" requests the second overload also
 * handles a bins file. It validates the file and rebuilds it into BINESOUT.TXT, announces a packet
 * count, then streams the file in 400-byte packets. Helpers hand results back through the shared
 * _Respuesta, _Error and _ListaBines fields, and most of them open the port with connect
 * themselves.
 */
package com.calrerel.cnx;

import com.calrerel.lib.Util;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class PinpadCOM {
    /**
     * Frame delimiters and control bytes for the serial protocol. STX and ETX wrap every message,
     * and the LRC helper skips the leading STX when it computes the check. ACK and NACK accept or
     * reject a received frame. CR and LF end each line written by CrearArchivoBines.
     */
    public static char STX   = 0x02;
    public static char ETX   = 0x03;

    public static char ACK   = 0x06;
    public static char NACK  = 0x15;
    public static char FS    = 0x1C;
    public static char EOT   = 0x04;

    public static char CR   = 0x0D;
    public static char LF   = 0x0A;
    private  InputStream _in;

    /**
     * Answer strings handed back to the cash register, normally prefixed with the two-letter
     * transaction type. TimeOutIN and TimeOutID hold the same text, so an IN timeout and an ID
     * timeout differ only by that prefix.
     */
    final String ArchivoNoExiste="0403FILE BINES NO EXISTE";
    final String FormatoIncorrecto="0503FILE BINE INCORRECTO";
    final String ErrorCnxPinpad = "ER03ERR. CONEXION PINPAD";
    final String TimeOutIN="TO03TIMEOUT";
    final String TimeOutID="TO03TIMEOUT";

    /**
     * Returned only by the purchase branch of the second SendPinpad overload when the pinpad does
     * not answer in time.
     */
    final String TimeOutAut="TOERTOTIMEOUT";

    /**
     * Result of the last helper call: either the pinpad payload without its frame, or an error or
     * timeout text. The second SendPinpad returns this field after the IN and ID helper chains, so
     * every helper must set it before it returns.
     */
    private String _Respuesta;
    /**
     * Ordered bin entries built by ValidaArchivoBines and consumed by CrearArchivoBines. It is
     * replaced only when validation succeeds, so a failed validation leaves the previous list in
     * place.
     */
    private List _ListaBines;
    /**
     * Set by TramaInicioDia. It is true only when the pinpad's bins stamp differs from the local
     * file, which tells SendPinpad to run the full file transfer instead of reporting failure.
     */
    private  boolean _Error;
    /**
     * Shared by all instances to draw the handshake challenge number.
     */
    private static final SecureRandom _Aleatorio = new SecureRandom();

    public PinpadCOM(){

    }

    public String getMsg() {return _Respuesta; }
    public void setMsg(String _mensaje) {
        this._Respuesta = _mensaje;
    }

    public List getListaBines() {return _ListaBines; }
    public void setListaBines(List _listabines) {
        this._ListaBines = _listabines;
    }

    public boolean getError() {return _Error; }
    public void setError(boolean _Error) {
        this._Error = _Error;
    }



    /***
     * Este metodo permite generar el cifrado para la autenticación.
     */
    public String GenerateHash(String ram){
        // Lowercases the input, takes its MD5 as 32 lowercase hex characters, keeps the first 16
        // characters (the first 8 digest bytes) and uppercases them. A digest whose hex starts
        // "0a1b2c3d4e5f6071" gives "0A1B2C3D4E5F6071". The callers pass decimal digits, which
        // lowercasing leaves unchanged.
        String sResult = Md5(ram.toLowerCase());
        return sResult.substring(0,16).toUpperCase();
    }

    /***
     * Calcula el hash MD5 de una cadena y lo devuelve en hexadecimal.
     */
    public  String Md5(String ram) {
        // Each digest byte is masked to 0..255 and ORed with 0x100 so toHexString always yields
        // three digits, and substring(1,3) keeps the last two. Byte 0x0A becomes 0x10A, then
        // "10a", then "0a", so leading zeros survive and 16 bytes give exactly 32 hex characters.
        // getBytes uses the platform default charset. The method returns null only when the MD5
        // algorithm is unavailable.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(ram.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * XORs every character from index 1 to the end, so the leading STX is excluded and the
     * trailing ETX is included. For STX "EOT" ETX: 0x45^0x4F=0x0A, ^0x54=0x5E, ^0x03=0x5D. A
     * string of length 0 or 1 gives 0x00. Senders append the result right after ETX.
     */
    public static char LRC(String packet) {
        char[] splitPacket = packet.toCharArray();
        char lrc = 0x00;
        for (int x = 1; x < splitPacket.length; x++) {
            lrc ^= splitPacket[x];
        }
        return lrc;
    }

    /**
     * Handshake followed by a single request and reply, with no bins handling. It returns the text
     * between STX and ETX of the pinpad's reply. On failure it returns "ER ERR.CONEXION PINPAD",
     * prefixed with the transaction type once that type is known.
     */
    public String SendPinpad( String trama, int puerto, int timeout
            , int iGrabaLog //auxiliar para registrar en el log
            , int iGrabaMsg
    ) {
        long time=0;
        long timeseg=0;
        int I = 0;
        int ST = 0;
        int ET = 0;
        int C = 0;
        int J = 0;
        String LlaveIzq = "<LLAVE_IZQUIERDA>";
        String LlaveDer = "<LLAVE_DERECHA>";
        String Criptograma = "";
        String tramaseguridad = "";
        String tramaseguridaderror = "";
        String Respuesta = "";
        String TipoTrx = "";
        String RespuestaSeg = "";
        ConfiguracionSerial serial = new ConfiguracionSerial();
        String _puerto = "";
        String msg="";
        // nextInt(999999) yields 0..999998. Its decimal string is hashed by GenerateHash into the
        // 16-character challenge Dato, so each call sends a different challenge.
        int aleatorio = _Aleatorio.nextInt(999999);
        String Dato = GenerateHash(Integer.toString(aleatorio));

        // The request is framed before the type is extracted and before its LRC is computed. The
        // type substring and the check character both depend on STX sitting at index 0. mLRC is
        // computed once and reused for every resend.
        trama=STX+trama+ETX;

        tramaseguridad =STX+"SH"+Dato+ETX;

        // Frame sent to the pinpad whenever the handshake reply is missing its 'H' marker or fails
        // the cryptogram check.
        tramaseguridaderror =STX+"EOT"+ETX;

        char mLRC = LRC(trama);
        char LRCSeguridad = LRC(tramaseguridad);

        char LRCSeguridadError = LRC(tramaseguridaderror);
        try {
            // STX is at index 0, so substring(1,3) yields the first two characters of the caller's
            // request: "IN..." gives "IN". An empty request leaves the framed text two characters
            // long, so substring throws. That case returns here before any port is opened.
            int indextp=trama.indexOf(STX);
            TipoTrx=trama.substring(indextp+1, 3);

        }
        catch (Exception ex)
        {
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Error al obtener el tipo de transaccion "+ex.getMessage(),"LogTramas","log");
            }
            return "ER ERR.CONEXION PINPAD";
        }
        int iBaudios =0 ;
        try
        {
            // Expected handshake answer: Dato encrypted by 3DES under the two key strings. The
            // pinpad's reply must equal it, ignoring case.
            Criptograma = Encryption.encriptar3DES(Dato, LlaveIzq, LlaveDer);

            // Port settings come from an ini file in the "ini" folder of the working directory.
            // Only iBaudios is used. iBits is parsed and discarded, so a missing or non-numeric
            // iBits still throws NumberFormatException and lands in the catch below as a
            // connection error. Data bits 8, stop bits 1 and parity 0 are passed as fixed values.
            String sArchivo = System.getProperties().getProperty("user.dir") + File.separator + "ini" + File.separator + "DriverVerifone32.ini";
            Properties properties = new Properties();
            FileInputStream fileInputStream = new FileInputStream(sArchivo);

            // cargo los datos
            properties.load(fileInputStream);
            fileInputStream.close();
            iBaudios	= Integer.parseInt(properties.getProperty("iBaudios"));
            Integer.parseInt(properties.getProperty("iBits"));
            _puerto= "COM"+puerto;
            // The text read right after connecting is never compared with anything; only reads
            // made after a send are checked.
            serial.connect(_puerto, iBaudios, 8, 1, 0 );
            msg=serial.getMensage1();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Se envia trama de seguridad="+tramaseguridad+LRCSeguridad,"LogTramas","log");
            }
            // Polls once per second until any non-empty text arrives. timeout is in seconds and
            // counted from the send, so with timeout 30 the loop gives up on the first check past
            // 30000 ms.
            serial.enviarDatos(tramaseguridad+LRCSeguridad );
            timeseg= new Date().getTime();
            do  {
                Thread.sleep(1000);
                if ( (new Date()).getTime() > timeseg + (timeout*1000) ){
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : Trama de seguridad salgo por timeout =  "+timeout,"LogTramas","log");
                    }
                    Respuesta=TipoTrx+"ER ERR.CONEXION PINPAD";
                    return Respuesta;
                }
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : Se espera la respuesta"+Respuesta,"LogTramas","log");
                }

                Respuesta=serial.getMensage1();
            } while(Respuesta.length() <= 0);

            // The cryptogram is the text after the first 'H' up to the first ETX, trimmed. index
            // must be above 0, so an 'H' at index 0 or no 'H' at all fails the handshake. If the
            // reply has no ETX, indexetx is -1, substring throws, and the catch reports a
            // connection error.
            int index = Respuesta.indexOf("H");
            int indexetx=Respuesta.indexOf(ETX);
            if(index>0)
            {
                RespuestaSeg = Respuesta.substring(index+1, indexetx).trim();
            }
            else {
                serial.enviarDatos(tramaseguridaderror+LRCSeguridadError );
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : NACK DEL PINPAD SE ENVIA TRAMA DE ERROR "+tramaseguridaderror,"LogTramas","log");
                }
                Respuesta=TipoTrx+"ER ERR.CONEXION PINPAD";
                serial.close();
                return Respuesta;
            }
            // A wrong cryptogram gets the EOT error frame and ends the call before the real
            // request is ever sent.
            if(!Criptograma.equalsIgnoreCase(RespuestaSeg)) {
                serial.enviarDatos(tramaseguridaderror+LRCSeguridadError );
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : ERROR DE SEGURIDAD EN EL PINPID","LogTramas","log");
                }
                Respuesta=TipoTrx+"ER ERR.CONEXION PINPAD";
                serial.close();
                return Respuesta;
            }
            // On success the port is ACKed and closed. The request is then sent on a new
            // connection reusing _puerto and iBaudios, which are set above.
            serial.enviarDatos(Character.toString(ACK));
            serial.close();
        }
        catch (Exception ex) {
            serial.close();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Error al abrir el puerto COM"+puerto+" "+"Exception:"+ex.getMessage(),"LogTramas","log");
            }
            return "ER ERR.CONEXION PINPAD";
        }
        try {
            // A reply starting with NACK makes the request be resent, and C counts the resends.
            // After three resends, a fourth NACK ends the loop with that text as the reply. A
            // frame with STX at 0 and a later ETX goes to validarLRC: a good check gets ACK, a bad
            // one gets NACK. After the third bad check the error text replaces the reply.
            serial.connect(_puerto, iBaudios, 8, 1, 0 );
            serial.enviarDatos(trama+mLRC );
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Se envia trama al puerto al pinpad  "+trama+mLRC,"LogTramas","log");
            }
            Respuesta="";
            time= new Date().getTime();

            do {
                //espero la respuesta del pinpad
                Thread.sleep(1000);
                if ( (new Date()).getTime() > time + (timeout*1000) ){
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : Salgo por timeout =  "+timeout,"LogTramas","log");
                    }
                    Respuesta=TipoTrx+"ER ERR.CONEXION PINPAD";
                    return Respuesta;
                }

                Respuesta=serial.getMensage1();
                I = Respuesta.indexOf(NACK);
                if (I == 0){
                    if (C >= 3){
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : Salgo del proceso que lee el puerto  intento No. " + C+ " Respuesta="+Respuesta,"LogTramas","log");
                        }
                        serial.close();
                        break;
                    }
                    serial.enviarDatos(trama+mLRC);
                    C = C +1;
                }
                ST = Respuesta.indexOf(STX);
                ET = Respuesta.indexOf(ETX);
                if( (ST == 0 && ET > 0) ){
                    if (serial.validarLRC(Respuesta.getBytes())){
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : Se envia ACK al pinpad proceso OK","LogTramas","log");
                        }
                        serial.enviarDatos(Character.toString(ACK));
                        serial.close();
                        break;
                    }
                    else{
                        if(J < 3){
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if(J == 3){
                                if(iGrabaLog==1){
                                    Util.mensaje("DEBUG : Despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto","LogTramas","log");
                                }
                                Respuesta=TipoTrx+"ER ERR.CONEXION PINPAD";
                                serial.close();
                                break;
                            }
                        }
                    }
                }
            } while (true);
            // The frame is stripped only when ETX is found and at least one character, the LRC,
            // follows it. STX "INOK" ETX lrc becomes "INOK". When the loop ended with the error
            // text, ET is -1 and that text is returned unchanged.
            ST = Respuesta.indexOf(STX);
            ET = Respuesta.indexOf(ETX);

            if (ET > 0 && Respuesta.length() > ET){
                Respuesta = Respuesta.substring(ST+1, ET);
            }
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Se envia respuesta a la caja respuesta="+Respuesta,"LogTramas","log");
            }
        }
        catch (Exception ex) {
            if(iGrabaLog==1){
                Util.mensaje("ERROR : Exception: "+ex.getMessage(),"LogTramas","log");
            }
            serial.close();
            Respuesta=TipoTrx+"ER ERR.CONEXION PINPAD";
        }
        return Respuesta;
    }

    /**
     * Handshake as in the first overload, then a branch on the transaction type. "IN" and "ID" run
     * the bins-file chains when RutaBines names a file; every other type is sent as a single
     * purchase-style request. RutaBines is treated as absent when it is null, empty or the text
     * "null" in any case.
     */
    public String SendPinpad( String trama, int puerto, int timeout
            , String RutaBines // ruta del archivo de bines
            , int iGrabaLog //auxiliar para registrar en el log
    ) {
        long time=0;
        long timeseg=0;
        int I = 0;
        int ST = 0;
        int ET = 0;
        int C = 0;
        int J = 0;
        String LlaveIzq = "<LLAVE_IZQUIERDA>";
        String LlaveDer = "<LLAVE_DERECHA>";
        String Criptograma = "";
        String tramaseguridad = "";
        String tramaseguridaderror = "";
        String Respuesta = "";
        String TipoTrx = "";
        String RespuestaSeg = "";
        ConfiguracionSerial serial = new ConfiguracionSerial();
        String _puerto = "";

        // Challenge, framing and check characters are built exactly as in the first overload, with
        // the error frame again made of the text EOT between STX and ETX.
        int aleatorio = _Aleatorio.nextInt(999999);
        String Dato = GenerateHash(Integer.toString(aleatorio));

        trama=STX+trama+ETX;

        tramaseguridad =STX+"SH"+Dato+ETX;

        tramaseguridaderror =STX+"EOT"+ETX;

        char mLRC = LRC(trama);
        char LRCSeguridad = LRC(tramaseguridad);

        char LRCSeguridadError = LRC(tramaseguridaderror);
        try
        {
            int indextp=trama.indexOf(STX);
            TipoTrx=trama.substring(indextp+1, 3);

        }
        catch (Exception ex)
        {
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Error al obtener el tipo de transaccion "+ex.getMessage(),"LogTracerCOM","log");
            }
            // TipoTrx is still empty when its extraction fails, so this returns the bare
            // connection error text.
            return TipoTrx+ErrorCnxPinpad;
        }
        int iBaudios =0 ;
        String sCurDir="";
        try
        {
            Criptograma = Encryption.encriptar3DES(Dato, LlaveIzq, LlaveDer);

            String sArchivo = System.getProperties().getProperty("user.dir") + File.separator + "ini" + File.separator + "DriverVerifone32.ini";

            Properties properties = new Properties();
            FileInputStream fileInputStream = new FileInputStream(sArchivo);

            // cargo los datos
            properties.load(fileInputStream);
            fileInputStream.close();
            iBaudios	= Integer.parseInt(properties.getProperty("iBaudios"));
            Integer.parseInt(properties.getProperty("iBits"));
            // Fixed path of the rebuilt bins file in the working directory. NumPaq writes and
            // counts the same path on its own, so the announced packet count matches what
            // SendFilePinpad streams from here.
            sCurDir=System.getProperties().getProperty("user.dir")+File.separator+"BINESOUT.TXT";
            _puerto= "COM"+puerto;

            serial.connect(_puerto, iBaudios, 8, 1, 0 );
            // The value read right after connecting is discarded.
            serial.getMensage1();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Se envia trama de seguridad="+tramaseguridad+LRCSeguridad,"LogTramas","log");
            }
            serial.enviarDatos(tramaseguridad+LRCSeguridad );
            timeseg= new Date().getTime();
            do
            {
                Thread.sleep(1000);
                if ( (new Date()).getTime() > timeseg + (timeout*1000) )
                {
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : Trama de seguridad salgo por timeout =  "+timeout,"LogTramas","log");
                    }
                    Respuesta=TipoTrx+ErrorCnxPinpad;
                    return Respuesta;
                }
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : Se espera la respuesta"+Respuesta,"LogTramas","log");
                }

                Respuesta=serial.getMensage1();
            } while(Respuesta.length() <= 0);

            // Handshake reply check, identical to the first overload: text after the first 'H' at
            // index above 0, up to ETX, must equal the cryptogram ignoring case.
            int index = Respuesta.indexOf("H");
            int indexetx=Respuesta.indexOf(ETX);
            if(index>0)
            {
                RespuestaSeg = Respuesta.substring(index+1, indexetx).trim();
            }
            else
            {
                serial.enviarDatos(tramaseguridaderror+LRCSeguridadError );
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : NACK DEL PINPAD SE ENVIA TRAMA DE ERROR "+tramaseguridaderror,"LogTramas","log");
                }
                Respuesta=TipoTrx+ErrorCnxPinpad;
                serial.close();
                return Respuesta;
            }
            if(!Criptograma.equalsIgnoreCase(RespuestaSeg))
            { serial.enviarDatos(tramaseguridaderror+LRCSeguridadError );
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : ERROR DE SEGURIDAD EN EL PINPID","LogTramas","log");
                }
                Respuesta=TipoTrx+ErrorCnxPinpad;
                serial.close();
                return Respuesta;
            }
            serial.enviarDatos(Character.toString(ACK));
            serial.close();
        }
        catch (Exception ex)
        { serial.close();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Error al abrir el puerto COM"+puerto+" "+"Exception:"+ex.getMessage(),"LogTramas","log");
            }
            // Unlike the other failure paths, a handshake exception here returns the error text
            // without the type prefix.
            return ErrorCnxPinpad;
        }
        // IN with a bins file runs TramaIni (send the request and read its reply), then
        // TramaCantPaquetes (announce the packet count), then SendFilePinpad (stream the packets
        // and read the final reply). Each step stops the chain on failure and leaves its error or
        // timeout text in _Respuesta. That is why every branch returns the field. Without a bins
        // file, TramaCantPaquetes_00 sends the request and announces zero packets.
        if(TipoTrx.equals("IN"))
        { if(RutaBines!=null && !RutaBines.equalsIgnoreCase("null") && !RutaBines.equals(""))
        {
            if (TramaIni(TipoTrx, trama,_puerto,iBaudios,timeout,iGrabaLog))
            {
                if (TramaCantPaquetes(TipoTrx, _puerto,iBaudios,timeout,RutaBines,iGrabaLog,serial))
                {
                    if(SendFilePinpad(TipoTrx,trama, _puerto,iBaudios,timeout,RutaBines,sCurDir,iGrabaLog,serial))
                    {
                        return _Respuesta;
                    }
                    return _Respuesta;
                }
                return _Respuesta;
            }
            return _Respuesta;
        }
        else
        { return TramaCantPaquetes_00(TipoTrx,trama, _puerto,iBaudios,timeout,iGrabaLog,serial);
        }
        }
        else if(TipoTrx.equals("ID"))
        { if(RutaBines!=null && !RutaBines.equalsIgnoreCase("null") && !RutaBines.equals(""))
        {
            // TramaInicioDia compares the pinpad's bins stamp with the first line of the local
            // file. On a match it has already sent the "00" confirmation and left the port open,
            // so RespuestaPinpad reads the final reply on that same connection. On a mismatch it
            // sets _Error, and the file is transferred as for IN. False with _Error clear means
            // its failure text is already in _Respuesta.
            if (TramaInicioDia(TipoTrx, trama,_puerto,iBaudios,timeout,RutaBines,iGrabaLog,serial))
            {
                return _Respuesta=RespuestaPinpad(TipoTrx, _puerto,iBaudios,timeout,iGrabaLog,serial);
            }
            else
            {
                if(_Error)
                {
                    if (TramaCantPaquetes(TipoTrx, _puerto,iBaudios,timeout,RutaBines,iGrabaLog,serial))
                    {
                        if(SendFilePinpad(TipoTrx,trama, _puerto,iBaudios,timeout,RutaBines,sCurDir,iGrabaLog,serial))
                        {
                            return _Respuesta;
                        }
                        return _Respuesta;
                    }
                    return _Respuesta;
                }
                return _Respuesta;
            }
        }
        else
        { return TramaCantPaquetes_00(TipoTrx,trama, _puerto,iBaudios,timeout,iGrabaLog,serial);
        }
        }
        else
        {
            // Purchase-style path: one request and one reply, polled every 1250 ms. A timeout here
            // returns TimeOutAut rather than the connection error.
            try {
                serial.connect(_puerto, iBaudios, 8, 1, 0 );
                serial.enviarDatos(trama+mLRC );
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : Compra se envia trama al puerto al pinpad  "+trama+mLRC,"LogTramas","log");
                }
                Respuesta="";
                time= new Date().getTime();

                do {//espero la respuesta del pinpad
                    Thread.sleep(1250);
                    if ( (new Date()).getTime() > time + (timeout*1000) )
                    {
                        serial.close();
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : Compra salgo por timeout =  "+timeout,"LogTramas","log");
                        }
                        Respuesta=TipoTrx+TimeOutAut;
                        return Respuesta;
                    }

                    Respuesta=serial.getMensage1();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : Compra lee respuesta="+Respuesta,"LogTramas","log");
                    }
                    // A reply starting with NACK triggers a resend. C counts resends, and a fourth
                    // NACK breaks the loop with that text as the reply.
                    I = Respuesta.indexOf(NACK);
                    if (I == 0)
                    {  if (C >= 3)
                        {
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : Compra salgo del proceso que lee el puerto  intento No. " + C+ " Respuesta="+Respuesta ,"LogTramas","log");
                            }
                            serial.close();
                            break;}
                        serial.enviarDatos(trama+mLRC);
                        C = C + 1;
                    }
                    ST = Respuesta.indexOf(STX);
                    ET = Respuesta.indexOf(ETX);
                    int AC=Respuesta.indexOf(ACK);
                    // && binds tighter than ||, so a frame is accepted when STX is at 0, or when
                    // STX comes later but an ACK sits at index 0 before it. An example of the
                    // second case is ACK STX ... ETX lrc, where the pinpad acknowledges and
                    // answers in one read.
                    if(  (ST == 0 && ET > 0) || ST > 0 && ET > 0 && AC==0 )
                    {
                        if (serial.validarLRC(Respuesta.getBytes()))
                        { if(iGrabaLog==1){
                            Util.mensaje("DEBUG : Compra se envia ACK al pinpad proceso OK","LogTramas","log");
                        }
                            serial.enviarDatos(Character.toString(ACK));
                            serial.close();
                            break;
                        }
                        else
                        { if(J < 3)
                        {
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : Compra LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                            }
                            serial.enviarDatos(Character.toString(NACK));
                            J = J + 1;
                            if(J == 3)
                            {
                                if(iGrabaLog==1){
                                    Util.mensaje("DEBUG : Compra despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto","LogTramas","log");
                                }
                                Respuesta=TipoTrx+ErrorCnxPinpad;
                                serial.close();
                                break;
                            }
                        }
                        }
                    }
                } while (true);
                // With a leading ACK, ST is 1. For ACK STX "CP00" ETX lrc, ST=1 and ET=6, so
                // substring(2,6) gives "CP00". The length of 8 is greater than 6, so the check
                // character is present.
                ST = Respuesta.indexOf(STX);
                ET = Respuesta.indexOf(ETX);

                if (ET > 0 && Respuesta.length() > ET){
                    Respuesta = Respuesta.substring(ST+1, ET);
                }
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : Compra se envia respuesta a la caja respuesta="+Respuesta,"LogTramas","log");
                }
                return Respuesta;
            }
            catch (Exception ex)
            {  if(iGrabaLog==1){
                Util.mensaje("ERROR : Exception:  Compra:"+ex.getMessage(),"LogTramas","log");
            }
                serial.close();
                return TipoTrx+ErrorCnxPinpad;
            }
        }

    }

    /**
     * Streams the rebuilt bins file to the pinpad in acknowledged packets, then reads the pinpad's
     * closing reply through RespuestaIni. It returns false with an error, timeout or format text
     * in _Respuesta when any step fails. It returns true once every packet is ACKed, and the
     * closing reply, which may itself be a timeout or error text, is then in _Respuesta.
     */
    public boolean SendFilePinpad(String TipoTrx, String trama
            , String iPuerto
            , int iBaudios
            , int timeout
            , String RutaBines
            , String RutaBinesOut
            , int iGrabaLog
            , ConfiguracionSerial serial
    )
    {
        String msg="";
        int C = 0;
        int offset = 0;
        int length = 0;
        int dif = 0;
        long timeseg=0;
        char LRC;

        try
        {
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : SendFilePinpad valido el archivo de bines ruta = "+RutaBines,"LogTramas","log");
            }
            // The input file is validated again and the output rewritten, even though NumPaq did
            // the same for the count. This fills _ListaBines for CrearArchivoBines.
            // ValidaArchivoBines catches only IOException, so a short or non-numeric line throws
            // and is reported by the catch below as FormatoIncorrecto.
            if(!ValidaArchivoBines(RutaBines,iGrabaLog))
            {
                if(iGrabaLog==1){
                    Util.mensaje("ERROR :SendFilePinpad Error al validar archivo de bines" ,"LogTramas","log");
                }
                _Respuesta=TipoTrx+FormatoIncorrecto;
                return false;
            }
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : SendFilePinpad creamos el archivo de bines out Ruta= "+RutaBinesOut,"LogTramas","log");
            }
            if(!CrearArchivoBines(_ListaBines,RutaBinesOut, iGrabaLog))
            {
                if(iGrabaLog==1){
                    Util.mensaje("ERROR :SendFilePinpad Error al crear archivo de bines" ,"LogTramas","log");
                }
                _Respuesta=TipoTrx+FormatoIncorrecto;
                return false;
            }
        } catch (Exception ex) {
            if(iGrabaLog==1){
                Util.mensaje("ERROR :SendFilePinpad Exception al crear archivo de bines : " +ex.getMessage(),"LogTramas","log");
            }
            _Respuesta=TipoTrx+FormatoIncorrecto;
            return false;
        }
        BufferedInputStream bufferedInput = null;
        try
        {
            // The byte array is sized to the whole output file and filled in place by successive
            // reads. For a file of 400 bytes or fewer, length is the whole file and dif stays 0.
            // After the first read dif goes negative, offset stays 0, and the next read returns -1
            // at end of file.
            serial.connect(iPuerto, iBaudios, 8, 1, 0 );
            FileInputStream fileInput = new FileInputStream(RutaBinesOut);
            bufferedInput = new BufferedInputStream(fileInput);

            File Archivo = new File(RutaBinesOut);
            byte[] array = new byte[(int) Archivo.length()];
            if (array.length <= 400){
                length = array.length;
            }
            else
            {
                length = 400;
                dif = array.length;
            }

            // Slicing for 1000 bytes: the first packet is bytes 0-399 and dif becomes 600, so
            // offset goes to 400. The second packet is 400-799; dif becomes 200, so offset goes to
            // 800 and length to 200. The third packet is 800-999; dif becomes 0, offset is capped
            // at 1000 and length is 0, so the next read returns 0 and the loop ends after 3
            // packets.
            while (bufferedInput.read(array, offset, length) > 0)
            {   //Si el buffer no pudo leer mas nada sale
                String Paquete = new String(array, offset, length);
                // Each packet is STX, the two-letter type, the slice padded with spaces to 400
                // characters, and ETX, which is 404 characters before its LRC. A short last slice
                // is therefore still sent at full width.
                Paquete =STX+TipoTrx+Pinpad.padRight(Paquete, 400)+ETX;

                LRC = LRC(Paquete);
                // offset and length move to the next slice before this packet is sent. Paquete was
                // already built from the current slice, so the update does not affect it.
                dif = dif-length;
                if (dif > 0 || dif == 0){
                    if (dif > 400){
                        offset = offset + 400;
                    }
                    else{
                        offset = offset + 400;
                        length = dif;
                        if (offset > array.length){
                            offset = array.length;}
                    }
                }
                try
                {
                    msg=serial.getMensage1();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : SendFilePinpad Se envia paquete "+iPuerto+" Trama="+Paquete+LRC,"LogTramas","log");
                    }
                    serial.enviarDatos(Paquete+LRC );
                    timeseg= new Date().getTime();
                    // Only an ACK at index 0 moves on to the next packet. Any other non-empty
                    // reply resends the same packet, and empty reads are ignored until the
                    // timeout. C is never reset between packets, so the fourth non-ACK reply
                    // across the whole transfer aborts it. The timeout is measured from the first
                    // send of each packet, not from a resend.
                    do {
                        Thread.sleep(1000);
                        _Respuesta="";
                        if ((new Date()).getTime() > timeseg + (timeout*1000)) {
                            serial.close();
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : SendFilePinpad salgo por timeout al enviar Paquete = "+timeout,"LogTramas","log");
                            }
                            if(TipoTrx.equals("IN")){
                                _Respuesta=TipoTrx+TimeOutIN;
                                return false;
                            }
                            else {
                                _Respuesta = TipoTrx + TimeOutID;
                                return false;
                            }
                        }

                        _Respuesta =  serial.getMensage1();
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : SendFilePinpad Lectura leo respuesta del pinpad respuesta= "+_Respuesta,"LogTramas","log");
                        }
                        if (_Respuesta.length() > 0){
                            int index = _Respuesta.indexOf(ACK);
                            if(index==0){
                                break;
                            }
                            else{

                                if(C < 3){
                                    if(iGrabaLog==1){
                                        Util.mensaje("DEBUG : SendFilePinpad intento "+C+ "Se envia nuevamente paquete  "+Paquete+LRC ,"LogTramas","log");
                                    }
                                    serial.enviarDatos(Paquete+LRC );
                                    C = C+1;
                                }
                                else{
                                    if(iGrabaLog==1){
                                        Util.mensaje("DEBUG : SendFilePinpad salgo del proceso que lee el puerto  intento No. " + C+ " Respuesta="+_Respuesta,"LogTramas","log");
                                    }
                                    _Respuesta=TipoTrx+ErrorCnxPinpad;
                                    serial.close();
                                    return false;
                                }
                            }
                        }

                    } while (true);
                }
                catch (Exception ex) {
                    if(iGrabaLog==1){
                        Util.mensaje("ERROR :SendFilePinpad Exception: "+ex.getMessage(),"LogTramas","log");
                    }
                    serial.close();
                    _Respuesta=TipoTrx+ErrorCnxPinpad;
                    return false;
                }
            }
            // The serial object is still connected after the last ACK, so RespuestaIni reads the
            // closing frame on the same connection. The finally block below closes the file stream
            // on every exit path, including early returns from inside the packet loop.
            bufferedInput.close();
            _Respuesta=RespuestaIni(TipoTrx,iPuerto,iBaudios,timeout,iGrabaLog,serial);
            return true;
        }
        catch (Exception ex)
        {
            if(iGrabaLog==1){
                Util.mensaje("ERROR :SendFilePinpad abriendo archivo a transferir Exception: "+ex.getMessage(),"LogTramas","log");
            }
            serial.close();
            _Respuesta = TipoTrx+ErrorCnxPinpad;
            return false;
        }
        finally
        {   // el archivo se libera tambien cuando falla un paquete
            if (bufferedInput != null)
            {
                try { bufferedInput.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Sends the already framed request on its own serial connection and reads the pinpad's reply.
     * It returns true with the payload in _Respuesta. NACK replies trigger up to three resends and
     * bad check characters get up to three NACKs, and exhausting either gives false with the error
     * text. A timeout gives false with the timeout text.
     */
    public boolean TramaIni(String TipoTrx
            , String trama
            , String iPuerto
            , int iBaudios
            , int timeout
            , int iGrabaLog
    )
    {
        ConfiguracionSerial serial = new ConfiguracionSerial();
        String msg="";
        int C = 0;
        int J = 0;
        long timeseg=0;
        // The caller passes an STX-framed request, so this check character matches the one
        // SendPinpad would compute for it.
        char LRC = LRC(trama);

        try
        {
            serial.connect(iPuerto, iBaudios, 8, 1, 0 );
            msg=serial.getMensage1();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaIni se envia trama "+iPuerto+" Trama="+trama+LRC,"LogTramas","log");
            }
            serial.enviarDatos(trama+LRC );
            timeseg= new Date().getTime();
            do
            {
                Thread.sleep(1000);
                if ((new Date()).getTime() > timeseg + (timeout*1000))
                {
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : TramaIni salgo por timeout al enviar trama = "+timeout,"LogTramas","log");
                    }
                    if(TipoTrx.equals("IN")){
                        _Respuesta=TipoTrx+TimeOutIN;
                        return false;
                    }
                    else {
                        _Respuesta = TipoTrx + TimeOutID;
                        return false;
                    }
                }

                _Respuesta =  serial.getMensage1();
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : TramaIni se lee respuesta del pinpad "+_Respuesta,"LogTramas","log");
                }
                // C counts resends of the request. The fourth NACK, seen when C is already 3,
                // abandons the exchange.
                int I = _Respuesta.indexOf(NACK);
                if (I == 0)
                {
                    if (C>= 3)
                    {
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaIni salgo del proceso que lee el puerto  intento No. " + C+ " Respuesta="+_Respuesta,"LogTramas","log");
                        }
                        _Respuesta=TipoTrx+ErrorCnxPinpad;
                        serial.close();
                        return false;
                    }
                    else
                    {
                        serial.enviarDatos(trama+LRC );
                        C = C+1;
                    }
                }
                int ST = _Respuesta.indexOf(STX);
                int ET = _Respuesta.indexOf(ETX);
                int AC=_Respuesta.indexOf(ACK);
                // A frame is accepted when STX starts the reply, or when an ACK at index 0
                // precedes a later STX, with an ETX after position 0 in both cases.
                if((ST == 0 && ET > 0) || ST > 0 && ET > 0 && AC==0)
                {
                    if (serial.validarLRC(_Respuesta.getBytes()))
                    {
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaIni se envia ACK al pinpad proceso OK","LogTramas","log");
                        }
                        serial.enviarDatos(Character.toString(Pinpad.ACK) );
                        serial.close();
                        break;
                    }
                    else
                    { if(J < 3)
                    { if(iGrabaLog==1){
                        Util.mensaje("DEBUG : TramaIni LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                    }
                        serial.enviarDatos(Character.toString(NACK));
                        J = J + 1;
                        if(J == 3)
                        { if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaIni despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto" ,"LogTramas","log");
                        }
                            _Respuesta=TipoTrx+ErrorCnxPinpad;
                            serial.close();
                            return false;
                        }
                    }
                    }
                }
            } while(1>0 );
            // STX and ETX are stripped only when a character follows ETX; otherwise the reply is
            // kept as read.
            int ST = _Respuesta.indexOf(STX);
            int ET = _Respuesta.indexOf(ETX);

            if (ET > 0 && _Respuesta.length() > ET){
                _Respuesta = _Respuesta.substring(ST+1, ET);
            }
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaIni se envia respuesta a la caja respuesta="+_Respuesta ,"LogTramas","log");
            }
            return true;
        }
        catch (Exception ex)
        {
            if(iGrabaLog==1){
                Util.mensaje("ERROR :TramaIni Exception: "+ex.getMessage(),"LogTramas","log");
            }
            serial.close();
            _Respuesta = TipoTrx+ErrorCnxPinpad;
            return false;}
    }

    /**
     * Announces how many 400-byte packets will follow. It sends STX, the type, a two-digit count
     * and ETX, then waits for the pinpad's ACK. It returns true only when that ACK arrives; on
     * failure it returns false with the error or timeout text in _Respuesta.
     */
    public  boolean TramaCantPaquetes(String TipoTrx
            , String iPuerto
            , int iBaudios, int timeout
            , String RutaBines
            , int iGrabaLog
            , ConfiguracionSerial serial
    )
    {
        String msg="";
        String trama = "";
        int NumPaquete = 0;
        long timeseg=0;
        char LRC;
        _Respuesta="";
        try
        {
            // NumPaq rebuilds BINESOUT.TXT and counts its packets, returning 0 when the bins file
            // fails validation. "%2s" right-aligns the count and the spaces become zeros: 3 gives
            // " 3" and then "03", 12 stays "12", and 0 gives "00". Counts of 100 or more produce
            // three digits.
            NumPaquete = NumPaq(RutaBines,iGrabaLog);
            trama =STX+TipoTrx+String.format("%2s", Integer.toString(NumPaquete)).replace(' ', '0')+ETX;
            LRC = LRC(trama);
        }
        catch (Exception ex)
        { _Respuesta=TipoTrx+ErrorCnxPinpad;
            serial.close();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaCantPaquetes Exception Trama cantidad de paquetes Exception="+ex.getMessage(),"LogTramas","log");
            }
            return  false;
        }
        try
        {
            serial.connect(iPuerto, iBaudios, 8, 1, 0 );
            msg=serial.getMensage1();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaCantPaquetes msg="+msg,"LogTramas","log");
            }
            // Waits two seconds after connecting and before sending the count frame.
            Thread.sleep(2000);
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaCantPaquetes se envia trama cantidad de paquetes="+trama+LRC,"LogTramas","log");
            }
            serial.enviarDatos(trama+LRC );
            timeseg= new Date().getTime();
            // Only an ACK at index 0 ends this wait. NACKs or any other text are ignored until the
            // timeout, so the count is never resent. The port is closed on ACK, and SendFilePinpad
            // reconnects it.
            do {
                Thread.sleep(1000);
                if ((new Date()).getTime() > timeseg + (timeout*1000)){
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG :  TramaCantPaquetes trama cantidad de paquetes salgo por timeout =  "+timeout,"LogTramas","log");
                    }
                    if(TipoTrx.equals("IN")){
                        _Respuesta=TipoTrx+TimeOutIN;
                        return false;
                    }
                    else {
                        _Respuesta = TipoTrx + TimeOutID;
                        return false;
                    }
                }
                _Respuesta =  serial.getMensage1();
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : TramaCantPaquetes se espera la respuesta trama cant. paquetes= "+_Respuesta,"LogTramas","log");
                }
                int index = _Respuesta.indexOf(ACK);
                if(index==0){
                    serial.close();
                    break;
                }
            } while (true);
            return true;
        }
        catch (Exception ex) {
            _Respuesta=TipoTrx+ErrorCnxPinpad;
            serial.close();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaCantPaquetes Exception Trama cantidad de paquetes Exception="+ex.getMessage(),"LogTracerCOM","log");
            }
            return  false;
        }
    }

    /**
     * Reads the pinpad's closing frame after the last packet on the connection SendFilePinpad left
     * open. The check (ST==0&&ET>0)||(ST>0&&ET>0) amounts to STX found anywhere and ETX after
     * position 0. A good check character gets ACK and the frame is stripped into _Respuesta; three
     * bad ones give the error text. It returns _Respuesta in every case.
     */
    public  String RespuestaIni(String TipoTrx,String iPuerto, int iBaudios, int timeout, int iGrabaLog,ConfiguracionSerial serial)
    {
        String msg="";
        int J = 0;
        long timeseg=0;
        try
        {
            timeseg= new Date().getTime();
            do
            {
                Thread.sleep(1000);
                if ((new Date()).getTime() > timeseg + (timeout*1000)){
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : RespuestaIni salgo por timeout al enviar trama = "+timeout,"LogTramas","log");
                    }
                    if(TipoTrx.equals("IN")){
                        _Respuesta=TipoTrx+TimeOutIN;
                    }
                    else {
                        _Respuesta = TipoTrx + TimeOutID;
                    }
                    return _Respuesta;
                }

                _Respuesta =  serial.getMensage1();
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : RespuestaIni lectura leo respuesta envia por pinpad trama = "+_Respuesta,"LogTramas","log");
                }
                int ST = _Respuesta.indexOf(Character.toString(STX));
                int ET = _Respuesta.indexOf(Character.toString(ETX));
                if( ( (ST == 0 && ET > 0) )||ST > 0 && ET > 0)
                {
                    if (serial.validarLRC(_Respuesta.getBytes()))
                    {
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : RespuestaIni se envia ACK al pinpad proceso OK","LogTramas","log");
                        }
                        serial.enviarDatos(Character.toString(ACK) );
                        serial.close();
                        ST = _Respuesta.indexOf(STX);
                        ET = _Respuesta.indexOf(ETX);

                        if (ET > 0 && _Respuesta.length() > ET){
                            // The frame is stripped only when a check character follows ETX. A
                            // leading byte before STX is dropped because the substring starts
                            // after ST.
                            _Respuesta = _Respuesta.substring(ST+1, ET);
                        }
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : RespuestaIni Se envia respuesta a la caja respuesta="+_Respuesta,"LogTramas","log");
                        }
                        break;
                    }
                    else
                    { if(J < 3)
                    {
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : RespuestaIni LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                        }
                        serial.enviarDatos(Character.toString(NACK));
                        J = J + 1;
                        if(J == 3)
                        {    if(iGrabaLog==1){
                            Util.mensaje("DEBUG : RespuestaIni Despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto","LogTramas","log");
                        }
                            serial.close();
                            _Respuesta=TipoTrx+ErrorCnxPinpad;
                            break;
                        }
                    }
                    }
                }
            } while (true);
        }
        catch (Exception ex)
        {
            if(iGrabaLog==1){
                Util.mensaje("ERROR :RespuestaIni Exception: "+ex.getMessage(),"LogTramas","log");
            }
            serial.close();
            _Respuesta=TipoTrx+ErrorCnxPinpad;
        }
        return _Respuesta;
    }

    /**
     * Sends the start-of-day request (already framed by the caller) and compares the bins stamp in
     * the pinpad's reply with the first line of the local bins file. Returns true only on a match,
     * after sending the STX type "00" ETX confirmation with the port left open for
     * RespuestaPinpad. A mismatch sets _Error to true and returns false so the caller transfers
     * the file. Every other failure clears _Error and leaves the error or timeout text in
     * _Respuesta.
     */
    public  boolean TramaInicioDia(String TipoTrx
            , String tramadia
            , String iPuerto
            , int iBaudios, int timeout
            , String RutaBines
            , int iGrabaLog
            , ConfiguracionSerial serial)
    {
        String msg="";
        int C = 0;
        int J = 0;
        long timeseg=0;
        char LRCDIA;
        char LRCDIARESP;
        String binesfechahora="";
        String binesfechahoraPos="";
        String tramaresp=STX+TipoTrx+"00"+ETX;

        LRCDIA = LRC(tramadia);
        LRCDIARESP = LRC(tramaresp);

        try
        {
            serial.connect(iPuerto, iBaudios, 8, 1, 0 );
            msg=serial.getMensage1();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaInicioDia se envia trama inicio dia="+tramadia+LRCDIA,"LogTramas","log");
            }
            serial.enviarDatos(tramadia+LRCDIA );
            timeseg= new Date().getTime();
            do
            {
                Thread.sleep(1000);
                if ((new Date()).getTime() > timeseg + (timeout*1000))
                {
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : TramaInicioDia TramaInicioDia de dia salgo por timeout =  "+timeout,"LogTramas","log");
                    }
                    if(TipoTrx.equals("IN")){
                        _Respuesta=TipoTrx+TimeOutIN;
                    }
                    else {
                        _Respuesta=TipoTrx+TimeOutID;
                    }
                    _Error=false;
                    return false;
                }

                _Respuesta =  serial.getMensage1();
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : TramaInicioDia leo respuesta ="+_Respuesta,"LogTramas","log");
                }
                int I = _Respuesta.indexOf(NACK);
                // C counts resends of the start-of-day request; the fourth NACK ends the exchange
                // as a connection error.
                if (I == 0)
                {  if (C >= 3) {
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : TramaInicioDia Salgo del proceso que lee el puerto  intento No. " + C+ " Respuesta="+_Respuesta,"LogTramas","log");
                    }
                    serial.close();
                    _Respuesta=TipoTrx+ErrorCnxPinpad;
                    _Error=false;
                    return  false;
                }
                    serial.enviarDatos(tramadia+LRCDIA);
                    C = C+1;
                }
                int ST = _Respuesta.indexOf(STX);
                int ET = _Respuesta.indexOf(ETX);
                int AC=_Respuesta.indexOf(ACK);
                if( (ST == 0 && ET > 0) || ST > 0 && ET > 0 && AC==0)
                {
                    if(iGrabaLog==1){
                        // ST+3 skips STX and the two-letter type, so STX "ID" stamp ETX lrc yields
                        // the stamp. This substring is taken before the check character is
                        // validated. A reply with ETX earlier than ST+3 makes it throw, and the
                        // catch reports a connection error.
                        Util.mensaje("DEBUG : TramaInicioDia leo la fecha del archivo que envia el pos="+_Respuesta.substring(ST+3, ET),"LogTramas","log");
                    }
                    binesfechahora=_Respuesta.substring(ST+3, ET);
                    if (serial.validarLRC(_Respuesta.getBytes()))
                    {
                        // Both values are trimmed before comparison, so trailing spaces on either
                        // side do not cause a mismatch. An empty local file makes LeerArchivoBines
                        // return null, so trim throws and the catch reports a connection error
                        // with _Error false. A missing file returns an empty string, which differs
                        // from any non-blank stamp and leads to the transfer path.
                        binesfechahoraPos=LeerArchivoBines(RutaBines,iGrabaLog);
                        binesfechahoraPos=binesfechahoraPos.trim();
                        binesfechahora=binesfechahora.trim();
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaInicioDia comparo el 1er registro archivo="+binesfechahora+"  binesfechahoraPos ="+binesfechahoraPos,"LogTramas","log");
                        }
                        // On a match the pinpad gets ACK, then after two seconds the "00"
                        // confirmation frame, and the port is deliberately not closed here.
                        // RespuestaPinpad is called next on the same serial object and reads the
                        // final reply.
                        if(binesfechahora.equalsIgnoreCase(binesfechahoraPos))
                        {
                            serial.enviarDatos(Character.toString(ACK) );
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : TramaInicioDia los archivos son iguales envio ACK ="+ACK ,"LogTramas","log");
                            }
                            Thread.sleep(2000);
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : TramaInicioDia los archivos son iguales envio trama de confirmacion="+tramaresp+LRCDIARESP,"LogTramas","log");
                            }
                            serial.enviarDatos(tramaresp+LRCDIARESP);
                            _Error=false;
                            return  true;
                        }
                        else {
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : TramaInicioDia los archivos son diferentes se ejecuta el proceso para transferir el archivo envio "+ACK,"LogTramas","log");
                            }
                            // On a mismatch the frame is still acknowledged, but the port is
                            // closed because the transfer chain reconnects it.
                            serial.enviarDatos(Character.toString(Pinpad.ACK) );
                            serial.close();
                            _Error=true;
                            return false;
                        }
                    }
                    else
                    { if(J < 3)
                    {    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : TramaInicioDia LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                    }
                        serial.enviarDatos(Character.toString(NACK));
                        J = J + 1;
                        if(J == 3)
                        {      if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaInicioDia despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto","LogTramas","log");
                        }
                            _Respuesta=TipoTrx+ErrorCnxPinpad;
                            serial.close();
                            _Error=false;
                            return false;
                        }
                    }
                    }
                }
            } while (true);
        }
        catch (Exception ex)
        {   serial.close();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaInicioDia Exception Trama inicio de dia Exception="+ex.getMessage(),"LogTramas","log");
            }
            _Respuesta=TipoTrx+ErrorCnxPinpad;
            _Error=false;
            return false;
        }
    }

    /**
     * "%1$-Ns" left-justifies s in a field of N characters, filling with spaces. padRight("AB", 5)
     * gives "AB   ". A string already longer than N is returned whole, never cut.
     */
    public static String padRight(String s, int n)
    {
        return String.format("%1$-"+n+"s", s);
    }

    public static String padLeft(String s, int n)
    {
        // Right-justifies with leading spaces: padLeft("AB", 5) gives "   AB". Longer strings are
        // returned whole.
        return String.format("%1$"+n+"s", s);
    }

    /**
     * Parses the bins file, orders its ranges and stores the result in _ListaBines for
     * CrearArchivoBines. It returns false when a range ends below its start or when reading fails.
     * The first line is kept only as text. Every later line holds a 6-digit start bin at 0-5, a
     * 6-digit end bin at 6-11 and a 4-character acquirer at 12-15, and the end minus start
     * difference is stored with them. Lines shorter than 16 characters or with non-numeric bins
     * throw unchecked exceptions that are not caught here.
     */
    public  boolean ValidaArchivoBines(String RutaBines, int iGrabaLog)
    {
        boolean flag=false;
        List lista = new ArrayList();
        List ListTablaBines = new ArrayList();
        File f = new File(RutaBines);

        try (BufferedReader entrada = new BufferedReader(new FileReader(f))) {
            // ready() ends the loop when no more characters are buffered or available to read.
            while (entrada.ready()) {
                String linea = entrada.readLine();

                if(flag){
                    String BinInicio=linea.substring(0,6);
                    String BinFin=linea.substring(6,12);
                    String Adquiriente=linea.substring(12,16);
                    // The range width is end minus start, for example 411120 minus 411100 giving
                    // 20. A negative width rejects the whole file at once.
                    int result=Integer.parseInt(BinFin)-Integer.parseInt(BinInicio);
                    if(result<0){
                        return false;
                    }
                    Bines obin = new Bines(BinInicio,BinFin,Adquiriente,result,linea);
                    lista.add(obin);
                }
                else{
                    Bines obin = new Bines("","","",0,linea);
                    lista.add(obin);
                    flag=true;
                }
            }
            // ORDENA TODO EL ARCHIVO
            Collections.sort(lista);
            List listaRango = new ArrayList();

            //valido agrego un registro ficticio para poder llenar todos los registros desde el 1er rango
            Bines obin = new Bines("","","",0,"");
            // The sentinel gives the last real entry a successor, so the one-ahead comparison in
            // the loop below has an element at i+1 for it.
            lista.add(obin);

            //OBTIENE LA FECHA DEL POS
            System.out.println(lista.get(0).toString());

            // Characters 5 to 18 (14 characters) of the first sorted entry's string form become
            // the first output entry, with width "0". It is printed to standard output first. A
            // string form shorter than 19 characters makes substring throw
            // StringIndexOutOfBoundsException, which is not caught here.
            TablaBines oTablaBinesFecha = new TablaBines("", "","","0",lista.get(0).toString().substring(5,19));
            ListTablaBines.add(oTablaBinesFecha);
            //FIN FECHA

            //OBTENGO CADA RANGO DE BINES
            int j=0;
            // j always equals i-1, so lista.get(j+1) is element i, and element 0 (the stamp
            // source) is skipped. Entries whose string forms share a first character gather in
            // listaRango. The group is sorted by OrdenaBines' ordering and appended when the next
            // entry starts with a different character. For sorted first characters 4,4,5: at i=1
            // the first 4 is kept, at i=2 both 4s are flushed, and at i=3 the 5 is compared with
            // the sentinel.
            for (int i = 1; i < lista.size()-1; i++) {

                //valido si concuerdan en el mismo rango
                String rag=lista.get(j+1).toString().substring(0,1);
                // Each entry's string form must split on ':' into at least five fields: start,
                // end, acquirer, width and the original line, in that order.
                String[] arrbin = lista.get(j+1).toString().split(":");
                String rBinInicio=arrbin[0];
                String rBinFin=arrbin[1];
                String rAdquiriente=arrbin[2];
                String rresult=arrbin[3];
                String rCadena =arrbin[4];

                //valido si es el mismo rango lo agrego
                if(rag.equalsIgnoreCase(lista.get(i+1).toString().substring(0,1))){
                    //agrego a la lista
                    OrdenaBines orangobin = new OrdenaBines(rBinInicio, rBinFin, rAdquiriente ,rresult,rCadena);
                    listaRango.add(orangobin);
                }

                else{   //agrego a la lista
                    OrdenaBines orangobin = new OrdenaBines(rBinInicio, rBinFin, rAdquiriente ,rresult,rCadena);
                    listaRango.add(orangobin);

                    //ORDENO POR RANGO
                    Collections.sort(listaRango);
                    //CREO LA LISTA CON LOS BINES ORDENADOS DEL RANGO
                    for(int k = 0; k < listaRango.size(); k++)
                    {
                        String[] arraybin = listaRango.get(k).toString().split(":");
                        String mBinInicio=arraybin[0];
                        String mBinFin=arraybin[1];
                        String mAdquiriente=arraybin[2];
                        String mresult=arraybin[3];
                        String mCadena =arraybin[4];
                        TablaBines oTablaBines = new TablaBines(mBinInicio, mBinFin,mAdquiriente,mresult,mCadena);
                        ListTablaBines.add(oTablaBines);
                    }
                    listaRango.clear();
                }
                j++;
            }
            // Only a successful pass replaces _ListaBines. The stamp entry is first, followed by
            // each first-character group in its sorted order.
            _ListaBines=ListTablaBines;
            return true;
        }
        catch (IOException ex)
        { if(iGrabaLog==1){
            Util.mensaje("ERROR : al validar el archivo de bines IOException= "+ex.getMessage(),"LogTramas","log");
        }
            return false; }
    }

    /**
     * Overwrites RutaBinesOut with one line per entry: the fifth ':' field of the entry's string
     * form, padded to 16 characters and followed by CR LF. An entry of 16 characters or fewer
     * becomes exactly 18 bytes, so 25 entries make a 450-byte file, which NumPaq counts as 2
     * packets. It returns false only on an IOException.
     */
    public  boolean CrearArchivoBines(List olistabines,String RutaBinesOut, int iGrabaLog)
    {
        File archivo = new File(RutaBinesOut);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(archivo)))
        {
            for(int x = 0; x < olistabines.size(); x++)
            {
                String[] arrayLista=olistabines.get(x).toString().split(":");
                String _Cadena=padRight(arrayLista[4], 16);
                _Cadena=_Cadena+CR+LF;
                bw.write(_Cadena);
            }
            bw.close();
        }
        catch (IOException ioe)
        { if(iGrabaLog==1){
            Util.mensaje("ERROR : al crear archivo de bines de salida IOException= "+ioe.getMessage(),"LogTramas","log");
        }
            return false;}
        return true;
    }

    /**
     * Returns the first line of the bins file, which TramaInicioDia compares with the stamp the
     * pinpad reports. It returns null when the reader is not ready, as for an empty file. It
     * returns an empty string on any IOException, including a missing file, because the FileReader
     * is opened inside the try resource and its exception reaches the catch.
     */
    public  String LeerArchivoBines(String RutaBines, int iGrabaLog)
    {
        File f = new File(RutaBines);

        String linea = "";
        try (BufferedReader entrada = new BufferedReader(new FileReader(f)))
        {
            if (entrada.ready())
            {
                linea = entrada.readLine();
            }
            else
            {
                return null;
            }
            return linea;
        }
        catch (IOException ex)
        { if(iGrabaLog==1){
            Util.mensaje("ERROR : Al leer archivo de bines IOException= "+ex.getMessage(),"LogTramas","log");
        }
            return "";}

    }

    /**
     * Rebuilds BINESOUT.TXT from RutaBines and counts its 400-byte packets using the same slice
     * arithmetic as SendFilePinpad. It returns 0 when validation or writing fails. A 1000-byte
     * file gives 3 packets, an 800-byte file 2, a 1-byte file 1, and an empty file 0, because a
     * zero-length read returns 0 and the loop never runs.
     */
    public  int NumPaq(String RutaBines, int iGrabaLog)
    { int J = 0;
        int offset = 0;
        int length = 0;
        int dif = 0;
        try
        {   // se cuentan los paquetes del archivo reconstruido (BINESOUT.TXT) que SendFilePinpad envia
            // The output path is fixed here rather than passed in. It matches the path the second
            // SendPinpad hands to SendFilePinpad, so count and transfer work on the same file.
            String RutaBinesOut = System.getProperties().getProperty("user.dir")+File.separator+"BINESOUT.TXT";
            if (!ValidaArchivoBines(RutaBines,iGrabaLog) || !CrearArchivoBines(_ListaBines,RutaBinesOut,iGrabaLog))
            { return 0; }
            FileInputStream fileInput = new FileInputStream(RutaBinesOut);
            BufferedInputStream bufferedInput = new BufferedInputStream(fileInput);
            File Archivo = new File(RutaBinesOut);
            byte[] array = new byte[(int) Archivo.length()];
            if (array.length <= 400)
            { length = array.length;}
            else
            { length = 400;
                dif = array.length;}
            // J is incremented once per successful read, which matches one packet per read in
            // SendFilePinpad.
            while (bufferedInput.read(array, offset, length) > 0)
            {
                dif = dif - length;
                if (dif > 0 || dif == 0)
                { if (dif > 400)
                { offset = offset + 400; }
                else
                {
                    offset = offset + 400;
                    length = dif;
                    if (offset > array.length){ offset =  array.length;}
                }
                }
                J = J + 1;
            }
            bufferedInput.close();
            return J;
        }
        catch (Exception ex)
        {
            if(iGrabaLog==1){
                Util.mensaje("ERROR :Al retornar el numero de paquetes Exception: "+ex.getMessage(),"LogTramas","log");
            }
            return 0;
        }
    }

    /**
     * Reads the final reply of the start-of-day exchange on the connection TramaInicioDia left
     * open after a stamp match. A good check character gets ACK and the stripped payload is
     * returned. Three bad ones, a timeout or an exception return the type prefix plus "ER
     * ERR.CONEXION PINPAD", so a timeout here is reported as a connection error rather than as a
     * timeout text.
     */
    public  String RespuestaPinpad(String TipoTrx, String iPuerto, int iBaudios, int timeout, int iGrabaLog,ConfiguracionSerial serial)
    {   String msg="";
        int J = 0;
        long timeseg=0;
        try
        {
            timeseg= new Date().getTime();
            do
            {
                Thread.sleep(1000);
                if ((new Date()).getTime() > timeseg + (timeout*1000)) {
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG : RespuestaPinpad salgo por timeout al enviar trama = "+timeout,"LogTramas","log");
                    }
                    _Respuesta = TipoTrx+"ER ERR.CONEXION PINPAD";
                    return _Respuesta;
                }
                _Respuesta =  serial.getMensage1();
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : RespuestaPinpad lectura respuesta = "+_Respuesta,"LogTramas","log");
                }
                int ST = _Respuesta.indexOf(Character.toString(STX));
                int ET = _Respuesta.indexOf(Character.toString(ETX));
                // As in RespuestaIni, this accepts any reply where STX is found and ETX sits after
                // position 0, whether or not anything precedes STX.
                if((ST == 0 && ET > 0) || ST > 0 && ET > 0)
                {
                    if (serial.validarLRC(_Respuesta.getBytes()))
                    {
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : RespuestaPinpad se envia ACK al pinpad proceso OK","LogTramas","log");
                        }
                        serial.enviarDatos(Character.toString(ACK) );
                        serial.close();
                        ST = _Respuesta.indexOf(STX);
                        ET = _Respuesta.indexOf(ETX);
                        if (ET > 0 && _Respuesta.length() > ET){
                            _Respuesta = _Respuesta.substring(ST+1, ET);
                        }
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : RespuestaPinpad se envia respuesta a la caja respuesta="+_Respuesta,"LogTramas","log");
                        }
                        serial.close();
                        return  _Respuesta;
                    }
                    else
                    { if(J < 3)
                    { if(iGrabaLog==1){
                        Util.mensaje("DEBUG : RespuestaPinpad LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                    }
                        serial.enviarDatos(Character.toString(NACK) );
                        J = J + 1;
                        if(J == 3)
                        {   if(iGrabaLog==1){
                            Util.mensaje("DEBUG : RespuestaPinpad despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto","LogTramas","log");
                        }
                            _Respuesta=TipoTrx+"ER ERR.CONEXION PINPAD";
                            serial.close();
                            return  _Respuesta;
                        }
                    }
                    }
                }
            } while(1  > 0  );
        }
        catch (Exception ex)
        {
            if(iGrabaLog==1){
                Util.mensaje("ERROR : Exception RespuestaPinpad : "+ex.getMessage(),"LogTramas","log");
            }
            serial.close();
            _Respuesta =TipoTrx+"ER ERR.CONEXION PINPAD";
            return  _Respuesta;
        }
    }

    /**
     * Handles IN or ID when no bins file is given, in two stages. First it sends the caller's
     * framed request and waits for a valid framed reply, which it ACKs. After one second it
     * announces a packet count of "00", then waits for a second valid reply, which is ACKed,
     * stripped and returned. J is shared by both stages, so NACKs sent in the first stage leave
     * fewer in the second. The timeout restarts when the count frame is sent.
     */
    public  String TramaCantPaquetes_00(String TipoTrx
            , String trama
            , String iPuerto
            , int iBaudios
            , int timeout
            , int iGrabaLog
            , ConfiguracionSerial serial)
    {
        String msg="";
        String tramapaq = "";
        int NumPaquete = 0;
        long timeseg=0;
        char LRC;
        char LRCPaq;
        _Respuesta="";
        int ST = 0;
        int ET = 0;
        int AC = 0;
        int J = 0;
        try
        {
            NumPaquete=0;
            // The count is always 0 here, so tramapaq is STX, type, "00", ETX: "%2s" turns "0"
            // into " 0" and the space becomes a zero.
            tramapaq =STX+TipoTrx+String.format("%2s", Integer.toString(NumPaquete)).replace(' ', '0')+ETX;
            LRC = LRC(trama);
            LRCPaq = LRC(tramapaq);
        }
        catch (Exception ex)
        { _Respuesta=TipoTrx+ErrorCnxPinpad;
            serial.close();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaCantPaquetes_trama Exception Trama cantidad de paquetes Exception="+ex.getMessage(),"LogTramas","log");
            }
            return  _Respuesta;
        }
        try
        {
            serial.connect(iPuerto, iBaudios, 8, 1, 0 );
            msg=serial.getMensage1();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : TramaCantPaquetes_trama se envia trama cantidad de paquetes="+trama+LRC,"LogTramas","log");
            }
            serial.enviarDatos(trama+LRC );
            timeseg= new Date().getTime();
            do {
                Thread.sleep(1000);
                if ((new Date()).getTime() > timeseg + (timeout*1000))
                {
                    serial.close();
                    if(iGrabaLog==1){
                        Util.mensaje("DEBUG :  TramaCantPaquetes_trama trama cantidad de paquetes salgo por timeout =  "+timeout,"LogTramas","log");
                    }
                    if(TipoTrx.equals("IN")){
                        _Respuesta=TipoTrx+TimeOutIN;
                    }
                    else {
                        _Respuesta = TipoTrx + TimeOutID;
                    }
                    return _Respuesta;
                }

                _Respuesta =  serial.getMensage1();
                if(iGrabaLog==1){
                    Util.mensaje("DEBUG : TramaCantPaquetes_trama lectura respuesta del pinpad resp.:"+_Respuesta,"LogTramas","log");
                }
                ST = _Respuesta.indexOf(Character.toString(STX));
                ET = _Respuesta.indexOf(Character.toString(ETX));
                AC = _Respuesta.indexOf(Character.toString(ACK));
                // The first stage accepts a frame starting at index 0, or one after a leading ACK.
                // Its payload is not returned; only the second reply is.
                if((ST == 0 && ET > 0) || ST > 0 && ET > 0 && AC==0  )
                {
                    if (serial.validarLRC(_Respuesta.getBytes()))
                    {
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaCantPaquetes_trama se valida LRC correcto se envia ACK ="+ACK,"LogTramas","log");
                        }
                        serial.enviarDatos(Character.toString(Pinpad.ACK) );
                        AC=-1;ET=-1;ST=-1;
                        Thread.sleep(1000);
                        if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaCantPaquetes_trama se envia trama cantidad de paquetes="+tramapaq+LRCPaq,"LogTramas","log");
                        }
                        // The count frame goes out on the same open connection, and the nested
                        // loop below then waits only for the pinpad's answer to it.
                        serial.enviarDatos(tramapaq+LRCPaq );
                        timeseg= new Date().getTime();
                        do {
                            Thread.sleep(1000);
                            if ((new Date()).getTime() > timeseg + (timeout*1000))
                            {
                                serial.close();
                                if(iGrabaLog==1){
                                    Util.mensaje("DEBUG :  TramaCantPaquetes_00 trama cantidad de paquetes salgo por timeout =  "+timeout,"LogTramas","log");
                                }
                                if(TipoTrx.equals("IN")){
                                    _Respuesta=TipoTrx+TimeOutIN;
                                }
                                else {
                                    _Respuesta = TipoTrx + TimeOutID;
                                }
                                return _Respuesta;
                            }

                            _Respuesta =  serial.getMensage1();
                            if(iGrabaLog==1){
                                Util.mensaje("DEBUG : TramaCantPaquetes_00 lectura respuesta del pinpad resp.:"+_Respuesta,"LogTramas","log");
                            }
                            ST = _Respuesta.indexOf(Character.toString(STX));
                            ET = _Respuesta.indexOf(Character.toString(ETX));
                            AC = _Respuesta.indexOf(Character.toString(ACK));
                            // Same acceptance rule as the first stage. A valid frame here ends the
                            // whole exchange and is the method's return value after STX and ETX
                            // are stripped.
                            if(( (ST == 0 && ET > 0)) || ST > 0 && ET > 0 && AC==0 )
                            {
                                if (serial.validarLRC(_Respuesta.getBytes()))
                                {
                                    if(iGrabaLog==1){
                                        Util.mensaje("DEBUG : TramaCantPaquetes_00 se valida LRC correcto se envia ACK ="+ACK,"LogTramas","log");
                                    }
                                    serial.enviarDatos(Character.toString(Pinpad.ACK) );
                                    serial.close();
                                    ST = _Respuesta.indexOf(STX);
                                    ET = _Respuesta.indexOf(ETX);
                                    if (ET > 0 && _Respuesta.length() > ET){
                                        _Respuesta = _Respuesta.substring(ST+1, ET);
                                    }
                                    if(iGrabaLog==1){
                                        Util.mensaje("DEBUG : TramaCantPaquetes_99 se envia respuesta a la caja respuesta="+_Respuesta,"LogTramas","log");
                                    }

                                    serial.close();
                                    return _Respuesta;
                                }
                                else
                                { if(J < 3)
                                {
                                    if(iGrabaLog==1){
                                        Util.mensaje("DEBUG : TramaCantPaquetes_00 LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                                    }
                                    serial.enviarDatos(Character.toString(NACK));
                                    J = J + 1;
                                    if(J == 3)
                                    { if(iGrabaLog==1){
                                        Util.mensaje("DEBUG : TramaCantPaquetes_00 despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto" ,"LogTramas","log");
                                    }
                                        serial.close();
                                        _Respuesta=TipoTrx+ErrorCnxPinpad;

                                        return _Respuesta;
                                    }
                                }
                                }
                            }
                        }
                        while (true);
                    }
                    else
                    { if(J < 3)
                    { if(iGrabaLog==1){
                        Util.mensaje("DEBUG : TramaCantPaquetes_trama LRC mal calculado se envia NACK al pinpad "+J,"LogTramas","log");
                    }
                        serial.enviarDatos(Character.toString(NACK));
                        J = J + 1;
                        if(J == 3)
                        {    if(iGrabaLog==1){
                            Util.mensaje("DEBUG : TramaCantPaquetes_trama despues de evaluar 3 veces el LRC de respuesta salgo y se envia respuesta a la caja, dejo de leer el Puerto","LogTramas","log");
                        }
                            serial.close();
                            _Respuesta=TipoTrx+ErrorCnxPinpad;
                            return _Respuesta;
                        }
                    }
                    }
                }
            }while (true);
        }
        catch (Exception ex)
        {
            _Respuesta=TipoTrx+ErrorCnxPinpad;
            serial.close();
            if(iGrabaLog==1){
                Util.mensaje("DEBUG : Exception Trama cantidad de paquetes Exception="+ex.getMessage(),"LogTramas","log");
            }
            return  _Respuesta;
        }
    }
}
