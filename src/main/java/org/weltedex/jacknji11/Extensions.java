/*
 * Forwards token extension calls to one native provider held in a static field, so every instance
 * and every static method share it. Each wrapper hands its arguments on and returns the provider's
 * long result code unchanged. A few first turn PIN strings into UTF-8 bytes, or reorder the
 * signature, data and certificate arrays to match the provider's parameter order. Results come
 * back through the CK_BYTE_PTR, StringRef and container objects the caller passes in. DecryptModel
 * stands apart: it turns two ASCII digit bytes of a model identifier into a display name without
 * touching the provider.
 */
package org.weltedex.jacknji11;

import java.io.UnsupportedEncodingException;

import org.weltedex.jacknji11.jna.Convert;
import org.weltedex.jacknji11.jna.JNAExtensions;

public class Extensions {

	/**
	 * Certificate fields that getCertificateAttribute can read; each constant carries a small
	 * code, 1 to 3, which is stored and handed to the provider as a byte.
	 */
	public enum CertificateAttributeType {
	     X509_SUBJECT(1),
	     X509_ISSUER(2),
	     X509_SERIAL(3)
	    ; 
	    private byte m_Value;
	 
	    //Constructor
	    private CertificateAttributeType(int Value) {
	        this.m_Value = (byte)Value;
	    }
	    
	    /**
	     * Package-private, so only code in this package, such as getCertificateAttribute, reads
	     * the raw code.
	     */
	    final byte getValue() {
	    	return m_Value; 
	    }
	}
	
	/**
	 * The sign flags are distinct bits and may be OR-ed: asking for both a detached signature and
	 * hardware hashing gives 1 | 2 = 3.
	 */
	public static final long PKCS7_DETACHED_SIGNATURE = 1L;
	public static final long PKCS7_HARDWARE_HASH = 2L;
	/**
	 * JaCarta CT modifiers
	 */
	public static final long COMPRESSED  = 0xC000L;

	/**
	 * Created once when the class loads and shared by every instance and every static method
	 * below; all native work in this class goes through this one object.
	 */
	private static NativeExtensionsProvider jnaExtensions = 
			new JNAExtensions();
	
	public long createCSR(long hSession, long hBaseKey, String[] DN, CK_BYTE_PTR Reserved, long dwOptions, String szOptionDesc[], String szOptionValue[])
	{
			return jnaExtensions.createCSR(hSession, hBaseKey, DN, Reserved, dwOptions, szOptionDesc, szOptionValue);
	}
	
	/**
	 * Same forwarding as createCSR, with the extra mechanism bMech passed through as given.
	 */
	public long createCSREx(long hSession, long hBaseKey, String[] DN, CK_BYTE_PTR Reserved, long dwOptions, String szOptionDesc[], String szOptionValue[], CKM bMech)
	{
			return jnaExtensions.createCSREx(hSession, hBaseKey, DN, Reserved, dwOptions, szOptionDesc, szOptionValue, bMech);
	}
	
