/*
 * Static helpers for single DES and two-key triple DES, with DES keys given as hex text, plus a
 * byte-wise string comparison. Each cipher method asks Cipher.getInstance("DES") only for its
 * provider and hands that to a JCEHandler. Triple DES chains that handler's encryptData and
 * decryptData with the left key, the right key, then the left key again. Data in hex goes through
 * Util.hex2byte on the way in and Util.hexString on the way out. When it catches a provider or
 * handler exception, a method starts an EscrituraThread with a time stamp, its own name and the
 * message, then returns null, so callers must check for null.
 */
package com.calrerel.config;

import com.calrerel.exception.JCEHandlerException;
import com.calrerel.lib.Util;
import com.calrerel.seg.JCEHandler;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class encripcion {

    /**
     * Compares the default-charset bytes of both strings: lengths must match, and then every
     * position must be equal. A byte in palabra2 equal to (byte) -65 counts as a match at that
     * position whatever palabra1 holds there.
     */
    public static boolean comparacion(String palabra1, String palabra2) {

        boolean comparacion = true;

        byte[] p1 = palabra1.getBytes();
        byte[] p2 = palabra2.getBytes();

        comparacion = p1.length == p2.length;

        if (comparacion) {

            for (int i = 0; i < p1.length; i++) {
                // The flag is recomputed at each position and the loop breaks on the first
                // mismatch, so a true result means every position passed.
                comparacion = p1[i] == p2[i];
                if (p2[i] == (byte) -65) {
                    comparacion = true;
                }
                if (!comparacion) {
                    break;
                }
            }

        }

        return comparacion;
    }

    /**
     * DESencriptar con 3DES
     */
    public static byte[] desencriptar3DES(byte[] dataEncriptada, Key llaveIzquierda, String llaveDerecha) throws JCEHandlerException {

        byte[] desencriptado = null;

        try {
            // This Cipher is used only for getProvider; the actual DES operations run inside
            // JCEHandler.
            Cipher cipher = Cipher.getInstance("DES");
            JCEHandler jceHandler = new JCEHandler(cipher.getProvider());

            // Here the left key arrives as a ready Key and only the right key is built from hex,
            // unlike the String overloads.
            Key izqKey = llaveIzquierda;
            Key derKey = new SecretKeySpec(Util.hex2byte(llaveDerecha), "DES");

            // Decrypt with the left key, encrypt with the right, decrypt with the left again, the
            // inverse of the order in encriptar3DES; the raw bytes are returned, not hex.
            desencriptado = jceHandler.decryptData(jceHandler.encryptData(jceHandler.decryptData(dataEncriptada, izqKey), derKey), izqKey);

        } catch (NoSuchAlgorithmException ex) {
            // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 19
            // are the HH:mm:ss time; the log write runs on its own thread and the method then
            // returns null.
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptar3DES " + ex.getMessage()).start();
        } catch (NoSuchPaddingException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptar3DES " + ex.getMessage()).start();

        } catch (JCEHandlerException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptar3DES " + ex.getMessage()).start();
        }

        return desencriptado;
    }

    /**
     * DESencriptar con 3DES
     */
    public static String desencriptar3DES(String dataEncriptada, String llaveIzquierda, String llaveDerecha) {

        String desencriptado = null;

        try {
            Cipher cipher = Cipher.getInstance("DES");
            JCEHandler jceHandler = new JCEHandler(cipher.getProvider());

            Key izqKey = new SecretKeySpec(Util.hex2byte(llaveIzquierda), "DES");
            Key derKey = new SecretKeySpec(Util.hex2byte(llaveDerecha), "DES");

            // Hex ciphertext goes in and hex plaintext comes out, using the same left, right, left
            // decrypt-encrypt-decrypt chain with both keys parsed from hex.
            desencriptado = Util.hexString(jceHandler.decryptData(jceHandler.encryptData(jceHandler.decryptData(Util.hex2byte(dataEncriptada), izqKey), derKey), izqKey));

        } catch (NoSuchAlgorithmException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptar3DES " + ex.getMessage()).start();
        } catch (NoSuchPaddingException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptar3DES " + ex.getMessage()).start();

        } catch (JCEHandlerException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptar3DES " + ex.getMessage()).start();
        }

        return desencriptado;
    }

    /**
     * Encriptar con 3DES
     */
    public static String encriptar3DES(String dataDesencriptada, String llaveIzquierda, String llaveDerecha) {

        String encriptado = null;

        try {
            Cipher cipher = Cipher.getInstance("DES");
            JCEHandler jceHandler = new JCEHandler(cipher.getProvider());

            Key izqKey = new SecretKeySpec(Util.hex2byte(llaveIzquierda), "DES");
            Key derKey = new SecretKeySpec(Util.hex2byte(llaveDerecha), "DES");

            // Encrypt with the left key, decrypt with the right, encrypt with the left; with equal
            // left and right keys this reduces to a single DES encryption.
            encriptado = Util.hexString(jceHandler.encryptData(jceHandler.decryptData(jceHandler.encryptData(Util.hex2byte(dataDesencriptada), izqKey), derKey), izqKey));

        } catch (NoSuchAlgorithmException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.encriptar3DES " + ex.getMessage()).start();
        } catch (NoSuchPaddingException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.encriptar3DES " + ex.getMessage()).start();

        } catch (JCEHandlerException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.encriptar3DES " + ex.getMessage()).start();
        }

        return encriptado;
    }

    /**
     * Encriptar con 3DES
     */
    public static String encriptar3DES(byte[] dataDesencriptada, String llaveIzquierda, String llaveDerecha) {

        String encriptado = null;

        try {
            Cipher cipher = Cipher.getInstance("DES");
            JCEHandler jceHandler = new JCEHandler(cipher.getProvider());

            Key izqKey = new SecretKeySpec(Util.hex2byte(llaveIzquierda), "DES");
            Key derKey = new SecretKeySpec(Util.hex2byte(llaveDerecha), "DES");

            // Same chain as the String overload, but the plaintext is already raw bytes and is not
            // parsed from hex; only the result is hex.
            encriptado = Util.hexString(jceHandler.encryptData(jceHandler.decryptData(jceHandler.encryptData(dataDesencriptada, izqKey), derKey), izqKey));

        } catch (NoSuchAlgorithmException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.encriptar3DES " + ex.getMessage()).start();
        } catch (NoSuchPaddingException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.encriptar3DES " + ex.getMessage()).start();

        } catch (JCEHandlerException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.encriptar3DES " + ex.getMessage()).start();
        }

        return encriptado;
    }

    /**
     * DESencriptar con DES
     */
    public static String desencriptarDES(String dataEncriptada, String llaveIzquierda) {

        String desencriptado = null;

        try {
            Cipher cipher = Cipher.getInstance("DES");
            JCEHandler jceHandler = new JCEHandler(cipher.getProvider());

            Key izqKey = new SecretKeySpec(Util.hex2byte(llaveIzquierda), "DES");

            // Single DES decryption with the left key alone; input and output are hex.
            desencriptado = Util.hexString(jceHandler.decryptData(Util.hex2byte(dataEncriptada), izqKey));

        } catch (NoSuchAlgorithmException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptarDES " + ex.getMessage()).start();
        } catch (NoSuchPaddingException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptarDES " + ex.getMessage()).start();
        } catch (JCEHandlerException ex) {
            new EscrituraThread(new Date().toString().substring(11, 19) + " encripcion.desencriptarDES " + ex.getMessage()).start();
        }

        return desencriptado;
    }


}
