/*
 * Sends a request frame either to a pinpad or to a host over IP, and returns the reply string from
 * whichever handler it picks. The overloads without key arguments use Pinpad.SendPinpad when IP is
 * null, the text "null" or empty, and otherwise build a Pos and call EnvioRequerimiento. The
 * overloads with key arguments always go to Pos. Envio_requerimientoPinpad always sends through
 * Pinpad, but for RA and BB frames it first appends a host and port taken from IP.
 */
package com.calrerel.cnx;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

public class Envio {

    /**
     * The "null" test ignores case, so "NULL" also selects the pinpad, which then gets Puerto and
     * timeout.
     */
    public static String Envio_requerimiento(String IP, int Puerto,int timeout,String trama, int iGrabaLog, int iGrabaMsg) throws SomeException,Exception{
        if(IP==null || IP.equalsIgnoreCase("null") || (IP.equals(""))){
            Pinpad pinpad = new Pinpad();
            return pinpad.SendPinpad(trama, Puerto, timeout,iGrabaLog,iGrabaMsg);
        }else{
            Pos p= new Pos(IP,Puerto,timeout,trama,iGrabaLog,iGrabaMsg);
            return p.EnvioRequerimiento();
        }
    }

    /**
     * Always sends through Pos and never checks IP, passing sIdLlave, sLlaveIzquierda,
     * sLlaveDerecha and sLlaveTrabajo to its constructor.
     */
    public static String Envio_requerimiento(String IP, int Puerto,int timeout,String trama,String sIdLlave,String sLlaveIzquierda,String sLlaveDerecha,String sLlaveTrabajo,int iGrabaLog, int iGrabaMsg) throws SomeException,Exception{
        Pos p= new Pos(IP,Puerto,timeout,trama,sIdLlave,sLlaveIzquierda,sLlaveDerecha,sLlaveTrabajo,iGrabaLog,iGrabaMsg);
        return p.EnvioRequerimiento();
    }
    public static String Envio_requerimiento(String IP, int Puerto,int timeout,String trama,String sIdLlave,String sLlaveIzquierda,String sLlaveDerecha,int iGrabaLog, int iGrabaMsg) throws SomeException,Exception{
        Pos p= new Pos(IP,Puerto,timeout,trama,sIdLlave,sLlaveIzquierda,sLlaveDerecha,iGrabaLog,iGrabaMsg);
        return p.EnvioRequerimiento();
    }

    /**
     * COM reaches only the Pos constructor; on the pinpad path it is ignored and the call acts
     * like the first overload.
     */
    public static String Envio_requerimiento(String IP, int Puerto,int timeout,String trama,String COM, int iGrabaLog, int iGrabaMsg) throws SomeException,Exception{
        if(IP==null || IP.equalsIgnoreCase("null") || (IP.equals(""))){
            Pinpad pinpad = new Pinpad();
            return pinpad.SendPinpad(trama, Puerto, timeout,iGrabaLog,iGrabaMsg);
        }else{
            Pos p= new Pos(IP,Puerto,timeout,trama,COM,iGrabaLog,iGrabaMsg);
            return p.EnvioRequerimiento();
        }
    }

    public static String Envio_requerimientoPinpad(String IP, int Puerto,int timeout,String trama,String COM,String RutaBines, int iGrabaLog) throws SomeException,Exception{

        String TipoTrx="";
        try{
            // A null trama, or one shorter than two characters, throws here; the error reply then
            // has no prefix, because TipoTrx is still empty.
            TipoTrx=trama.substring(0,2);

        }catch(Exception ex){
            if(iGrabaLog==1) Util.mensaje("DEBUG : Error al obtener el tipo de transaccion " + ex.getMessage(), "LogTramas", "log");
            return TipoTrx + "ERERROR CONEXION PINPAD";
        }

        if(TipoTrx.equals("RA")||TipoTrx.equals("BB")){ // para RA y BB se agregan IP y puerto ("ip:puerto") al final de la trama
            if(IP==null || IP.equalsIgnoreCase("null") || (IP.equals(""))){
                Pinpad pinpad = new Pinpad();
                return pinpad.SendPinpad(trama, Puerto, timeout, RutaBines,iGrabaLog);
            }else{
                if (IP.length() > 0) {
                    String arrip[] = IP.split(":", -1);
                    String _ip = arrip[0];
                    String _puerto = arrip[1];
                    if (_ip.length() == 0) {
                        if(iGrabaLog==1) Util.mensaje("DEBUG : Campo _ip no viene _ip=" + _ip, "LogTramas", "log");
                        return TipoTrx + "ERERROR CONEXION PINPAD";
                    } else {
                        if (_puerto.length() == 0) {
                            if(iGrabaLog==1) Util.mensaje("DEBUG : Campo _puerto no viene _puerto=" + _puerto, "LogTramas", "log");
                            return TipoTrx + "ERERROR CONEXION PINPAD";
                        } else {
                            trama += (Envio.padRight(_ip, 15)) + (Envio.padRight(_puerto, 5));
                            Pinpad pinpad = new Pinpad();
                            return pinpad.SendPinpad(trama, Puerto, timeout, RutaBines,iGrabaLog);
                        }
                    }
                } else {
                    if(iGrabaLog==1) Util.mensaje("DEBUG : Campo IP no viene IP=" + IP, "LogTramas", "log");
                    return TipoTrx + "ERERROR CONEXION PINPAD";
                }
            }
        }else{
            Pinpad pinpad = new Pinpad();
            return pinpad.SendPinpad(trama, Puerto, timeout, RutaBines,iGrabaLog);
        }
    }

    /**
     * Left-justifies s in a field of n characters by adding spaces on the right, through a format
     * such as "%1$-15s".
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

}