	public long verifyReq(byte[] bReq)
	{
			return jnaExtensions.verifyReq(bReq);
	}
	public long verifyReqEx(long hSession, long hBaseKey, byte[] bReq, CKM bMech)
	{
			return jnaExtensions.verifyReqEx(hSession, hBaseKey, bReq, bMech);
	}
	public long genCert(long hSession, byte[] bReq, long nResultCode, String szIssuer, String[] szOptions, long nOptionIdx, CK_BYTE_PTR pCert)
	{
			return jnaExtensions.genCert(hSession, bReq, nResultCode, szIssuer, szOptions, nOptionIdx, pCert);
	}
	public long genCertEx(long hSession, byte[] bReq, long bAsymMech, long nResultCode, String szIssuer, String[] szOptions, long nOptionIdx, CK_BYTE_PTR pCert, CKM bHsh)
	{
			return jnaExtensions.genCertEx(hSession, bReq, bAsymMech, nResultCode, szIssuer, szOptions, nOptionIdx, pCert, bHsh);
	}
	
	
	/**
	 * @param dwSignFlags one of PKCS7_DETACHED_SIGNATURE | PKCS7_HARDWARE_HASH
	 */
	public long pkcs7Sign(long hSession, byte []data, long bPrivateKey_HKey, CK_BYTE_PTR resultSignature, long cert_hkey, long []algosId, long dwSignFlags)
	{
			return jnaExtensions.pkcs7Sign(hSession, data, bPrivateKey_HKey, resultSignature, cert_hkey, algosId, dwSignFlags);
	}
	public long pkcs7SignEx(long hSession, byte[] bStoreID, byte[] bCertID, CK_BYTE_PTR resultSignature, long bDetachedSignature, long []algosId, long dwSignFlags)
	{
			return jnaExtensions.pkcs7SignEx(hSession, bStoreID, bCertID, resultSignature, bDetachedSignature, algosId, dwSignFlags);
	}
	/**
	 * The arguments are swapped here: the caller gives data then signature, but the provider
	 * receives the signature first.
	 */
	public long pkcs7Verify(byte[] bData, byte[] bSignature)
	{			
			return jnaExtensions.pkcs7Verify(bSignature, bData);
	}
	public long pkcs7VerifyHW(long hSession, byte[] bData, byte[] bSignature, long dwFlags)
	{
			// As in pkcs7Verify, the signature reaches the provider before the data, the reverse
			// of this method's parameter order.
			return jnaExtensions.pkcs7VerifyHW(hSession, bSignature, bData, dwFlags);
	}
	public long pkcs7TrustedVerifyHW(long hSession, byte[] bData, byte[] bSignature, byte[] bRootCert, long dwFlags)
	{
			// The provider takes the root certificate first, then data and signature, although
			// here the root certificate is the last array parameter.
			return jnaExtensions.pkcs7TrustedVerifyHW(hSession, bRootCert, bData, bSignature, dwFlags);
	}
	
	/**
	 * @param Attribute which attribute of the certificate to read
	 * @throws UnsupportedEncodingException 
	 */
	
	public long getCertificateAttribute(byte [] object, CertificateAttributeType Attribute, StringRef value) throws UnsupportedEncodingException
	{
			// The enum is reduced to its byte code here, so X509_SERIAL reaches the provider as 3.
			return jnaExtensions.getCertificateAttribute(object, Attribute.getValue(), value);
	}
	public long getCertificateInfo(long hSession, long CertificateHandle, StringRef value) throws UnsupportedEncodingException
	{
			return jnaExtensions.getCertificateInfo(hSession, CertificateHandle, value);
	}
	public long getCertificateInfoEx(byte[] object, StringRef value) throws UnsupportedEncodingException
	{
			return jnaExtensions.getCertificateInfoEx(object, value);
	}
	public long pkcs7Parse(byte[] bData, CK_BYTE_PTR ppContent, CK_BYTE_PTR ppCertificates)
	{
			return jnaExtensions.pkcs7Parse(bData, ppContent, ppCertificates);
	}
	public long pkcs7ParseEx(byte[] bCryptMsg, CK_BYTE_PTR ppContent, CK_BYTE_PTR ppCertificates, CK_BYTE_PTR ppSigners)
	{
			return jnaExtensions.pkcs7ParseEx(bCryptMsg, ppContent, ppCertificates, ppSigners);
	}
	
	public long useHardwareHash(boolean flag)
	{
			return jnaExtensions.useHardwareHash(flag);
	}
	public long certVerify(long hSession, long hCert, long []hTrustedCerts, long []hUntrustedCerts, CK_BYTE_PTR pReport, long[]Flags)
	{
			return jnaExtensions.certVerify(hSession, hCert, hTrustedCerts, hUntrustedCerts, pReport, Flags);
	}
	
