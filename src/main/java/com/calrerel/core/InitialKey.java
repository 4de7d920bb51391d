package com.calrerel.core;

import com.calrerel.exception.JCEHandlerException;
import com.calrerel.lib.Util;
import com.calrerel.seg.Encryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class InitialKey extends LlavesDobles {

	/***************************************************************************
	 * Obtiene la llave inicial, para iniciar el proceso de recepcion de datos.
	 * 
	 * @param llaveDerivacion
	 * @param bKsn
	 ***************************************************************************
	 */
	public InitialKey(LlaveDerivacion llaveDerivacion, byte[] bKsn)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			JCEHandlerException {

		byte[] bValorTemporal = new byte[8];
		byte[] bParaXor = { (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
				(byte) 0xC0, 0, 0, 0, 0 };

		System.arraycopy(bKsn, 0, bValorTemporal, 0, 8);
		bValorTemporal[7] = (byte) (bValorTemporal[7] & (byte) 0xE0);

		// llave izquierda: los 8 bytes cifrados con la llave de derivacion
		this.setbLlaveIzquierda(Encryption.encriptar3DES(bValorTemporal, llaveDerivacion.getbLlaveIzquierda(), llaveDerivacion.getbLlaveDerecha()));

		// llave derecha: los mismos 8 bytes cifrados con la llave de derivacion
		// con la variante aplicada
		this.setbLlaveDerecha(Encryption.encriptar3DES(bValorTemporal, Util.xor(llaveDerivacion.getbLlaveIzquierda(), bParaXor), Util.xor(llaveDerivacion.getbLlaveDerecha(), bParaXor)));
	}

}
