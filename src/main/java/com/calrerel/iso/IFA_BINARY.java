/*
 * Binary field packager fixed to the shared AsciiHexInterpreter and NullPrefixer instances, with
 * an optional length and description passed through.
 */
package com.calrerel.iso;

public class IFA_BINARY extends ISOBinaryFieldPackager{
	public IFA_BINARY() {
        super(AsciiHexInterpreter.INSTANCE, NullPrefixer.INSTANCE);
    }
    
     public IFA_BINARY(int len, String description) {
        super(len, description, AsciiHexInterpreter.INSTANCE, NullPrefixer.INSTANCE);
    }
}
