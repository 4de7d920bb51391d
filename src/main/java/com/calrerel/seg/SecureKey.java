package com.calrerel.seg;

import java.io.Serializable;

/**
 * Llaves seguras.
 */
public abstract class SecureKey implements Serializable {	
	
	/**
     * Arreglo de bytes.
     */
    protected byte[] keyBytes = null;
	
    /**
     * Longitud de la llave.
     */
    protected short keyLength;

    /**
     * Tipo de llave.
     */
    protected String keyType;
    
    /**
     * Constructor.
     */
    public SecureKey() {
        
    }

    /**
     * Establece el arreglo de bytes de la llave.
     * @param keyBytes Las llaves en bytes.
     */
    public void setKeyBytes(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    /**
     * Obtiene el arreglo de bytes de la llave.
     * @return Arreglo de bytes de la llave.
     */
    public byte[] getKeyBytes() {
        return keyBytes;
    }

    /**
     * Establece la longitud de las llaves a utilizar.
     * @param keyLength Longitud de las llaves.
     */
    public void setKeyLength(short keyLength) {
        this.keyLength = keyLength;
    }

    /**
     * Obtiene la longitud de la llave.
     * @return Longitud de la llave.
     */
    public short getKeyLength() {
        return keyLength;
    }

    /**
     * Establece el tipo de las llaves a utilizar.
     * @param keyType Tipo de las llaves.
     */
    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    /**
     * Obtiene el tipo de la llave.
     * @return Tipo de la llave.
     */
    public String getKeyType() {
        return keyType;
    }
    
    public String keyName;
    
    public String getKeyName() {		
    	return keyName;
    }
    public void setKeyName(String keyName) {
    	this.keyName = keyName;
    }
}
