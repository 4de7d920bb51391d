package com.calrerel.core;

public class LlaveDerivacion extends LlavesDobles {

	private int _iLen;

	/**************************************************************************
	 * Clase modelo que define la llave de derivación. Hereda de la clase
	 * LlavesDobles.
	 * 
	 * @param bLlaveIzquierda
	 * @param bLlaveDerecha
	 *************************************************************************** 
	 */
	public LlaveDerivacion(byte[] bLlaveIzquierda, byte[] bLlaveDerecha) {
		super();
		this.setbLlaveDerecha(bLlaveDerecha);
		this.setbLlaveIzquierda(bLlaveIzquierda);
	}

	public int getiLen() {
		return _iLen;
	}

	public void setiLen(int iLen) {
		this._iLen = iLen;
	}
}
