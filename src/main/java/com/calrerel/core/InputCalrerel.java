/*
 * Splits a hex message into an 8-byte header, whose bytes 5 to 7 give three lengths, then the
 * ciphertext and a 10-byte KSN. When the string is long enough it keeps the ciphertext hex, the
 * KSN, a KSN copy with its 21 counter bits cleared for Dukpt, and the counter itself. Otherwise it
 * only clears the encrypted flag.
 */
package com.calrerel.core;

import com.calrerel.lib.Util;

public class InputCalrerel {

	private String _sInputKB;
	private String _sKSN;
	private String _sProtegido;
	private int _iEncryptedLen;
	private int _iUnencryptedLength;
	private long _iContador;
	private int _iLenTrack1;
	private int _iLenTrack2;
	private int _iLenTrack3;
	private byte[] _bKsn;
	private byte[] _bProtegido;
	private byte[] _bKsnInicial;
	private boolean _boEncriptado;

	public InputCalrerel(String sInputKB) {

		_sInputKB = sInputKB;

		byte[] bCabecera = Util.hex2byte(_sInputKB.substring(0, 16));

		// Java bytes are signed, so adding 256 maps, for example, 0xC8 (-56) back to 200.
		_iLenTrack1 = bCabecera[5];

		if (_iLenTrack1 < 0)
			_iLenTrack1 += 256;

		_iLenTrack2 = bCabecera[6];

		if (_iLenTrack2 < 0)
			_iLenTrack2 += 256;

		_iLenTrack3 = bCabecera[7];

		if (_iLenTrack3 < 0)
			_iLenTrack3 += 256;

		_iUnencryptedLength = _iLenTrack1 + _iLenTrack2 + _iLenTrack3;

		// Rounds up to whole 8-byte DES blocks: 37 gives (37/8 + 1) * 8 = 40, while 40 stays 40.
		if (((_iLenTrack1 + _iLenTrack2 + _iLenTrack3) % 8) == 0) {
			_iEncryptedLen = _iLenTrack1 + _iLenTrack2 + _iLenTrack3;
		} else {
			_iEncryptedLen = ((((_iLenTrack1 + _iLenTrack2 + _iLenTrack3) / 8) + 1) * 8);
		}

		/*************************************************************************
		 * El metodo substring trabaja de la siguiente manera:
		 * substring(inicio, fin) comienza en el inicio y termina antes del fin.
		 **************************************************************************/
		if (2 * _iEncryptedLen + _iUnencryptedLength + 116 <= sInputKB.length()) {
			
			// In hex chars the layout is 16 for the header, U chars, 2*E chars of ciphertext, 80
			// skipped, then 20 for the KSN. With U=37 and E=40 the ciphertext is chars 53 to 132
			// and the KSN is 213 to 232, so the check needs a length of at least 233.
			_boEncriptado = true; 
			
			_sProtegido = sInputKB.substring(_iUnencryptedLength + 16,
					2 * _iEncryptedLen + _iUnencryptedLength + 16);

			_sKSN = sInputKB.substring(
					2 * _iEncryptedLen + _iUnencryptedLength + 96,
					2 * _iEncryptedLen + _iUnencryptedLength + 116);

			System.out.println("_sKSN" + _sKSN);

			_bKsn = Util.hex2byte(_sKSN);
			// Decoded a second time so that clearing the counter leaves _bKsn intact; 0xE0 keeps
			// only the top 3 bits of byte 7.
			_bKsnInicial = Util.hex2byte(_sKSN);
			_bKsnInicial[8] = _bKsnInicial[9] = 0;
			_bKsnInicial[7] &= 0xE0;
			
			// The counter below masks each byte with 0xFF before shifting so signs don't spread:
			// bytes 7 to 9 of 0x21, 0x00, 0x0A give 0x1000A = 65546.
			System.out.println("" + (( _bKsn[7] & 0x1F ) + "+" + (_bKsn[8] << 8) +  "+" + _bKsn[9]));
			/** El contador se toma de los bytes 7 (5 bits bajos), 8 y 9 del KSN **/
			_iContador =  (_bKsn[9] & 0xFF) | ((_bKsn[8] & 0xFF) << 8) | ((_bKsn[7] & 0x1F) << 16);

		}else{
			_boEncriptado = false;
		}

	}

	public String getsInputKB() {
		return _sInputKB;
	}

	public void setsInputKB(String sInputKB) {
		this._sInputKB = sInputKB;
	}

	public String getsKSN() {
		return _sKSN;
	}

	public void setsKSN(String _sKSN) {
		this._sKSN = _sKSN;
	}

	public String getsProtegido() {
		return _sProtegido;
	}

	public void setsProtegido(String _sProtegido) {
		this._sProtegido = _sProtegido;
	}

	public int getiEncryptedLen() {
		return _iEncryptedLen;
	}

	public void setiEncryptedLen(int _iEncryptedLen) {
		this._iEncryptedLen = _iEncryptedLen;
	}

	public int getiUnencryptedLength() {
		return _iUnencryptedLength;
	}

	public void setiUnencryptedLength(int _iUnencryptedLength) {
		this._iUnencryptedLength = _iUnencryptedLength;
	}

	public byte[] getbKsn() {
		return _bKsn;
	}

	public void setbKsn(byte[] _bKsn) {
		this._bKsn = _bKsn;
	}

	public byte[] getbProtegido() {
		return _bProtegido;
	}

	public void setbProtegido(byte[] _bProtegido) {
		this._bProtegido = _bProtegido;
	}
	

	public long getiContador() {
		return _iContador;
	}

	public void setiContador(long _iContador) {
		this._iContador = _iContador;
	}

	/**
	 * Hands out the array itself; Dukpt keeps it as its KSN and writes its counter into bytes 7 to
	 * 9.
	 */
	public byte[] getbKsnInicial() {
		return _bKsnInicial;
	}

	public void setbKsnInicial(byte[] _bKsnInicial) {
		this._bKsnInicial = _bKsnInicial;
	}

	public int getiLenTrack1() {
		return _iLenTrack1;
	}

	public void setiLenTrack1(int iLenTrack1) {
		this._iLenTrack1 = iLenTrack1;
	}

	public int getiLenTrack2() {
		return _iLenTrack2;
	}

	public void setiLenTrack2(int iLenTrack2) {
		this._iLenTrack2 = iLenTrack2;
	}

	public int getiLenTrack3() {
		return _iLenTrack3;
	}

	public void setiLenTrack3(int iLenTrack3) {
		this._iLenTrack3 = iLenTrack3;
	}

	public boolean isBoEncriptado() {
		return _boEncriptado;
	}

	public void setBoEncriptado(boolean boEncriptado) {
		this._boEncriptado = boEncriptado;
	}
}
