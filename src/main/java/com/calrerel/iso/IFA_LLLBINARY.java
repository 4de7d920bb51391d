package com.calrerel.iso;

/**
 * Binario variable en hexadecimal ASCII, longitud LLL (en bytes) en ASCII.
 */
public class IFA_LLLBINARY extends ISOBinaryFieldPackager {

    public IFA_LLLBINARY(int len, String description) {
        super(len, description, AsciiHexInterpreter.INSTANCE, AsciiPrefixer.LLL);
    }
}
