package org.weltedex.jacknji11;

public class CKM {
	public long mechanism; //!< mechanism type
	public byte[] pParameter; //!< mechanism parameter, may be null

	public CKM(long mechanism, byte[] pParameter) {
		this.mechanism = mechanism;
		this.pParameter = pParameter;
	}
}
