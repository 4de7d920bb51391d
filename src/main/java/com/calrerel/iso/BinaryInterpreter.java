package com.calrerel.iso;

/**
 * an interface that supports Binary Representations of a String
 */
public interface BinaryInterpreter {

	/**
	 * Writes the binary form of data into rawData starting at offset; uninterpret reads it back
	 * from there.
	 */
	public void interpret(byte[] data, byte[] rawData, int offset);

	/**
	 * tries to undo the binary representation
	 * @return the uninterpreted bytes
	 */
	public byte[] uninterpret(byte[] rawData, int offset, int nDataUnits);

	/**
	 * get the length of the packed digits
	 */
	public int getPackedLength(int nDataUnits);
}
