/*
 * Packs the derive parameters into one flat byte buffer when the object is constructed: three
 * ulong-width fields, then the UKM bytes. getValue returns that buffer, so changing the public
 * fields afterwards does not alter it. Example: with an 8-byte ulong and a 4-byte UKM, the buffer
 * is 8 + 8 + 8 + 4 = 28 bytes.
 */
package org.weltedex.jacknji11;

public class JC_KT2_GOSTR3410_DERIVE_PARAMS {
	  public long kdf;
	  public long hPublicKey;
	  public byte[] pUKM;
	  public long ulUKMLen;

	  byte [] pValue;
	  public JC_KT2_GOSTR3410_DERIVE_PARAMS(long kdfType, long pubKey, byte[] ukm)
	  {
		  kdf = kdfType;
		  hPublicKey = pubKey;
		  pUKM = ukm;
		  // A null UKM counts as length 0, so the buffer then holds only the three fields and
		  // nothing is copied after them.
		  ulUKMLen = pUKM != null ? pUKM.length : 0; 
		  
		  // serialized as kdf | hPublicKey | ulUKMLen | UKM bytes
		  pValue = new byte[ULong.ULONG_SIZE.size() + ULong.ULONG_SIZE.size() + ULong.ULONG_SIZE.size() + (int) ulUKMLen];
		  
		  int Cursor = 0;
		  byte [] bKDF = ULong.ulong2b(kdf);
		  System.arraycopy(bKDF, 0, pValue, Cursor, ULong.ULONG_SIZE.size());
		  Cursor += ULong.ULONG_SIZE.size();
		  
		  byte [] bPubKey = ULong.ulong2b(hPublicKey); 
		  System.arraycopy(bPubKey, 0, pValue, Cursor, ULong.ULONG_SIZE.size());
		  Cursor += ULong.ULONG_SIZE.size();
		  
		  byte [] buKMLEN = ULong.ulong2b(ulUKMLen);
		  System.arraycopy(buKMLEN, 0, pValue, Cursor, ULong.ULONG_SIZE.size());
		  Cursor += ULong.ULONG_SIZE.size();
		  
		  if (pUKM != null)
			  System.arraycopy(pUKM, 0, pValue, Cursor, pUKM.length);
		  Cursor += (int) ulUKMLen;
	  }
	  public byte[] getValue()
	  {
		  return pValue;
	  }
}