	public long checkCertSignature(long SelectedPublicKey, byte []bSignature, byte []bSignedData)
	{
			return jnaExtensions.checkCertSignature(SelectedPublicKey, bSignature, bSignedData);
	}
	/**
	 * Static, like every method from here to JC_CT1_ReadPinCounters, so these calls need no
	 * Extensions instance; they still go through the same shared provider.
	 */
	public static long JC_CT1_SetAttributeValue(long hSession, long hObject, CKA []pTemplate, long ulCount)
	{
		return jnaExtensions.JC_CT1_SetAttributeValue(hSession, hObject, pTemplate, ulCount);
	}
	public static long JC_PKI_UnlockUserPIN(long hSession)
	{
		return jnaExtensions.JC_PKI_UnlockUserPIN(hSession);
	}

	public static long JC_CreateCertificateRenewal(long hSession, long hObject, long iMech, long dwOptions, String []szOptionsDesc, CK_BYTE_PTR CsrPtr)
	{
		return jnaExtensions.JC_CreateCertificateRenewal(hSession, hObject, iMech, dwOptions, szOptionsDesc, CsrPtr);
	}
	public static long JC_CreateCertificateRenewal2(long hSession, long hObject, byte[] bMech, long ulDataLen, String []szOptionsDesc, CK_BYTE_PTR CsrPtr)
	{
		return jnaExtensions.JC_CreateCertificateRenewal2(hSession, hObject, bMech, ulDataLen, szOptionsDesc, CsrPtr);
	}

