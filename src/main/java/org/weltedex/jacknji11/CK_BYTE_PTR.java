/*
 * Mutable holder through which a call hands back a byte array.
 */
package org.weltedex.jacknji11;

public class CK_BYTE_PTR {
	private byte[] value = null;

	public void setValue(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}
}
