package org.weltedex.jacknji11;

public class CKA {
	public long type; //!< attribute type
	public byte[] pValue; //!< attribute value, may be null

	public CKA(long type, byte[] pValue) {
		this.type = type;
		this.pValue = pValue;
	}
}