	public static long JC_KT2_InitToken(long hSession, String bSOPin, String bUserPin) throws UnsupportedEncodingException
	{
			// A null PIN string throws NullPointerException here, before anything reaches the
			// token; the SO PIN is sent as the plain UTF-8 bytes of the string, with no padding.
			byte[] soPin = bSOPin .getBytes("UTF-8");
			// Unlike the SO PIN, the user PIN is built by Convert.MakePaddedArray with a length of
			// 32 rather than taken as plain bytes.
			byte[] userPin  = Convert.MakePaddedArray(bUserPin, 32, "UTF-8");
			return jnaExtensions.JC_KT2_InitToken(hSession, soPin, userPin);
	}
	public static long JC_KT2_CalcCheckSum(long hSession, CK_BYTE_PTR Checksum)
	{
			return jnaExtensions.JC_KT2_CalcCheckSum(hSession, Checksum);
	}
	public static long JC_KT2_SetSignaturePIN(long hSession, String SOpin_string) throws UnsupportedEncodingException
	{
			// The signature PIN is set from the SO PIN string, encoded as plain UTF-8 with no
			// padding.
			byte[] SOpin = SOpin_string.getBytes("UTF-8");
			return jnaExtensions.JC_KT2_SetSignaturePIN(hSession, SOpin);
	}
	public static long JC_KT2_ChangeSignaturePIN(long hSession, String oldPin, String newPin) throws UnsupportedEncodingException
	{
			// Both PINs are encoded the same way, with no padding; a null in either one fails here
			// with NullPointerException before the provider is called.
			byte[] oldPin_bArray = oldPin.getBytes("UTF-8");
			byte[] newPin_bArray = newPin.getBytes("UTF-8");
	
			return jnaExtensions.JC_KT2_ChangeSignaturePIN(hSession, oldPin_bArray, newPin_bArray);
	}
	public static long JC_KT2_CreateUnlockChallenge(long hSession, CK_BYTE_PTR resultChallenge)
	{
			return jnaExtensions.JC_KT2_CreateUnlockChallenge(hSession, resultChallenge);
	}
	public static long JC_KT2_UnlockWithResponse(long hSession, byte[] bResponse)
	{
			return jnaExtensions.JC_KT2_UnlockWithResponse(hSession, bResponse);
	}
	public static long JC_KT2_ReadExtInfo(long hSession, JC_KT2_EXTENDED_INFO info)
	{
			return jnaExtensions.JC_KT2_ReadExtInfo(hSession, info);
	}
	public static long JC_PKI_SetComplexity(long hSession, JC_PKI_PERSONALIZATION_INFO pPPI)
	{
			return jnaExtensions.JC_PKI_SetComplexity(hSession, pPPI);
	}
	public static long JC_PKI_GetComplexity(long hSession, JC_PKI_PERSONALIZATION_INFO pPPI)
	{
			return jnaExtensions.JC_PKI_GetComplexity(hSession, pPPI);
	}
	public static long JC_PKI_WipeCard(long hSession)
	{
			return jnaExtensions.JC_PKI_WipeCard(hSession);
	}
	public static long JC_PKI_GetPINInfo(long hSession, JC_PKI_PIN_INFO pUserInfo)
	{
			return jnaExtensions.JC_PKI_GetPINInfo(hSession, pUserInfo);
	}
	public static long JC_PKI_ReadPinCounters(long hSession, long flags, JC_PKI_PIN_COUNTERS pContainer)
	{
			return jnaExtensions.JC_PKI_ReadPinCounters(hSession, flags, pContainer);
	}
	/**
	 * The only provider call here that takes no session handle.
	 */
	public static long JC_GetVersionInfo(JC_VERSION_INFO pContainer)
	{
			return jnaExtensions.JC_GetVersionInfo(pContainer);
	}
	/**
	 * Declares UnsupportedEncodingException even though it only forwards, so callers must handle
	 * the checked exception.
	 */
	public static long JC_GetISD(long hSession, JC_ISD_DATA pContainer) throws UnsupportedEncodingException
	{
			return jnaExtensions.JC_GetISD(hSession, pContainer);
	}
	public static long JC_CT1_InitPrng(long hSession)
	{
			return jnaExtensions.JC_CT1_InitPrng(hSession);
	}
	public static long JC_CT1_DoTests(long hSession)
	{
			return jnaExtensions.JC_CT1_DoTests(hSession);
	}
	public static long JC_CT1_ReadPinCounters(long hSession, JC_CT1_PIN_COUNTERS pContainer)
	{
			return jnaExtensions.JC_CT1_ReadPinCounters(hSession, pContainer);
	}
	public static String DecryptModel(byte[] Model)
	{
		// This guard keeps indices 3 and 4 in range; any array shorter than five bytes maps to the
		// unknown name instead of throwing.
		if(Model.length < 5)
			return "Unknown model";
		// bytes 3 and 4 hold the two-digit model index
		char model[] = new char[2];
		model[0] = (char)Model[3];
		model[1] = (char)Model[4];
		// Each byte is cast straight to a char, so only ASCII digits parse; a pair such as two
		// spaces makes parseInt throw NumberFormatException, which is not caught here. Example:
		// bytes '1' and '3' give 13.
		int model_index = Integer.parseInt(new String(model));
		// Indices 6, 7, 9, negative values and anything above 18 fall through to the unknown name;
		// 10 to 12, 13 to 15 and 16 to 18 each share one name.
		switch(model_index)
		{
			case 0:
			return "JaCarta PKI";
			case 1:
			return "JaCarta GOST";
			case 2:
			return "JaCarta PKI (with backward compatibility)";
			case 3:
			return "JaCarta PKI/BIO";
			case 4:
			return "JaCarta PKI/GOST (with backward compatibility)";
			case 5:
			return "JaCarta PKI/GOST";
			case 8:
			return "JaCarta PKI/BIO/GOST";
			case 10:
			return "JaCarta PKI/Flash";
			case 11:
			return "JaCarta PKI/Flash";
			case 12:
			return "JaCarta PKI/Flash";
			case 13:
			return "JaCarta ГОСТ/Flash";
			case 14:
			return "JaCarta ГОСТ/Flash";
			case 15:
			return "JaCarta ГОСТ/Flash";
			case 16:
			return "JaCarta PKI/GOST/Flash";
			case 17:
			return "JaCarta PKI/GOST/Flash";
			case 18:
			return "JaCarta PKI/GOST/Flash";
			default:
			return "Unknown model";
		}
	}
}
