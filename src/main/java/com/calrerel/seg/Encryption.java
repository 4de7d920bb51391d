package com.calrerel.seg;

import com.calrerel.exception.JCEHandlerException;
import com.calrerel.lib.Util;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manejo básico de encripción.
 */
public class Encryption {	

	/**
	 * Desencriptación 3DES utilizando dos llaves.
	 * @param dataEncriptada DataEncriptada en hexadecimal.
	 * @param llaveIzquierda Primera llave para la desencriptación.
	 * @param llaveDerecha Segunda llave para desencriptación.
	 * @return DataDesencriptada en hexadecimal.
	 * @throws JCEHandlerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	public static String desencriptar3DES(String dataEncriptada, String llaveIzquierda, String llaveDerecha) 
		throws JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException {	
		String desencriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key izqKey = new SecretKeySpec(Util.hex2byte(llaveIzquierda), "DES");
		Key derKey = new SecretKeySpec(Util.hex2byte(llaveDerecha), "DES");
		
		desencriptado = Util.hexString(jceHandler.decryptData(jceHandler.encryptData(jceHandler.decryptData(
				Util.hex2byte(dataEncriptada), izqKey), derKey), izqKey));
		
		return desencriptado;
	}
	
	/**
	 * Desencriptación 3DES utilizando dos llaves.
	 * @param dataEncriptada DataEncriptada en arreglo de bytes.
	 * @param llaveIzquierda Primera llave, en hexadecimal, para la desencriptación.
	 * @param llaveDerecha Segunda llave, en hexadecimal, para desencriptación.
	 * @return DataDesencriptada en arreglo de bytes.
	 * @throws JCEHandlerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] desencriptar3DES(byte[] dataEncriptada, String llaveIzquierda, String llaveDerecha) 
		throws JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException {
		byte[] desencriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key izqKey = new SecretKeySpec(Util.hex2byte(llaveIzquierda), "DES");
		Key derKey = new SecretKeySpec(Util.hex2byte(llaveDerecha), "DES");
		
		desencriptado = jceHandler.decryptData(jceHandler.encryptData(jceHandler.decryptData(dataEncriptada, izqKey), derKey), izqKey);
		
		return desencriptado;
	}

	/** Desencriptación 3DES utilizando dos llaves.
	 * @param dataEncriptada DataEncriptada en arreglo de bytes.
	 * @param llaveIzquierda Primera llave, en arreglo de bytes, para la desencriptación.
	 * @param llaveDerecha Segunda llave, en arreglo de bytes, para desencriptación.
	 * @return DataDesencriptada en arreglo de bytes.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws JCEHandlerException
	 */
	public static byte[] desencriptar3DES(byte[] dataEncriptada, byte[] llaveIzquierda, byte[] llaveDerecha) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {
		byte[] desencriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key izqKey = new SecretKeySpec(llaveIzquierda, "DES");
		Key derKey = new SecretKeySpec(llaveDerecha, "DES");
		
		desencriptado = jceHandler.decryptData(jceHandler.encryptData(jceHandler.decryptData(dataEncriptada, izqKey), derKey), izqKey);
		
		return desencriptado;
	}
	
	/** Encriptación 3DES utilizando dos llaves.
	 * @param dataDesencriptada DataDesencriptada en hexadecimal.
	 * @param llaveIzquierda Primera llave, en hexadecimal, para la encripción.
	 * @param llaveDerecha Segunda llave, en hexadecimal, para encripción.
	 * @return DataEncriptada en hexadecimal.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws JCEHandlerException
	 */
	public static String encriptar3DES(String dataDesencriptada, String llaveIzquierda, String llaveDerecha) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {		
		String encriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key izqKey = new SecretKeySpec(Util.hex2byte(llaveIzquierda), "DES");
		Key derKey = new SecretKeySpec(Util.hex2byte(llaveDerecha), "DES");
		
		encriptado = Util.hexString(jceHandler.encryptData(jceHandler.decryptData(jceHandler.encryptData(
				Util.hex2byte(dataDesencriptada), izqKey), derKey), izqKey));
		
		return encriptado;
	}
	
