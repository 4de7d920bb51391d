package com.calrerel.core;

import com.calrerel.exception.JCEHandlerException;
import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;
import com.calrerel.seg.Encryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class Dukpt {
	private static final int NUM_FKEY_REG = 20;
	private static final int REG_1 = 0;
	private static final int REG_21 = 20;
	private static final int NUM_BITS_EC = 21;
	private static final long BIT_1 = 1048576;
	private static final long BIT_21 = 1;

	private int _iLenLlave;
	/**
	 * Contador de encripcion (21 bits) que se refleja en los bits menos
	 * significativos del KSN.
	 */
	private int _iContadorEncripcion;
	private byte[] _bKsn;
	private CryptoLlave[] _cryptoLlaveFuturas;
	private InputCalrerel _InputCalrerel;

	/***************************************************************************
	 * Constructor de la clase Se utiliza para llevar un control de los datos
	 * recibidos por la clase InputCalrerel, e inicializar algunas variables
	 * necesarias para iniciar el proceso.
	 * 
	 * @param iLongitudLlave
	 * @param initialKey
	 * @param inputCalrerel
	 ***************************************************************************
	 */
	public Dukpt(int iLongitudLlave, InitialKey initialKey,
			InputCalrerel inputCalrerel) throws NoSuchAlgorithmException,
			NoSuchPaddingException, JCEHandlerException {

		byte[] cryptoReg = { 0, 0, 0, 0, 0, 0, 0, 0 };

		_iLenLlave = iLongitudLlave;
		_InputCalrerel = inputCalrerel;
		_bKsn = inputCalrerel.getbKsnInicial();
		// El siguiente registro contiene las llaves derivadas(KEY_FUTURO)
		_cryptoLlaveFuturas = new CryptoLlave[NUM_BITS_EC];

		for (int i = 0; i < NUM_FKEY_REG; i++) {
			_cryptoLlaveFuturas[i] = new CryptoLlave(cryptoReg, cryptoReg);
		}

		_iContadorEncripcion = 0;

		int currKeyPtr = REG_21;

		// Copiando la llave inicial a la posicion mas baja
		_cryptoLlaveFuturas[currKeyPtr] = new CryptoLlave(
				initialKey.getbLlaveIzquierda(),
				initialKey.getbLlaveDerecha());

		IDT_UpdateKSN(_iContadorEncripcion);
		IDT_PropogateKeys(cryptoReg, (int) BIT_1, currKeyPtr);
		// despues de propagadas las llaves se incrementa el contador
		_iContadorEncripcion++;
		IDT_UpdateKSN(_iContadorEncripcion);
	}

	/***************************************************************************
	 * Escribe el contador de encripcion en los bytes 7 (5 bits bajos), 8 y 9
	 * del KSN.
	 * 
	 * @param iContador
	 ***************************************************************************
	 */
	private void IDT_UpdateKSN(int iContador) {
		_bKsn[9] = (byte) (iContador & 0xFF);
		_bKsn[8] = (byte) ((iContador >> 8) & 0xFF);
		_bKsn[7] = (byte) (_bKsn[7] & 0xE0
				| (byte) ((iContador >> 16) & 0xFF));
	}

	/***************************************************************************
	 * 
	 * @param iInteracionRegistro
	 * @return
	 ***************************************************************************
	 */
	private byte[] IDT_InitCryptoReg(int iInteracionRegistro) {

		byte buf1[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte buf2[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte cryptoReg[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
		int i;

		for (i = 0; i < 3; i++) {
			buf1[(7 - i)] = (byte) ((iInteracionRegistro >> (8 * (i))) & 0xFF);
		}

		/*
		 * se combina (OR) el registro con los 8 bytes menos significativos
		 * del KSN actual
		 */

		System.arraycopy(_bKsn, 2, buf2, 0, 8);

		for (i = 0; i < 8; i++) {
			cryptoReg[i] = (byte) (buf1[i] | buf2[i]);
		}

		return cryptoReg;
	}

	/***************************************************************************
	 * 
	 * @param iRegistro
	 * @return iPosicion
	 ***************************************************************************
	 */
	private int IDT_GetSetBitPos(int iRegistro) {
		int iPosicion = 0;
		int iMascara = 1;

		while ((iPosicion < NUM_BITS_EC) && ((iRegistro & iMascara) == 0)) {
			iPosicion++;
			iMascara <<= 1;
		}

		return ((NUM_BITS_EC - 1) - iPosicion);
	}

	/***************************************************************************
	 * 
	 * @param bCryptoReg
	 * @param cryptoLlave
	 * @return newKey
	 ***************************************************************************
	 */
	private CryptoLlave IDT_NonReversibleKeyGen(byte[] bCryptoReg,
			CryptoLlave cryptoLlave) throws NoSuchAlgorithmException,
			NoSuchPaddingException, JCEHandlerException {

		byte[] bCryptoReg01 = bCryptoReg;
		byte[] bCryptoReg02 = null;
		byte[] bParaXor = { (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
				(byte) 0xC0, 0, 0, 0, 0 };
		byte[] bCryptoLlaveIzquierda = cryptoLlave.getbLlaveIzquierda();
		byte[] bCryptoLlaveDerecha = cryptoLlave.getbLlaveDerecha();

		/** Requerimientos de la derivacion **/
		/* proc: CRN --> (CRN ^ right key) ==> DES (left key) ==> (CRN ^ right key) */

		bCryptoReg02 = Util.xor(bCryptoReg01, bCryptoLlaveDerecha);
		bCryptoReg02 = Encryption.encriptarDES(bCryptoReg02,
				bCryptoLlaveIzquierda);
		bCryptoReg02 = Util.xor(bCryptoReg02, bCryptoLlaveDerecha);

		/* Proc: bCryptoLlaveIzquierda --> ( bCryptoLlaveIzquierda ^ bParaXor) */

		bCryptoLlaveIzquierda = Util.xor(bCryptoLlaveIzquierda, bParaXor);

		/* Proc: bCryptoLlaveDerecha --> ( bCryptoLlaveDerecha ^ bParaXor) */

		bCryptoLlaveDerecha = Util.xor(bCryptoLlaveDerecha, bParaXor);

		/* proc: CRN --> (CRN ^ right key) ==> DES (left key) ==> (CRN ^ right key) */
		/** Requerimientos de la derivacion **/
		bCryptoReg01 = Util.xor(bCryptoReg01, bCryptoLlaveDerecha);
		bCryptoReg01 = Encryption.encriptarDES(bCryptoReg01,
				bCryptoLlaveIzquierda);
		bCryptoReg01 = Util.xor(bCryptoReg01, bCryptoLlaveDerecha);

		// la llave recibida queda con la variante aplicada
		cryptoLlave.setbLlaveDerecha(bCryptoLlaveDerecha);
		cryptoLlave.setbLlaveIzquierda(bCryptoLlaveIzquierda);

		return new CryptoLlave(bCryptoReg01, bCryptoReg02);

	}

	/***************************************************************************
	 * 
	 * @param bCryptoReg
	 * @param iRegistro
	 * @param iCurrentKeyPtr
	 ***************************************************************************
	 */
	private void IDT_PropogateKeys(byte[] bCryptoReg, int iRegistro,
			int iCurrentKeyPtr) throws NoSuchAlgorithmException,
			NoSuchPaddingException, JCEHandlerException {

		/*
		 * Por cada bit del registro (de mayor a menor) se deriva una llave
		 * futura a partir de la llave actual
		 */

		while (iRegistro > 0) {

			int iPosicionSR;
			int iPosicionEC;
			byte bSwap01;
			byte bSwap02;

			bCryptoReg = this.IDT_InitCryptoReg(iRegistro);
			/**
			 * Revisar si las llaves en el registro de llaves (SHIFT REGISTER)
			 * deben ser o no intercambiadas
			 **/
			iPosicionSR = this.IDT_GetSetBitPos(iRegistro);
			/* Se copian a bswap el bit menos significativo de iPosicion */
			bSwap01 = (byte) (iPosicionSR % 2);

			CryptoLlave cryptoLlave = this.IDT_NonReversibleKeyGen(bCryptoReg,
					this._cryptoLlaveFuturas[iCurrentKeyPtr]);
			/**
			 * Revisar si las llaves en el registro de encripcion (EC REGISTER)
			 * deben ser o no intercambiadas
			 **/

			iPosicionEC = this.IDT_GetSetBitPos(_iContadorEncripcion);

			bSwap02 = (byte) (iPosicionEC % 2); // least significant bit
			/*
			 * Se realiza un xor entre el ec y el shift register, acá son
			 * definidos dos tipos de comportamiento, si en el EC register en su
			 * posición hay un 1 en el shift se debe hacer swap y si en el EC
			 * register en su posición hay un 0 en el shift no se debe hacer
			 * swap
			 */

			if (_iContadorEncripcion != 0) {
				bSwap02 = (byte) (bSwap02 ^ 1);
			} else {
				bSwap02 = 0;
			}

			if (bSwap02 != 0) {
				bSwap01 = (byte) (bSwap01 ^ 1);
			}

			if (bSwap01 != 0) {
				// se intercambian izquierda y derecha de la llave derivada
				_cryptoLlaveFuturas[iPosicionSR]
						.setbLlaveIzquierda(cryptoLlave.getbLlaveDerecha());
				_cryptoLlaveFuturas[iPosicionSR]
						.setbLlaveDerecha(cryptoLlave.getbLlaveIzquierda());

			} else {
				_cryptoLlaveFuturas[iPosicionSR] = cryptoLlave;
			}
			/*
			 * Se guarda el LRC de la llave derivada
			 */
			_cryptoLlaveFuturas[iPosicionSR].setbLRC(IDT_CalcLRC(
					IDT_CalcLRC((byte) 0,
							cryptoLlave.getbLlaveIzquierda()), cryptoLlave
							.getbLlaveDerecha()));
			// se desplaza el registro un bit a la derecha
			iRegistro >>= 1;
		}

	}

	/***************************************************************************
	 * 
	 * @param reg
	 * @param pos
	 * @return
	 ***************************************************************************
	 */
	private int IDT_SetBit(int reg, int pos) {

		return (int) (reg | ((long) 1 << ((NUM_FKEY_REG) - pos)));
	}

	/***************************************************************************
	 * 
	 * @param bInicial
	 * @param bLlave
	 * @return
	 ***************************************************************************
	 */
	private byte IDT_CalcLRC(byte bInicial, byte[] bLlave) {
		byte bLRC = bInicial;
		for (int i = 0; i < _iLenLlave; i++) {
			bLRC = (byte) (bLRC ^ bLlave[i]);
		}

		return bLRC;
	}

	public CryptoLlave IDT_EncryptPIN(boolean boIsTDES) throws SomeException,
			NoSuchAlgorithmException, NoSuchPaddingException {

		int iShiftReg = 0;
		int iCurrKeyPtr;
		CryptoLlave cryptoLlaveOUT = null;
		byte cryptoReg[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		byte[] bLlaveDerecha;
		byte[] bLlaveIzquierda;

		String sLlaveTmpDerecha = "";
		String sLlaveTmpIzquierda = "";

		if (_iContadorEncripcion > BIT_1 * 2) {
			throw new SomeException("Sobrepaso capacidad del contador");
		} else {

			while (true) {

				byte bLRC;
				int iPosition = this.IDT_GetSetBitPos(_iContadorEncripcion);
				iShiftReg = this.IDT_SetBit(iShiftReg, iPosition);
				iCurrKeyPtr = iPosition;

				CryptoLlave cryptoLlave = (CryptoLlave) this._cryptoLlaveFuturas[iCurrKeyPtr]
						.clone();

				bLRC = IDT_CalcLRC(
						IDT_CalcLRC((byte) 0, cryptoLlave.getbLlaveIzquierda()),
						cryptoLlave.getbLlaveDerecha());

				if (cryptoLlave.getbLRC() == bLRC) {

					this.IDT_UpdateKSN(_iContadorEncripcion);
					// la llave clonada es la base de la llave de salida

					if (boIsTDES) {

						// copia de las llaves a traves de su representacion hex
						sLlaveTmpDerecha = Util.hexString(cryptoLlave
								.getbLlaveDerecha());
						sLlaveTmpIzquierda = Util.hexString(cryptoLlave
								.getbLlaveIzquierda());

						cryptoLlaveOUT = new CryptoLlave(Util.hex2byte(sLlaveTmpIzquierda), Util.hex2byte(sLlaveTmpDerecha));
						// se aplica la variante (byte 5 ^ 0xFF) y se cifra cada
						// mitad con la llave resultante

						bLlaveDerecha = cryptoLlaveOUT.getbLlaveDerecha();
						bLlaveIzquierda = cryptoLlaveOUT.getbLlaveIzquierda();

						bLlaveDerecha[5] = (byte) (bLlaveDerecha[5] ^ 0xff);
						bLlaveIzquierda[5] = (byte) (bLlaveIzquierda[5] ^ 0xff);

						cryptoLlaveOUT.setbLlaveDerecha(bLlaveDerecha);
						cryptoLlaveOUT.setbLlaveIzquierda(bLlaveIzquierda);

						bLlaveIzquierda = Encryption.encriptar3DES(
								bLlaveIzquierda,
								cryptoLlaveOUT.getbLlaveIzquierda(),
								cryptoLlaveOUT.getbLlaveDerecha());

						bLlaveDerecha = Encryption.encriptar3DES(
								bLlaveDerecha,
								cryptoLlaveOUT.getbLlaveIzquierda(),
								cryptoLlaveOUT.getbLlaveDerecha());

						cryptoLlaveOUT.setbLlaveDerecha(bLlaveDerecha);
						cryptoLlaveOUT.setbLlaveIzquierda(bLlaveIzquierda);
					}

					break;
				}

				_iContadorEncripcion = _iContadorEncripcion + iShiftReg;
			}
		}

		IDT_GenNewKeys(cryptoReg, iShiftReg, iCurrKeyPtr);

		return cryptoLlaveOUT;
	}

	public int getiContadorEncripcion() {
		return _iContadorEncripcion;
	}

	public byte[] getbKsn() {
		return _bKsn;
	}

	/**
	 * Metodo para obtener el numero de unos en los 21 bits bajos del contador
	 * 
	 * @param iCntr
	 * @return unos
	 */
	int IDT_GetNumOfOnes(int iCntr) {
		int iNumOfOnes = 0;

		for (int i = 0, iMascara = 1; i < NUM_BITS_EC; i++, iMascara <<= 1) {

			if ((iCntr & iMascara) != 0) {
				iNumOfOnes += 1;
			}
		}

		return iNumOfOnes;
	}

	void IDT_GenNewKeys(byte[] bCryptoReg, int iShiftReg, int iCurrKeyPtr)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			JCEHandlerException {

		byte[] bCryptoRegTMP = { 0, 0, 0, 0, 0, 0, 0, 0 };

		if (IDT_GetNumOfOnes(_iContadorEncripcion) < 10) {
			iShiftReg >>= 1;

			IDT_PropogateKeys(bCryptoReg, iShiftReg, iCurrKeyPtr);

			_cryptoLlaveFuturas[iCurrKeyPtr] = new CryptoLlave(bCryptoRegTMP,
					bCryptoRegTMP);

			_cryptoLlaveFuturas[iCurrKeyPtr].setbLRC((byte) 0xFF);

			_iContadorEncripcion++;
			IDT_UpdateKSN(_iContadorEncripcion);
		} else {
			_cryptoLlaveFuturas[iCurrKeyPtr] = new CryptoLlave(bCryptoRegTMP,
					bCryptoRegTMP);

			_cryptoLlaveFuturas[iCurrKeyPtr].setbLRC((byte) 0xFF);

			_iContadorEncripcion = _iContadorEncripcion + iShiftReg;
			IDT_UpdateKSN(_iContadorEncripcion);

		}
	}

	public CryptoLlave getCryptoLlave() throws SomeException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		
		long iContador = _InputCalrerel.getiContador();
		CryptoLlave cryptoLlave = null; 


			do {
				cryptoLlave = IDT_EncryptPIN(true);
			} while (this._iContadorEncripcion <= iContador);
		

		return cryptoLlave;
	}

}
