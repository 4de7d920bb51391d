/*
 * Turns a fixed-width 304-character flat request into an ISO message (MTI plus numbered fields),
 * sends it over TCP with a two-byte length prefix, and turns the reply back into a fixed-width
 * flat response. Each constructor stores its settings, which may be keys or a serial pinpad port,
 * and then calls inicializacion. That method checks the length and calls cnvReqIso, which fills
 * _ISOMsg and keeps request values such as terminal id, sequence, card number and name in fields.
 * EnvioRequerimiento must run after construction: it packs _ISOMsg, reads the reply into the same
 * object and hands it to cnvResString, which echoes those kept values. On a timeout of one
 * processing code it writes an encrypted store-and-forward file.
 */
package com.calrerel.cnx;

import com.calrerel.config.Contenedor;
import com.calrerel.config.ManejoArchivos;
import com.calrerel.exception.JCEHandlerException;
import com.calrerel.exception.SomeException;
import com.calrerel.iso.CamposAdicionales;
import com.calrerel.iso.ISOMsg;
import com.calrerel.iso.IsoPackegerConfig;
import com.calrerel.lib.GrabaArchivo;
import com.calrerel.lib.Util;
import com.calrerel.seg.Encryption;
import com.calrerel.seg.Security;
import com.calrerel.serial.ConfiguracionSerial;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class Pos {

    /**
     * Exact length of the flat request: inicializacion rejects any other length, the last
     * substring in cnvReqIso ends here, and EnvioRequerimiento returns "" if the request was later
     * set to another length.
     */
    private static final int _LengthTramaPlana=304;

    /**
     * Candidate track 1 separators, tried in this order by extraeTarjetaHabiente.
     */
    public static final char SEPARADOR01 = '^';
    public static final char SEPARADOR02 = '<';
    public static final char SEPARADOR03 = '>';
    public static final char SEPARADOR04 = '=';
    public static final char SEPARADOR05 = '[';

    private int _iPuerto;
    /**
     * Socket read timeout in milliseconds; inicializacion multiplies the seconds it receives by
     * 1000.
     */
    private int _iTimeOut;
    /**
     * Length-prefix mode read by EnvioRequerimiento: 0 skips prefix parsing, 2 makes the prefix
     * count its own two bytes, and any other nonzero value (inicializacion sets 1) uses the length
     * as is.
     */
    private int _iTalla;
    private int _iBitmap;
    /**
     * When 1, the outgoing and incoming packed messages are written through Util.mensaje; both
     * flags are also passed on to Posteo.
     */
    private int _iGrabaLog;
    private int _iGrabaMsg;

    private String _sIp;
    private String _sMapaBits;
    private String _sTramaPlanaRequerimiento;
    private String _sTramaPlanaRespuesta;
    private String _sMensajeError;
    /**
     * Request values kept after parsing so cnvResString can echo them unchanged into the flat
     * response.
     */
    private String _sTipoTransaccion="";
    private String _sSecuencial="";
    private String _sHora="";
    private String _sFecha="";
    private String _sTerminalId="";
    private String _sMerchandId="";
    private String _sRutaArchivos;
    private String _sNumeroTarjeta="";
    private String _sNombreTarjeta="";
    /**
     * Trimmed from the request; in the pinpad path it may be replaced by the configured amount and
     * added to the total, and in the response it is fitted to 12 characters.
     */
    private String _sMontoFijo;


    /**
     * Left and right halves used by the 3DES calls; the working key is sent in hex-decoded form in
     * field 123 whenever encryption is on.
     */
    private String _sLlaveIzquierda="";
    private String _sLlaveDerecha="";
    private String _sLlaveTrabajo="";
    private String _sIdLlave="";
    /**
     * Built by cnvReqIso and later overwritten by unpack with the reply, so after
     * EnvioRequerimiento it no longer holds the request.
     */
    private ISOMsg _ISOMsg;
    /**
     * Chooses between sending card data in clear fields (2, 14, 35, 45, 48) and encrypted fields
     * (121, 122, 123, 125).
     */
    private boolean _bUsoEncripcion=false;
    private boolean _bUsoPinpad=false;
    private String  _sPuertoCOM;

    /**
     * BIN range table, loaded only by the pinpad constructor; read by validarRangoBin during
     * cnvReqIso.
     */
    private Hashtable _hashtableConfiguracion = null;


    /**
     * Plain mode: no keys, so card data goes out unencrypted.
     */
    public Pos(String ip ,int puerto,int timeout,String PlainData,int iGrabaLog, int iGrabaMsg)throws com.calrerel.exception.SomeException,Exception
    {
        inicializacion(ip,puerto,timeout,PlainData,iGrabaLog, iGrabaMsg);
    }

    /**
     * Encrypted mode with a caller-supplied working key; keys must be set before inicializacion
     * because cnvReqIso uses them at once.
     */
    public Pos(String ip ,int puerto,int timeout, String PlainData, String sIdLlave, String sLlaveIzquierda,String sLlaveDerecha, String sLlaveTrabajo,int iGrabaLog, int iGrabaMsg)throws com.calrerel.exception.SomeException,Exception
    {
        this._bUsoEncripcion=true;
        this._sLlaveIzquierda=sLlaveIzquierda;
        this._sLlaveDerecha=sLlaveDerecha;
        this._sLlaveTrabajo=sLlaveTrabajo;
        this._sIdLlave=sIdLlave;
        inicializacion(ip,puerto,timeout,PlainData,iGrabaLog,iGrabaMsg);
    }




    /**
     * Same as the previous constructor, except that the working key comes from
     * Encryption.generaLlave.
     */
    public Pos(String ip ,int puerto,int timeout, String PlainData, String sIdLlave, String sLlaveIzquierda,String sLlaveDerecha, int iGrabaLog, int iGrabaMsg)throws com.calrerel.exception.SomeException,Exception
    {
        this._bUsoEncripcion=true;
        this._sLlaveIzquierda=sLlaveIzquierda;
        this._sLlaveDerecha=sLlaveDerecha;
        this._sLlaveTrabajo=Encryption.generaLlave();
        this._sIdLlave=sIdLlave;

        inicializacion(ip,puerto,timeout,PlainData, iGrabaLog, iGrabaMsg);
    }



    /**
     * Pinpad mode: the key id and encrypted tracks come from the serial device, so the left, right
     * and id key fields stay empty.
     */
    public Pos(String ip ,int puerto,int timeout,String PlainData,String COM,int iGrabaLog, int iGrabaMsg)throws com.calrerel.exception.SomeException,Exception
    {

        this._bUsoEncripcion=true;
        this._bUsoPinpad=true;
        this._sLlaveTrabajo=Encryption.generaLlave();
        this._sPuertoCOM=COM;


        // Must be loaded before inicializacion, since the pinpad branch of cnvReqIso looks the
        // card BIN up in this table; a null result stops construction.
        this._hashtableConfiguracion = (Hashtable) ManejoArchivos.getObject(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "CONFIG01");

        if(_hashtableConfiguracion!=null)
        {
           inicializacion(ip,puerto,timeout,PlainData, iGrabaLog, iGrabaMsg);
        }
        else
        {
            throw new SomeException("Error al obtener archivo de Configuracion");
        }




    }





    /**
     * Returns null when the map exists and has no CODERROR or has "00"; otherwise it returns a
     * readable message, e.g. "12" gives "Tarjeta Expirada" and an unlisted "07" gives "Error
     * Codigo:07".
     */
    private String controlErrores(Hashtable hashtableObtenerDatos) throws SomeException
    {
        String sError=null;

        if (hashtableObtenerDatos==null)
        {
            sError="Error al obtener data del PINPAD";

        }
        else
        {

            if(hashtableObtenerDatos.containsKey("CODERROR") && ((String)hashtableObtenerDatos.get("CODERROR")).compareTo("00")!=0)
            {
                sError=(String)hashtableObtenerDatos.get("CODERROR");

                if (sError.compareTo("11")==0)
                {
                    sError="Error en validacion de tarjeta";

                }
                else if (sError.compareTo("05")==0)
                {
                    sError="Llaves de Seguridad No cargadas";

                }
                else if (sError.compareTo("10")==0)
                {
                    sError="Cancelado por el Usuario";

                }
                else if (sError.compareTo("09")==0)
                {
                    sError="Tiempo de espera excedido";

                }
                else if (sError.compareTo("12")==0)
                {
                    sError="Tarjeta Expirada";

                }
                else if (sError.compareTo("04")==0)
                {
                    sError="LLaves Incorrectas";

                }
                else
                {
                    sError="Error Codigo:"+sError;
                }
            }
        }


        return sError;
    }







    /**
     * Stores settings, then parses at once; a null PlainData fails with NullPointerException at
     * the length check.
     */
    public void inicializacion (String ip ,int puerto,int timeout,String PlainData, int iGrabaLog, int iGrabaMsg)throws com.calrerel.exception.SomeException,Exception
    {
        this._sIp=ip;
        this._iPuerto=puerto;
        // Seconds to milliseconds, e.g. 30 becomes 30000.
        this._iTimeOut=timeout*1000;
        this._iTalla=1;
        this._iBitmap=2;
        this._sTramaPlanaRequerimiento=PlainData;
        this._iGrabaLog=iGrabaLog;
        this._iGrabaMsg=iGrabaMsg;



        if (PlainData.length()==_LengthTramaPlana)
        {
            cnvReqIso();

        }
        else
            throw new SomeException ("Longitud de trama Plana de requerimiento no es valida");



    }

    /**
     * Parses the flat request by fixed offsets and fills _ISOMsg; the pinpad branch may replace
     * the entry mode, card number and amount before fields 4 and 22 are set at the end.
     */
    private void cnvReqIso()throws com.calrerel.exception.SomeException,Exception
    {

        String sMontoBaseGravaIVA="";
        String sMontoBaseNoGravaIVA="";
        String sMTI="";
        String sTipoTransaccion="";
        String sSesionKey="";
        String sCvvCifrado="";

        String sCampo121="";
        String sCampo122="";
        String sCampo125="";

        CamposAdicionales camposAdicionales= new CamposAdicionales();
        DecimalFormat decimalFormat = new DecimalFormat("##.00");
        double dMontoBase=0;


        // Offsets: 0-2 type, 2-4 card type, 4-8 term, 8-10 grace months, 10-47 track 2, 47-50
        // entry mode, 50-54 CVV2, 54-66 amount, then six 12-character amounts up to 138, sequence
        // 138-144, time 144-150, date 150-158, authorization 158-164, terminal 164-172, merchant
        // 172-187, lot 187-193, track 1 193-292, fixed amount 292-304.
        _sTipoTransaccion=getsTramaPlanaRequerimiento().substring(0, 2);
        String sTipoTarjeta=getsTramaPlanaRequerimiento().substring(2, 4);
        String sTipoPlazoCredito=getsTramaPlanaRequerimiento().substring(4, 8);
        String sMesesGracia=getsTramaPlanaRequerimiento().substring(8, 10);
        String sInfoTrack2=getsTramaPlanaRequerimiento().substring(10, 47);
        String sModoEntrada=getsTramaPlanaRequerimiento().substring(47, 50);
        String sCVV2=getsTramaPlanaRequerimiento().substring(50, 54); //CVV2
        String sMonto=getsTramaPlanaRequerimiento().substring(54, 66); //Monto
        sMontoBaseGravaIVA=getsTramaPlanaRequerimiento().substring(66, 78);
        sMontoBaseNoGravaIVA=getsTramaPlanaRequerimiento().substring(78, 90);
        String sMontoIva=getsTramaPlanaRequerimiento().substring(90, 102);
        String sMontoServicio=getsTramaPlanaRequerimiento().substring(102, 114); //Servicios
        String sMontoPropina=getsTramaPlanaRequerimiento().substring(114, 126); //Propina
        String sMontoCashOver=getsTramaPlanaRequerimiento().substring(126, 138);
        _sSecuencial=getsTramaPlanaRequerimiento().substring(138, 144);
        _sHora=getsTramaPlanaRequerimiento().substring(144, 150);
        _sFecha=getsTramaPlanaRequerimiento().substring(150, 158);
        String sNumeroAutorizacion=getsTramaPlanaRequerimiento().substring(158, 164);
        _sTerminalId=getsTramaPlanaRequerimiento().substring(164, 172);
        _sMerchandId=getsTramaPlanaRequerimiento().substring(172, 187);
        String sNumeroLote=getsTramaPlanaRequerimiento().substring(187, 193);
        String sInfoTrack1=getsTramaPlanaRequerimiento().substring(193, 292);

         _sMontoFijo=getsTramaPlanaRequerimiento().substring(292, 304);

        // Trimming leaves optional fields empty when they are all blanks, and the length checks
        // below skip such fields.
        sMontoServicio=sMontoServicio.trim();

        sMontoPropina=sMontoPropina.trim(); // Campo opcional, puede quedar de largo 0.
        _sMontoFijo=_sMontoFijo.trim();    // Campo opcional, puede quedar de largo 0.
        sMontoCashOver=sMontoCashOver.trim();
        

        sInfoTrack2=sInfoTrack2.trim();
        sInfoTrack1=sInfoTrack1.trim();

        sCVV2=sCVV2.trim();
        sMontoBaseGravaIVA=sMontoBaseGravaIVA.trim();
        sMontoBaseNoGravaIVA=sMontoBaseNoGravaIVA.trim();
        sNumeroAutorizacion=sNumeroAutorizacion.trim();

        // Request type "01" or "02" gives MTI 0200 with processing "00", "03" gives 0200 with
        // "20", and "04" gives 0400 with "00".
        if(_sTipoTransaccion.compareTo("01")==0 || _sTipoTransaccion.compareTo("02")==0)
        {
            sMTI="0200";
            sTipoTransaccion="00";
        }

        else if(_sTipoTransaccion.compareTo("03")==0)
        {
            sMTI="0200";
            sTipoTransaccion="20";
        }

        else if(_sTipoTransaccion.compareTo("04")==0)
        {
            sMTI="0400";
            sTipoTransaccion="00";
        }

        _ISOMsg=new ISOMsg();

        _ISOMsg.setPackager(new IsoPackegerConfig());



        _ISOMsg.setMTI(sMTI);



        // Processing code plus card type plus "00", e.g. type "01" with card type "30" gives
        // "003000", the only code that EnvioRequerimiento stores on timeout.
        _ISOMsg.set(3, sTipoTransaccion+sTipoTarjeta+"00");
        _ISOMsg.set(113, sTipoPlazoCredito+sMesesGracia);
        // Two 12-digit zero-padded bases joined into one 24-character value.
        _ISOMsg.set(119, Util.zeropad(sMontoBaseGravaIVA, 12)+ Util.zeropad(sMontoBaseNoGravaIVA, 12));
        _ISOMsg.set(11, _sSecuencial);
        _ISOMsg.set(12, _sHora);

        // Keeps the last four of the eight date characters.
        _ISOMsg.set(13, _sFecha.substring(4));

        // The authorization number is sent only when the trimmed value has all six characters.
        if (sNumeroAutorizacion.length()==6)
            _ISOMsg.set(38, sNumeroAutorizacion);

        _ISOMsg.set(41, _sTerminalId);
        _ISOMsg.set(42, _sMerchandId);
        _ISOMsg.set(112, sNumeroLote);




        //Sin encripcion
        if (!_bUsoEncripcion)
        {

            // Manual entry: track 2 is split at '=', e.g. "123456=7890" sends "123456" in field 2
            // and "7890" in field 14.
            if (sModoEntrada.compareTo("012")==0)
            {
                int iPosicion = sInfoTrack2.indexOf("=");
                _sNumeroTarjeta= sInfoTrack2.substring(0, iPosicion) ;
                _ISOMsg.set(2, sInfoTrack2.substring(0, iPosicion));
                _ISOMsg.set(14, sInfoTrack2.substring(iPosicion + 1));
            }


            else if (sModoEntrada.compareTo("022")==0)
            {
                // Swiped entry: the whole track 2 goes in field 35, and track 1, when present,
                // goes in field 45.
                int iPosicion = sInfoTrack2.indexOf("=");
                _sNumeroTarjeta=sInfoTrack2.substring(0, iPosicion) ;
                _ISOMsg.set(35, sInfoTrack2);

                if (sInfoTrack1.length()>0)
                {
                    _sNombreTarjeta=extraeTarjetaHabiente(sInfoTrack1);
                    _ISOMsg.set(45,sInfoTrack1);
                }
            }


            // In plain mode the CVV2 is sent as is, and only when it is not blank.
            if (sCVV2.length()>0)
                _ISOMsg.set(48, sCVV2);

        }
        else //En caso de de uso de encripcion
        {

            //Ingreso sin PINPAD
            if(!_bUsoPinpad)
            {


                // The session key is the working key DES-decrypted under the left key; each track
                // or CVV is then hex-encoded, padded by padMultiplo to a multiple of 16 with "1C",
                // and 3DES-encrypted under the session key and the right key.
                sSesionKey=Encryption.desencriptarDES(_sLlaveTrabajo, _sLlaveIzquierda);   //_sSesionKey= LK(LT)
                int iPosicion = sInfoTrack2.indexOf("=");
               _sNumeroTarjeta=sInfoTrack2.substring(0, iPosicion) ;
               sCampo122=Encryption.encriptar3DES(Util.padMultiplo(Util.hexString(sInfoTrack2.getBytes()), 16, "1C"), sSesionKey, this._sLlaveDerecha);

               if (sInfoTrack1.length()>0)
               {
                   _sNombreTarjeta=extraeTarjetaHabiente(sInfoTrack1);
                   sCampo125=Encryption.encriptar3DES(Util.padMultiplo(Util.hexString(sInfoTrack1.getBytes()), 16, "1C"), sSesionKey, this._sLlaveDerecha);
               }

                if(sCVV2.trim().length()>0)
                {
                    sCvvCifrado=Encryption.encriptar3DES(Util.padMultiplo(Util.hexString(sCVV2.getBytes()), 16, "1C"), sSesionKey, this._sLlaveDerecha);
                    // Field 121 is "1" + key id left-padded to three digits + encrypted CVV, e.g.
                    // id "7" gives "1007..."; field 48 then carries "FFFF" instead of the CVV.
                    sCampo121="1"+Util.padleft(_sIdLlave, 3, '0')+sCvvCifrado;
                    _ISOMsg.set(48, "FFFF");
                }
                else
                    sCampo121="1"+Util.padleft(_sIdLlave, 3, '0');
            }
            else
            {


                // The device returns a map with key id, masked card, cardholder and encrypted
                // tracks as hex; the connection is opened again before each later device exchange.
                ConfiguracionSerial serial= new ConfiguracionSerial();
                serial.connect(this._sPuertoCOM, 38400, 8, 1, 0);
                Hashtable hashtableObtenerDatos=serial.obtenerTrackCVV(_sLlaveTrabajo);


                // Null means the device reported success; any message ends in the exception in the
                // else branch below.
                this._sMensajeError=controlErrores(hashtableObtenerDatos);

                if (this._sMensajeError==null)
                {



                    // Both the key id and the masked card are required; a device read always
                    // counts as swiped, so the entry mode becomes "022".
                    if(!hashtableObtenerDatos.containsKey("IDLLAVE"))
                    {
                        throw new SomeException ("Error en PinPad");
                    }



                    if(hashtableObtenerDatos.containsKey("TARJETA_ENMASCARADA"))
                    {
                        _sNumeroTarjeta=(String)hashtableObtenerDatos.get("TARJETA_ENMASCARADA");
                        sModoEntrada="022";
                    }
                    else
                    {
                        throw new SomeException ("Error en PinPad");
                    }



                    if(hashtableObtenerDatos.containsKey("TARJETAHABIENTE"))
                    {
                        _sNombreTarjeta=(String)hashtableObtenerDatos.get("TARJETAHABIENTE");
                    }



                    if(hashtableObtenerDatos.containsKey("TRACK2"))
                    {
                        sCampo122=(String)hashtableObtenerDatos.get("TRACK2");
                    }


                    if(hashtableObtenerDatos.containsKey("TRACK1"))
                    {
                        sCampo125=(String)hashtableObtenerDatos.get("TRACK1");
                    }





                    //Creación del Campo 121

                    sCampo121="1"+hashtableObtenerDatos.get("IDLLAVE");




                    // The first six characters of the masked card are the BIN; if no range holds
                    // it, no CVV, amount confirmation or fixed amount is applied.
                    Contenedor contenedor = validarRangoBin(_sNumeroTarjeta.substring(0, 6), _hashtableConfiguracion);


                    if (contenedor != null)
                    {

                        // A CVV setting of 1 asks the device with "3" and 2 with "4"; any other
                        // nonzero value leaves cvv null and raises the error below.
                        if (contenedor.getCvv() != 0)
                        {

                            serial.connect(this._sPuertoCOM, 38400, 8, 1, 0);
                            String cvv = null;

                            if (contenedor.getCvv() == 1)
                            {
                                cvv = serial.obtenerCVV(_sLlaveTrabajo, "3");

                            }
                            else if (contenedor.getCvv() == 2)
                            {
                                cvv = serial.obtenerCVV(_sLlaveTrabajo, "4");

                            }


                            if (cvv == null)
                            {
                                throw new SomeException ("Error al solicitar CVV");
                            }


                            // The device CVV is appended right after the key id, with "FFFF" in
                            // field 48 as in the non-pinpad path.
                            sCampo121 = sCampo121 + cvv;

                            _ISOMsg.set(48, "FFFF");

                        }



                        // Request type "03" skips the fixed amount completely.
                        if(_sTipoTransaccion.compareTo("03")!=0)
                        {


                            // Confirmation reply 0 applies the configured amount, 3 aborts, and
                            // any other reply keeps the fixed amount from the request.
                            if (contenedor.getConfirmarMonto() == 1)
                            {
                                serial.connect(this._sPuertoCOM, 38400, 8, 1, 0);
                                int respuestaMonto = serial.confimacionMonto();

                                if (respuestaMonto == 0)
                                {
                                    // The configured amount loses its '.' and is left-padded to
                                    // 12, e.g. "1.50" gives "000000000150".
                                    _sMontoFijo = Util.padleft(contenedor.getMontoFijo().replace(".", ""), 12, '0');


                                }
                                else if (respuestaMonto == 3)
                                {
                                    throw new SomeException ("Tiempo de espera excedido");

                                }


                            }
                            else
                            {
                                _sMontoFijo = Util.padleft(contenedor.getMontoFijo().replace(".", ""), 12, '0');
                            }


                            // Both values are in cents: "000000001000" (10.00) plus "000000000150"
                            // (1.50) gives 11.50, and removing both ',' and '.' drops the decimal
                            // separator whatever the locale, so the result is "000000001150".
                            if (_sMontoFijo != null && _sMontoFijo.length() > 0)
                            {
                                dMontoBase = Double.parseDouble(sMonto) / 100;
                                dMontoBase += Double.parseDouble(_sMontoFijo) / 100;

                                sMonto = Util.padleft(decimalFormat.format(dMontoBase).replace(",", "").replace(".", ""), 12, '0');


                            }

                        }



                    }

                }
                else
                {
                    throw new SomeException ("Error: "+_sMensajeError);
                }

            }


            // Fields 121, 122 and 125 are set only when non-empty; 122 and 125 hold the hex
            // strings converted to bytes.
            if(sCampo121.length()>0)
            {
                _ISOMsg.set(121,sCampo121);    // LLave Identificadora + Cvv2 (Si se envio en trama plana)
            }


            if(sCampo122.length()>0)
            {
                _ISOMsg.set(122,Util.hex2byte(sCampo122));    //Track2
            }

            _ISOMsg.set(123,Util.hex2byte(_sLlaveTrabajo));    //Llave de Trabajo

            if(sCampo125.length()>0)
            {
                _ISOMsg.set(125, Util.hex2byte(sCampo125));   //Track1
            }

        }


        // Only non-empty amounts go into field 114; any failure is rethrown as SomeException with
        // the same message.
        try
        {
            if(sMontoIva.length()>0)
                camposAdicionales.setIVA(sMontoIva);
            if(sMontoServicio.length()>0)
                camposAdicionales.setServicios(sMontoServicio);
            if(_sMontoFijo.length()>0)
                camposAdicionales.setMontoFijo(_sMontoFijo);
            if(sMontoPropina.length()>0)
                camposAdicionales.setPropina(sMontoPropina);
            if(sMontoCashOver.length()>0)
                camposAdicionales.setCashOver(sMontoCashOver);
            _ISOMsg.set(114,camposAdicionales.toISOHiCC());  // Campo 114 Campos Adicionales

        }
        catch(Exception ex)
        {
            throw new SomeException (ex.getMessage());
        }

        // Set last because the pinpad branch may have changed both the amount and the entry mode.
        _ISOMsg.set(4, sMonto);
        _ISOMsg.set(22, sModoEntrada);

    }

    /**
     * Builds the flat response. Each reply text field is padded with spaces or cut to its width so
     * that later offsets stay fixed; field 39 and a matching field 41 are required.
     */
    private String cnvResString(ISOMsg isoMsg) throws SomeException
    {

        String sCodigoRespuesta="";
        String sMensajeRespuesta="";
        String sNumeroAutorizacion="";
        String sMontoInteres="";
        String sMensajesPremiosPublicidad="";
        String sComisionCuotaFacil="";

        String sGrupoTarjeta="";
        String sAdquirente="";
        String sMidAdquirente="";
        String sTidAdquirente="";
        CamposAdicionales camposAdicionales = null;


        // A present field whose value is null is treated as empty, then fitted to 60 characters.
        if (isoMsg.hasField(105))
            sGrupoTarjeta=isoMsg.getString(105)==null?"":isoMsg.getString(105);

        //Se rellena el espacio en blanco faltante hasta completar 60 caracteres.
        if (sGrupoTarjeta.length()<60)
            while (sGrupoTarjeta.length()<60)sGrupoTarjeta+=" ";

        // Se extrae al campo hasta los 60 caracteres.
        if (sGrupoTarjeta.length()>60)
            sGrupoTarjeta=sGrupoTarjeta.substring(0, 60);



        if (isoMsg.hasField(106))
            sAdquirente=isoMsg.getString(106)==null?"":isoMsg.getString(106);

        //Se rellena el espacio en blanco faltante hasta completar 60 caracteres.
        if (sAdquirente.length()<60)
            while (sAdquirente.length()<60)sAdquirente+=" ";

        // Se extrae al campo hasta los 60 caracteres.
        if (sAdquirente.length()>60)
            sAdquirente=sAdquirente.substring(0, 60);


        if (isoMsg.hasField(107))
            sMidAdquirente=isoMsg.getString(107)==null?"":isoMsg.getString(107);

        //Se rellena el espacio en blanco faltante hasta completar 15 caracteres.
        if (sMidAdquirente.length()<15)
            while (sMidAdquirente.length()<15)sMidAdquirente+=" ";

        // Se extrae al campo hasta los 15 caracteres.
        if (sMidAdquirente.length()>15)
            sMidAdquirente=sMidAdquirente.substring(0, 15);



        if (isoMsg.hasField(108))
            sTidAdquirente=isoMsg.getString(108)==null?"":isoMsg.getString(108);

        //Se rellena el espacio en blanco faltante hasta completar 8 caracteres.
        if (sTidAdquirente.length()<8)
            while (sTidAdquirente.length()<8)sTidAdquirente+=" ";

        // Se extrae al campo hasta los 8 caracteres.
        if (sTidAdquirente.length()>8)
            sTidAdquirente=sTidAdquirente.substring(0, 8);



        if (isoMsg.hasField(116))
        {
            sMensajeRespuesta=isoMsg.getString(116);
        }

        //Se rellena el espacio en blanco faltante hasta completar 20 caracteres.
        while (sMensajeRespuesta.length()<20)
            sMensajeRespuesta+=" ";

        // Se extrae al campo hasta los 20 caracteres.
        if (sMensajeRespuesta.length()>20)
            sMensajeRespuesta=sMensajeRespuesta.substring(0, 20);




        //Revision de la respuesta (0410) a un reverso 0400
        //Obtener campo 39
        if (isoMsg.hasField(39))
        {
            sCodigoRespuesta=isoMsg.getString(39);


            // A 0410 reversal reply with code "91" is rejected, not returned.
            if(isoMsg.getMTI().compareTo("0410")==0 && isoMsg.getString(39).compareTo("91")==0)
            {
                throw new SomeException ("Respondio BCO FUERA DE LINEA en reversa");
            }

        }
        else
            throw new SomeException ("No existe campo 39 en respuesta ISO");

        //Obtener campo 38
        if (isoMsg.hasField(38))
        {
            sNumeroAutorizacion=isoMsg.getString(38);
        }
        else
            sNumeroAutorizacion="      ";



        //Obtener campo 114
        if (isoMsg.hasField(114))
        {

            try
            {
               // A field 114 that cannot be parsed becomes a SomeException with a fixed message.
               camposAdicionales = new CamposAdicionales(1, isoMsg.getString(114));
            }
            catch(Exception ex)
            {

               throw new SomeException("Error al convertir campos Adicionales");
            }

            
          sMontoInteres = camposAdicionales.getIntereses();

            sComisionCuotaFacil= camposAdicionales.getMontoFijo();

            if (sMontoInteres==null)
                sMontoInteres="";

            if (sComisionCuotaFacil==null)
                sComisionCuotaFacil="";

            

            // Missing interest or fixed-fee values become twelve spaces.
            while (sMontoInteres.length()<12)
                sMontoInteres+=" ";

            while (sComisionCuotaFacil.length()<12)
                sComisionCuotaFacil+=" ";
        }
        else
        {
            // Without field 114 both values are empty, so each ends as twelve spaces.
            while (sMontoInteres.length()<12)
                sMontoInteres+=" ";

            if (sMontoInteres.length()>12)
                sMontoInteres=sMontoInteres.substring(0, 12);

            while (sComisionCuotaFacil.length()<12)
                sComisionCuotaFacil+=" ";

            if (sComisionCuotaFacil.length()>12)
                sComisionCuotaFacil=sComisionCuotaFacil.substring(0, 12);
        }




        if (isoMsg.hasField(115))
        {
            sMensajesPremiosPublicidad=isoMsg.getString(115);
        }

        // Advertising text fitted to 80 characters.
        while (sMensajesPremiosPublicidad.length()<80)
            sMensajesPremiosPublicidad+=" ";
        if (sMensajesPremiosPublicidad.length()>80)
            sMensajesPremiosPublicidad=sMensajesPremiosPublicidad.substring(0, 80);


        //Validacion Terminal ID de MSG par con Tramaplana
        if (isoMsg.hasField(41))
        {
            // The reply must name the same terminal that was sent; otherwise no response string is
            // produced.
            if (isoMsg.getString(41).compareTo(this._sTerminalId)==0)
            {

                // Instance fields are masked and padded in place, so the response should be built
                // only once per request.
                _sNumeroTarjeta=protegeTarjeta(_sNumeroTarjeta);


                if (_sNumeroTarjeta.length()>20)
                    _sNumeroTarjeta=_sNumeroTarjeta.substring(0, 20);
                else if (_sNumeroTarjeta.length()<20)
                    while (_sNumeroTarjeta.length()<20)_sNumeroTarjeta+=" ";

                if (_sMontoFijo.length()>12)
                    _sMontoFijo=_sMontoFijo.substring(0, 12);
                else if (_sMontoFijo.length()<12)
                    while (_sMontoFijo.length()<12)_sMontoFijo+=" ";

                if (_sNombreTarjeta.length()>40)
                    _sNombreTarjeta=_sNombreTarjeta.substring(0, 40);
                else if (_sNombreTarjeta.length()<40)
                    while (_sNombreTarjeta.length()<40)_sNombreTarjeta+=" ";

                // Order: type, response code, message(20), sequence, time, date, authorization,
                // terminal, interest(12), fee(12), ads(80), group(60), acquirer(60), acquirer
                // MID(15), acquirer TID(8), masked card(20), fixed amount(12), name(40).
                return (_sTipoTransaccion+sCodigoRespuesta+sMensajeRespuesta+_sSecuencial+_sHora+
                        _sFecha+sNumeroAutorizacion+_sTerminalId+sMontoInteres+sComisionCuotaFacil+
                        sMensajesPremiosPublicidad+sGrupoTarjeta+sAdquirente+sMidAdquirente+sTidAdquirente+
                        _sNumeroTarjeta+_sMontoFijo+_sNombreTarjeta);

            }
            else
                throw new SomeException ("Terminal ID no concuerda con el terminal enviado");



        }
        else
            throw new SomeException ("Terminal ID no se encuentra en la respuesta");

    }




    /**
     * Sends _ISOMsg and returns the flat response; a timeout, I/O error or invalid reply ends in
     * SomeException.
     */
    public String EnvioRequerimiento()throws com.calrerel.exception.SomeException
    {
        String sError="";
        // Store-and-forward directory under the working directory, used on timeout and handed to
        // Posteo.
        String sRuta = System.getProperties().getProperty("user.dir") + File.separator + "StoreAndForward" + File.separator;
        if(this.getsTramaPlanaRequerimiento().length()!=_LengthTramaPlana)
        {
        return "";
        }
        InputStream is=null;
        OutputStream out=null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Socket socket=null;
        int dataLen=0;
        boolean nuevo=true;
        boolean infPegada=false;
        int dataRecibidaOld=0;
        byte[] inData = new byte[65535];     //para los datos leidos del socket
        byte[] dataPrc = null;                 //para los datos que se van a procesar

        int bytesLen2=0;
        boolean grabaCola = true;

        byte[] Datos = new byte[255];
        byte[] inDataOld = new byte[65535];   //para los datos pendientes de una lectura anterior

        int port = this.getPuerto();
        InetAddress IP = null;


        try
        {
            IP = InetAddress.getByName(this._sIp);

            baos.flush();
            // The frame body is a fixed 5-byte header followed by the packed message.
            baos.write(Util.hex2byte("6000081000"));
            baos.write(this._ISOMsg.pack());

            byte[] datos = baos.toByteArray();
            int Lenth = datos.length;


            // With mode 2 the length prefix counts its own two bytes.
            int tipo = this.getTalla();

            if (tipo != 0)
            {
                if (tipo == 2)
                {
                    Lenth += 2;
                }
            }



            baos.reset();
            baos.flush();
            // Length as four hex digits sent as two bytes, e.g. 300 gives "012c", so the bytes
            // 0x01 0x2C.
            baos.write(Util.hex2byte(Util.zeropad(Integer.toHexString(Lenth),4)));
            baos.write(datos);

            datos = baos.toByteArray();
            socket = new Socket(IP, port);

            // The timeout applies to each read below; when it expires, the SocketTimeoutException
            // branch runs.
            socket.setSoTimeout(this._iTimeOut);



            is = socket.getInputStream();
            out = socket.getOutputStream();



            out.write(baos.toByteArray());

            // Logs the packed form of the copy from Util.checkProtectedClone instead of _ISOMsg
            // itself.
            if (this._iGrabaLog == 1)
            {
                Util.mensaje("OUTPUT:" + (new String(Util.checkProtectedClone(
                        this._ISOMsg).pack())), "LogTramas",
                             "log");
            }


            // Reassembles one reply from reads of up to 255 bytes. E.g. with a prefix of 300, the
            // first read of 255 bytes gives 253 < 300 and is saved; a second read of 47 is
            // appended, 302 - 2 = 300 matches, and the loop ends.
            do
            {


                int dataRecibidaNume = is.read(Datos);

                // A negative count means the peer closed the connection.
                if (dataRecibidaNume < 0) throw new SomeException ("Error en la Lectura del Socket");

                System.arraycopy(Datos, 0, inData, 0, dataRecibidaNume);




                if (infPegada)
                {
                    nuevo = false;
                    // Stops the joined data from exceeding the 65535-byte holding buffer.
                    if (dataRecibidaOld + dataRecibidaNume > inDataOld.length)
                        throw new SomeException ("Longitud de mensaje de respuesta no es valida");
                    System.arraycopy(inData, 0, inDataOld, dataRecibidaOld, dataRecibidaNume);
                    System.arraycopy(inDataOld, 0, inData, 0, (dataRecibidaOld + dataRecibidaNume));
                    dataRecibidaNume = dataRecibidaOld + dataRecibidaNume;
                }

                // The length is read only from the first chunk of a reply; later chunks keep that
                // dataLen.
                if ((nuevo))
                {
                    // Los dos primeros bytes indican la longitud del mensaje
                    if ((dataRecibidaNume > 1) && (tipo != 0))
                    {
                        dataLen = Util.LengthMsg(inData, 0, 2,'H');
                        bytesLen2=2;
                        if (tipo == 2)
                            dataLen -= 2;
                    } else {
                        dataLen = 1;
                    }

                }



                // More bytes than declared: the reply is complete, and the extra bytes are saved.
                if ((dataRecibidaNume-bytesLen2) > dataLen)
                {
                    infPegada = true;
                    grabaCola = true;
                    dataRecibidaOld = (dataRecibidaNume - dataLen-bytesLen2);
                    dataRecibidaNume = dataRecibidaOld;
                    System.arraycopy(inData, dataLen + 2, inDataOld, 0, dataRecibidaOld);
                }
                else if ((dataRecibidaNume-bytesLen2) < dataLen)
                {
                    nuevo = false;
                    grabaCola = false;
                    infPegada = true;

                    dataRecibidaOld = dataRecibidaNume;
                    System.arraycopy(inData, 0, inDataOld, 0, dataRecibidaNume);

                }
                else if ((dataRecibidaNume-bytesLen2) == dataLen)
                {
                    infPegada = false;
                    grabaCola = true;
                }
                // With no length prefix, a single read is taken as the whole reply.
                if (tipo == 0)
                    grabaCola = true;
            }
            while (!grabaCola);

            // The reply must hold at least the 5-byte header and fit in the buffer.
            if (dataLen < 5 || dataLen + 2 > inData.length)
                throw new SomeException ("Longitud de mensaje de respuesta no es valida");

            dataPrc = new byte[dataLen-5];

            // Skips the 2 length bytes and the 5 header bytes, e.g. dataLen 300 copies 295 bytes
            // from offset 7.
            System.arraycopy(inData, 7, dataPrc, 0,dataLen-5);

            out.close();
            is.close();
            socket.close();

        }
          catch (SocketTimeoutException e)
        {      //Exception Produced when the evaluated transaction is Sale
            // Only processing code "003000" is stored: the packed request is hex-encoded, padded,
            // 3DES-encrypted under the KEK halves from Security and written as a hidden .saf file,
            // and then Posteo is started; every timeout still ends in SomeException.
            if (_ISOMsg.getString(3).compareTo("003000") == 0)
            {
                sError=sError+e.getLocalizedMessage()+""+e.getMessage();
                try
                {
                    String sPosteo = Encryption.encriptar3DES(
                            Util.padMultiplo(
                            Util.hexString(this._ISOMsg.pack()), 16, "1C"),
                            Security.getsLlaveKEKIzquierda(),
                            Security.getsLlaveKEKDerecha());

                    File file = new File(sRuta);
                    file.mkdirs();

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss");
                    String sFecha = simpleDateFormat.format(new Date());
                    // The name joins the message's toString, the lot from field 112 and the
                    // current HHmmss time.
                    String sFileName = sRuta + _ISOMsg.toString()
                            + _ISOMsg.getString(112) + sFecha + ".saf";

                    new GrabaArchivo(sFileName, sPosteo, false).start();

                    // Runs the Windows attrib command to mark the file hidden.
                    Runtime.getRuntime().exec(new String[] {"attrib", "+H", sFileName});
                    new Posteo(sRuta, _sIp, port, this._iTimeOut, this._iGrabaLog, this._iGrabaMsg).start();

                    if (out != null)
                        out.close();

                    if (is != null)
                        is.close();

                    if (socket != null)
                        socket.close();

                }
                catch (NoSuchAlgorithmException ex)
                {
                    // Crypto errors are only added to the text; the throw after this block still
                    // reports the timeout.
                    sError=sError+"\t"+ex.getLocalizedMessage()+"" +ex.getMessage();

                }
                catch (JCEHandlerException ex)
                {
                    sError=sError+"\t"+ex.getLocalizedMessage()+"" +ex.getMessage();

                }
                catch (IOException ex)
                {
                    sError=sError+ex.getLocalizedMessage()+""+ex.getMessage();
                    throw new  SomeException (sError);
                }
                catch (Exception ex)
                {
                    sError=sError+ex.getLocalizedMessage()+""+ex.getMessage();
                    throw new  SomeException (sError);
                }
            }
            throw new  SomeException (sError);
        }
        catch(IOException e)
        {
          sError=sError+e.getLocalizedMessage()+""+e.getMessage();
          throw new  SomeException (sError);
        }
        finally
        {
            //El socket se cierra tambien cuando la lectura falla
            try
            {
                // Runs on every path, so the socket is closed even when reading fails.
                if (socket != null)
                    socket.close();
            }
            catch (IOException e)
            {
            }
        }



        try
        {
        baos.reset();
        baos.flush();  }
          catch(IOException e)
        {
          sError=sError+e.getLocalizedMessage()+""+e.getMessage();
          throw new  SomeException (sError);
        }

        // Overwrites the request fields in _ISOMsg with the reply.
        this._ISOMsg.unpack(dataPrc);


        if (this._iGrabaLog == 1)
        {
            Util.mensaje("INPUT :" + (new String(Util.checkProtectedClone(
                    this._ISOMsg).pack())), "LogTramas",
                         "log");
        }

        String _respuestaISO = cnvResString(this._ISOMsg);

        // After a good reply a Posteo thread is started over the same store-and-forward directory.
        new Posteo(sRuta, _sIp, port, this._iTimeOut, this._iGrabaLog, this._iGrabaMsg).start();


        if (_respuestaISO.length() > 0)
            return _respuestaISO;
        else
            return "";
    }

    public String getIp()
    {
        return _sIp;
    }

    public void setIp(String ip)
    {
        this._sIp=ip;
    }


    public int getPuerto()
    {
        return _iPuerto;
    }

    public void setPuerto(int puerto)
    {
        this._iPuerto=puerto;
    }

    /**
     * Returns milliseconds, not the seconds given to the constructors.
     */
    public int getTimeoutPos()
    {
        return _iTimeOut;
    }

    /**
     * Takes milliseconds directly, unlike the constructors.
     */
    public void setTimeoutPos(int timeoutPos)
    {
        this._iTimeOut=timeoutPos;
    }

    public int getTalla()
    {
        return _iTalla;
    }

    public void setTalla(int talla)
    {
        this._iTalla=talla;
    }

    public int getBitmap()
    {
        return _iBitmap;
    }

    public void setBitmap(int Bitmap)
    {
        this._iBitmap=Bitmap;
    }

    public String getMapaBits()
    {
        return _sMapaBits;
    }

    public void setMapaBits(String MapaBits)
    {
        this._sMapaBits=MapaBits;
    }


    public String getsTramaPlanaRequerimiento()
    {
        return _sTramaPlanaRequerimiento;
    }

    /**
     * Does not parse again: _ISOMsg keeps the old request, and a value that is not 304 characters
     * long makes EnvioRequerimiento return "".
     */
    public void setsTramaPlanaRequerimiento(String trama)
    {
        this._sTramaPlanaRequerimiento=trama;
    }


    public String getRespuesta()
    {
        return _sTramaPlanaRespuesta;
    }

    public void setRespuesta(String respuesta)
    {
        this._sTramaPlanaRespuesta=respuesta;
    }


    /**
     * Walks Integer keys 0 to size-1 and returns the first Contenedor whose inclusive range holds
     * the BIN, e.g. 450000 matches 400000-499999; it returns null when none matches or the table
     * is empty.
     */
    public Contenedor validarRangoBin(String bin, Hashtable hashtableConfiguracion)
    {
        Contenedor contenedor = null;

        for (int i = 0; i < hashtableConfiguracion.size(); i++)
        {
            contenedor = (Contenedor) hashtableConfiguracion.get(i);

            // A BIN that is not numeric throws NumberFormatException while the table is being
            // walked.
            int iBin = Integer.parseInt(bin.trim());
            int iBinInicial = Integer.parseInt(contenedor.getBinInicial());
            int iBinFinal = Integer.parseInt(contenedor.getBinFinal());



            if(iBin>=iBinInicial && iBin<=iBinFinal)
            {
                return contenedor;
            }
        }


        return null;
    }


    //Enmascaramiento de Numero de Tarjeta
    public static String protegeTarjeta(String sNumeroTarjeta)throws SomeException
    {
        String sNumeroTarjetaEnmascarada="";
        int iTamanoRelleno=0;

        iTamanoRelleno=sNumeroTarjeta.length();

        // Longer than 12 keeps the first 6 and last 3 characters with 'X' between, e.g. 16
        // characters give 6 + 7 X + 3; an empty input gives "".
        if (iTamanoRelleno>12)
        {
            sNumeroTarjetaEnmascarada=sNumeroTarjeta.substring(0,6)+Util.padleft("", iTamanoRelleno-9, 'X')+sNumeroTarjeta.substring(iTamanoRelleno-3);
        }
        else if (iTamanoRelleno>0)
        {
            // Lengths of 1 to 12 keep no digits of the card, only the padleft output.
            sNumeroTarjetaEnmascarada=Util.padleft("", iTamanoRelleno-9, 'X');
        }

        return sNumeroTarjetaEnmascarada;
    }




  /**
   * Splits only when the separator appears at least twice; otherwise it returns null. E.g. "A^B^C"
   * gives pieces at 0-1, 2-3 and 4-5, so ["A","B","C"].
   */
  public static String[] extraeDatos(String sCadena,char sSeparador)
    {
        String[] sListas=null;


        int iIndice=0;
        int iPosicionAnterior=0;

        Hashtable hashtable=new Hashtable();

        int iPosicion =sCadena.indexOf(sSeparador);
        int iPosicionUltima=sCadena.lastIndexOf(sSeparador);

        if (iPosicion> -1 &&iPosicion<iPosicionUltima)
        {
            iPosicion=0;
            while (iPosicion<=iPosicionUltima)
            {


              // A missing next separator means the last piece runs to the end of the string.
              iPosicion=sCadena.indexOf(sSeparador,iPosicion+1);

               if(iPosicion==-1)
                   iPosicion=sCadena.length();

                hashtable.put(Integer.toString(iIndice),sCadena.substring(iPosicionAnterior, iPosicion));


                iPosicionAnterior=iPosicion+1;
                iIndice++;
            }

            sListas=new String[iIndice];

            for (int i=0;i<iIndice;i++)
            {
                sListas[i]=(String) hashtable.get(Integer.toString(i));
            }
        }


        return sListas;
    }



    /**
     * Tries each separator in turn until one splits the track, then takes the middle piece of an
     * odd count greater than one; e.g. "B12^NAME^34" gives "NAME", and even counts give "".
     */
    public static String extraeTarjetaHabiente(String sInfoTrack1)
    {


        String sTarjetaHabiente="";
        String[] sListas=null;


        sListas=extraeDatos(sInfoTrack1,SEPARADOR01);

        if (sListas==null)
        {

            sListas=extraeDatos(sInfoTrack1,SEPARADOR02);
            if (sListas==null)
            {

                sListas=extraeDatos(sInfoTrack1,SEPARADOR03);
                if (sListas==null)
                {

                    sListas=extraeDatos(sInfoTrack1,SEPARADOR04);
                    if (sListas==null)
                    {

                        sListas=extraeDatos(sInfoTrack1,SEPARADOR05);

                    }

                }

            }

        }

        if (sListas!=null)
            if (sListas.length>1)
                if(sListas.length%2!=0)
                    sTarjetaHabiente=sListas[sListas.length/2];



        return sTarjetaHabiente;
    }






}