	/**
	 * Encriptación 3DES utilizando dos llaves.
	 * @param dataDesencriptada DataDesencriptada en arreglo de bytes.
	 * @param llaveIzquierda Primera llave, en arreglo de bytes, para la encripción.
	 * @param llaveDerecha Segunda llave, en arreglo de bytes, para encripción.
	 * @return DataEncriptada en arreglo de bytes.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws JCEHandlerException
	 */
	public static byte[] encriptar3DES(byte[] dataDesencriptada, byte[] llaveIzquierda, byte[] llaveDerecha) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {		
		byte[] encriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key izqKey = new SecretKeySpec(llaveIzquierda, "DES");
		Key derKey = new SecretKeySpec(llaveDerecha, "DES");
		
		encriptado = jceHandler.encryptData(jceHandler.decryptData(jceHandler.encryptData(dataDesencriptada, izqKey), derKey), izqKey);
		
		return encriptado;
	}
	
	/**
	 * Encriptación DES utilizando una llave.
	 * @param dataDesencriptada DataDesencriptada en hexadecimal.
	 * @param llave Llave para encripción. 
	 * @return DataEncriptada en hexadecimal.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws JCEHandlerException
	 */
	public static String encriptarDES(String dataDesencriptada, String llave) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {
		String encriptado = null;		
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key key = new SecretKeySpec(Util.hex2byte(llave), "DES");
		
		encriptado = Util.hexString(jceHandler.encryptData(Util.hex2byte(dataDesencriptada), key));
		
		return encriptado;
	}
	
    /**
     * Encriptación DES utilizando una llave.
     * @param dataDesencriptada DataDesencriptada en arreglo de bytes.
     * @param llave Llave para encripción. 
     * @return DataEncriptada en arreglo de bytes.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws JCEHandlerException
     */
	public static byte[] encriptarDES(byte[] dataDesencriptada, byte[] llave) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {
		byte[] encriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key key = new SecretKeySpec(llave, "DES");
		
		encriptado = jceHandler.encryptData(dataDesencriptada, key);
		
		return encriptado;
	}
	
	/** Desencriptación DES utilizando una llave.
	 * @param dataEncriptada DataEncriptada en hexadecimal.
	 * @param llave Llave para Desencripción.
	 * @return DataDesencriptada en hexadecimal.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws JCEHandlerException
	 */
	public static String desencriptarDES(String dataEncriptada, String llave) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {
		String desencriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key key = new SecretKeySpec(Util.hex2byte(llave), "DES");
		
		desencriptado = Util.hexString(jceHandler.decryptData(Util.hex2byte(dataEncriptada), key));
		
		return desencriptado;
	}
	
	/**
	 * Desencriptación DES utilizando una llave.
	 * @param dataEncriptada DataEncriptada en arreglo de bytes.
	 * @param llave Llave para desencripción.
	 * @return DataDesencriptada en arreglo de bytes.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws JCEHandlerException
	 */
	public static byte[] desencriptarDES(byte[] dataEncriptada, byte[] llave) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {
		byte[] desencriptado = null;
		
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());
		Key key = new SecretKeySpec(llave, "DES");
		
		desencriptado = jceHandler.decryptData(dataEncriptada, key);
		
		return desencriptado;
	}
	
    /**
     * Generación de llaves DES.
     * @return Llave en hexadecimal.
     */
    public static String generaLlave() 
    	throws NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException{    	
    	String wk = null;    	    	
    	
		Cipher cipher = Cipher.getInstance("DES");
		JCEHandler jceHandler = new JCEHandler(cipher.getProvider());    	

		SecretKey workingKey = jceHandler.generateDESKey((short)64);		
		wk = Util.hexString(workingKey.getEncoded());		
    	
		return wk;
    }
	
}
