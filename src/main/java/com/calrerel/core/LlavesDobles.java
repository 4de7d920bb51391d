package com.calrerel.core;

/**
 * 
 * <p>
 * La clase {@code LlavesDobles} encapsula un par de llaves
 * (derecha e izquierda) en una clase.
 */
public abstract class LlavesDobles implements InterfaceLlaves, Cloneable {

	private byte[] _bLlaveDerecha, _bLlaveIzquierda;

	public byte[] getbLlaveDerecha() {
		return _bLlaveDerecha;
	}

	public byte[] getbLlaveIzquierda() {
		return _bLlaveIzquierda;
	}

	public void setbLlaveDerecha(byte[] bLlaveDerecha) {
		this._bLlaveDerecha = bLlaveDerecha;
	}

	public void setbLlaveIzquierda(byte[] bLlaveIzquierda) {
		this._bLlaveIzquierda = bLlaveIzquierda;
	}

	/**
	 * Shallow copy: the clone gets the same two key arrays, not copies, so changing bytes in one
	 * object's key also changes the other's.
	 */
	protected Object clone() throws CloneNotSupportedException {
		LlavesDobles ll;
		ll = (LlavesDobles) super.clone();
		ll.setbLlaveDerecha(_bLlaveDerecha);
		ll.setbLlaveIzquierda(_bLlaveIzquierda);
		return ll;
	}

}
