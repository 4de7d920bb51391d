package com.calrerel.iso;

/**
 * Binario variable en hexadecimal ASCII, longitud LL (en bytes) en ASCII.
 */
public class IFA_LLBINARY extends ISOBinaryFieldPackager {

    public IFA_LLBINARY(int len, String description) {
        super(len, description, AsciiHexInterpreter.INSTANCE, AsciiPrefixer.LL);
    }
}
