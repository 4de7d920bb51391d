/*
 * Wraps JCE DES in ECB mode without padding, always through the provider given at construction.
 * Encrypting and decrypting share doCipher. Key generation accepts only a 64-bit length. Every
 * GeneralSecurityException is rethrown as a JCEHandlerException that carries only the original
 * message.
 */
package com.calrerel.seg;

import com.calrerel.exception.JCEHandlerException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Operaciones DES simples (ECB, sin relleno) a traves del proveedor indicado.
 */
public class JCEHandler {

    /**
     * Each Cipher and KeyGenerator lookup in this class goes through this provider.
     */
    private final Provider _provider;

    public JCEHandler(Provider provider) {
        _provider = provider;
    }

    public byte[] encryptData(byte[] data, Key key) throws JCEHandlerException {
        return doCipher(Cipher.ENCRYPT_MODE, data, key);
    }

    public byte[] decryptData(byte[] data, Key key) throws JCEHandlerException {
        return doCipher(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * Genera una llave DES nueva; 64 es la unica longitud (con paridad) que se maneja.
     */
    public SecretKey generateDESKey(short keyLength) throws JCEHandlerException {
        // Any value other than 64 is rejected before any JCE call, so a 56 or 128 request fails
        // even though DES keys have 56 effective bits.
        if (keyLength != 64) {
            throw new JCEHandlerException("Longitud de llave DES no soportada: " + keyLength);
        }
        try {
            return KeyGenerator.getInstance("DES", _provider).generateKey();
        } catch (GeneralSecurityException e) {
            throw new JCEHandlerException(e.getMessage());
        }
    }

    private byte[] doCipher(int mode, byte[] data, Key key) throws JCEHandlerException {
        try {
            // A new Cipher is built on every call, so calls share no cipher state. With NoPadding
            // the input must be a multiple of 8 bytes; a 13-byte array makes doFinal throw, and
            // that surfaces as JCEHandlerException.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", _provider);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new JCEHandlerException(e.getMessage());
        }
    }
}
