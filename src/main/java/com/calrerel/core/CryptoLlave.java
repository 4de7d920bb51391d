/*
 * Holds a left/right key pair, set through the inherited setters, plus a one-byte LRC that is
 * carried over when the object is cloned.
 */
package com.calrerel.core;

public class CryptoLlave extends LlavesDobles {

	/**
	 * Dukpt compares this with the XOR of both key halves to tell whether a slot holds a usable
	 * key.
	 */
	byte _bLRC;

	public CryptoLlave(byte[] bLlaveIzquierda, byte[] bLlaveDerecha) {
		super();
		this.setbLlaveDerecha(bLlaveDerecha);
		this.setbLlaveIzquierda(bLlaveIzquierda);
	}

	public byte getbLRC() {
		return _bLRC;
	}

	public void setbLRC(byte _bLRC) {
		this._bLRC = _bLRC;
	}

	@Override
	protected Object clone()
	    {
	        CryptoLlave o = null;
	        try
	        {
	            o = (CryptoLlave) super.clone();
	            o.setbLRC(this._bLRC);	           
	        }
	        catch(CloneNotSupportedException cnse)
	        {
	            System.out.println("");
	        }
	        return o;
	    }

}
