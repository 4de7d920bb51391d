/*
 * Decrypts the protected data of an InputCalrerel with a key pair, using triple-DES in CBC mode
 * with a zero IV. It turns the first unencrypted-length bytes into a string and cuts that string
 * into up to three track strings by the header lengths. A track whose length test fails stays
 * null.
 */
package com.calrerel.core;

import com.calrerel.exception.JCEHandlerException;
import com.calrerel.lib.Util;
import com.calrerel.seg.Encryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class InformacionCalrerel {

	String _sBanda;
	String _sTrack1;
	String _sTrack2;
	String _sTrack3;

	public InformacionCalrerel(InputCalrerel inputCalrerel,
			CryptoLlave cryptoLlave) throws NoSuchAlgorithmException,
			NoSuchPaddingException, JCEHandlerException {

		byte[] bInicial = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] bProtegido = Util.hex2byte(inputCalrerel.getsProtegido());
		// The encrypted length is a multiple of 8, so >> 3 gives the block count; for example, 40
		// gives 5.
		byte[] bBanda = des_cbc_decryption(bProtegido, cryptoLlave, bInicial,
				inputCalrerel.getiEncryptedLen() >> 3);

		// Drops the padding past the real data length and decodes the bytes with the platform
		// default charset.
		_sBanda = new String(bBanda, 0, inputCalrerel.getiUnencryptedLength());

		int iLenTrack1 = inputCalrerel.getiLenTrack1();
		if (iLenTrack1 > 0) {
			_sTrack1 = _sBanda.substring(0, iLenTrack1);
		}

		int iLenTrack2 = inputCalrerel.getiLenTrack2();
		if (iLenTrack2 > 1) {
			// Track 2 runs from L1+1 up to L1+L2-1 exclusive, one char in from each end of its
			// share: with L1=10 and L2=20 it takes indices 11 to 28. The > 1 test keeps begin no
			// greater than end.
			_sTrack2 = _sBanda.substring(iLenTrack1 + 1, iLenTrack1
					+ iLenTrack2 - 1);
		}

		int iLenTrack3 = inputCalrerel.getiLenTrack3();

		if (iLenTrack3 > 0) {
			// Track 3 starts one char past L1+L2 and ends at the total of the three lengths.
			_sTrack3 = _sBanda.substring(iLenTrack1 + iLenTrack2 + 1,
					iLenTrack1 + iLenTrack2 + iLenTrack3);
		}

	}

	/***************************************************************************
	 * 
	 * @param bDataEncriptada
	 * @param cryptoLLave
	 * @param bInicial
	 * @param iBloques
	 * @return
	 ***************************************************************************
	 */
	byte[] des_cbc_decryption(byte[] bDataEncriptada, CryptoLlave cryptoLLave,
			byte[] bInicial, int iBloques) throws NoSuchAlgorithmException,
			NoSuchPaddingException, JCEHandlerException {

		// The upper half receives each new ciphertext block, and the lower half keeps the previous
		// block for the CBC XOR.
		byte[] bBufferTemporal = new byte[16];
		// Needs iBloques of at least 1 and at least 8*iBloques input bytes.
		byte[] bDesprotegido = new byte[8 * iBloques];
		byte[] bDesencripcionTemporal = new byte[8];

		/*
		 * Initialize working buffer to the first 8 bytes of the message prior
		 * to any cryptographic operation
		 */

		System.arraycopy(bDataEncriptada, 0, bBufferTemporal, 0, 8);
		System.arraycopy(bDataEncriptada, 0, bDesencripcionTemporal, 0, 8);

		/*
		 * Perform the first decryption and save the resulting plain value
		 * in the first 8 bytes of the output
		 */

		bDesencripcionTemporal = Encryption.desencriptar3DES(
				bDesencripcionTemporal, cryptoLLave.getbLlaveIzquierda(),
				cryptoLLave.getbLlaveDerecha());

		// The first block is chained to the IV instead of to a previous block.
		bDesencripcionTemporal = Util.xor(bDesencripcionTemporal, bInicial);

		System.arraycopy(bDesencripcionTemporal, 0, bDesprotegido, 0, 8);

		for (int i = 1; i < iBloques; i++) {

			System.arraycopy(bDataEncriptada, 8 * i, bBufferTemporal, 8, 8);
			System.arraycopy(bDataEncriptada, 8 * i, bDesencripcionTemporal, 0,
					8);

			bDesencripcionTemporal = Encryption.desencriptar3DES(
					bDesencripcionTemporal, cryptoLLave.getbLlaveIzquierda(),
					cryptoLLave.getbLlaveDerecha());

			bDesencripcionTemporal = Util.xor(bDesencripcionTemporal,
					bBufferTemporal);

			// Only after the XOR does the current block move down to serve as the previous block
			// in the next round.
			System.arraycopy(bBufferTemporal, 8, bBufferTemporal, 0, 8);
			System.arraycopy(bDesencripcionTemporal, 0, bDesprotegido, 8 * i, 8);
		}

		return bDesprotegido;
	}

	public String getsBanda() {
		return _sBanda;
	}

	public void setsBanda(String _sBanda) {
		this._sBanda = _sBanda;
	}

	public String getsTrack1() {
		return _sTrack1;
	}

	public void setsTrack1(String _sTrack1) {
		this._sTrack1 = _sTrack1;
	}

	public String getsTrack2() {
		return _sTrack2;
	}

	public void setsTrack2(String _sTrack2) {
		this._sTrack2 = _sTrack2;
	}

	public String getsTrack3() {
		return _sTrack3;
	}

	public void setsTrack3(String _sTrack3) {
		this._sTrack3 = _sTrack3;
	}
}
