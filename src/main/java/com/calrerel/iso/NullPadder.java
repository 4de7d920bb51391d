package com.calrerel.iso;

public class NullPadder implements Padder {
    public static final NullPadder INSTANCE = new NullPadder();

    /**
     * maxLength is ignored, so the result may be longer or shorter than it.
     */
    public String pad(String data, int maxLength) {
        return data;
    }


    /**
     * Devuelve el dato sin cambios
     * @param be String
     * @return String
     */    
    public String unpad(String be) {
        return be;
    }
}
