package com.calrerel.lib;

import com.calrerel.exception.SomeException;
import com.calrerel.iso.ISOMsg;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Utilitarios comunes: bitacoras, conversion hexadecimal, rellenos y EBCDIC.
 */
public final class Util {

    /** Campos con datos de tarjeta o de llaves que no se escriben en claro en la bitacora. */
    private static final int[] _CamposProtegidos = { 2, 14, 35, 45, 48, 121, 122, 123, 125 };

    private static final Charset _EBCDIC = Charset.forName("IBM1047");

    private Util() {
    }

    /**
     * Agrega una linea con fecha y hora a log/<archivo>.<extension> bajo la carpeta de trabajo.
     */
    public static void mensaje(String sMensaje, String sArchivo, String sExtension) {
        String sLinea = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + sMensaje
                + System.getProperty("line.separator");
        GrabaArchivo grabaArchivo = new GrabaArchivo(new File(carpetaLog(), sArchivo + "." + sExtension).getPath(), sLinea, true);
        grabaArchivo.start();
        try {
            // Se espera la escritura para que las lineas queden en el orden en que se generan.
            grabaArchivo.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * La carpeta log bajo la carpeta de trabajo, creada si falta.
     */
    public static File carpetaLog() {
        File carpeta = new File(System.getProperty("user.dir"), "log");
        carpeta.mkdirs();
        return carpeta;
    }

    /**
     * Dos caracteres hexadecimales por byte; una longitud impar se completa con un 0 inicial.
     */
    public static byte[] hex2byte(String s) {
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) | Character.digit(s.charAt(2 * i + 1), 16));
        }
        return b;
    }

    /**
     * Representacion hexadecimal en mayusculas.
     */
    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0x0F, 16)));
        }
        return sb.toString();
    }

    /**
     * XOR byte a byte sobre la longitud del arreglo mas corto.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] resultado = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < resultado.length; i++) {
            resultado[i] = (byte) (a[i] ^ b[i]);
        }
        return resultado;
    }

    /**
     * Rellena con ceros a la izquierda hasta iLongitud.
     */
    public static String zeropad(String s, int iLongitud) throws SomeException {
        return padleft(s, iLongitud, '0');
    }

    /**
     * Rellena con cRelleno a la izquierda hasta iLongitud; un valor mas largo es un error.
     */
    public static String padleft(String s, int iLongitud, char cRelleno) throws SomeException {
        if (s.length() > iLongitud) {
            throw new SomeException("Longitud invalida de " + s + ", maximo " + iLongitud);
        }
        StringBuilder sb = new StringBuilder(iLongitud);
        for (int i = s.length(); i < iLongitud; i++) {
            sb.append(cRelleno);
        }
        return sb.append(s).toString();
    }

    /**
     * Agrega sRelleno al final hasta que la longitud sea multiplo de iMultiplo.
     */
    public static String padMultiplo(String s, int iMultiplo, String sRelleno) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() % iMultiplo != 0) {
            sb.append(sRelleno);
        }
        return sb.toString();
    }

    /**
     * Quita el relleno 0x1C que padMultiplo agrego antes de encriptar.
     */
    public static byte[] eliminaPadeoEncripcion(byte[] b, int offset, int length) {
        int fin = offset + length;
        while (fin > offset && b[fin - 1] == 0x1C) {
            fin--;
        }
        return Arrays.copyOfRange(b, offset, fin);
    }

    /**
     * Longitud de mensaje contenida en len bytes desde posicion: 'H' la lee en hexadecimal y
     * cualquier otro tipo como digitos decimales.
     */
    public static int LengthMsg(byte[] data, int posicion, int len, char datatype) {
        String dataHex = hexString(Arrays.copyOfRange(data, posicion, posicion + len));
        return (datatype == 'H' ? Integer.parseInt(dataHex, 16) : Integer.parseInt(dataHex));
    }

    public static void asciiToEbcdic(String s, byte[] b, int offset) {
        byte[] ebcdic = s.getBytes(_EBCDIC);
        System.arraycopy(ebcdic, 0, b, offset, ebcdic.length);
    }

    public static String ebcdicToAscii(byte[] b, int offset, int len) {
        return new String(b, offset, len, _EBCDIC);
    }

    /**
     * Copia del mensaje para la bitacora de tramas, con los datos de tarjeta, CVV y llaves
     * enmascarados sin cambiar su longitud, de modo que se sigue pudiendo empaquetar.
     */
    public static ISOMsg checkProtectedClone(ISOMsg isoMsg) {
        ISOMsg copia = (ISOMsg) isoMsg.clone();
        for (int i = 0; i < _CamposProtegidos.length; i++) {
            int campo = _CamposProtegidos[i];
            Object valor = copia.getValue(campo);
            if (valor instanceof byte[]) {
                copia.set(campo, new byte[((byte[]) valor).length]);
            } else if (valor != null) {
                char[] enmascarado = new char[((String) valor).length()];
                Arrays.fill(enmascarado, '*');
                copia.set(campo, new String(enmascarado));
            }
        }
        return copia;
    }
}
