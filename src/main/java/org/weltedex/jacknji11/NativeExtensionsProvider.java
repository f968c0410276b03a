/*
 * Declares the Java-side form of the token's vendor extensions: certificate requests and issuance,
 * PKCS#7 signing, verification and parsing, certificate inspection and chain checks, and token
 * administration calls for PINs, complexity, checksum, unlock, wiping and identity data. Every
 * method returns a long status code of the CKR kind. Results come back through the holder objects
 * the caller passes in (CK_BYTE_PTR, StringRef, the JC_* info objects, long and CKA arrays), which
 * an implementation fills. Handles, mechanisms and counts travel as plain Java longs, while the
 * JNA layer takes NativeLong, so an implementation converts between the two.
 */
package org.weltedex.jacknji11;

import java.io.UnsupportedEncodingException;

public interface NativeExtensionsProvider {
	/**
	 * subjectParts holds the subject's RDN strings such as "CN=Alice"; extSSLKeys and extSSLVals
	 * are separate key and value arrays. The request bytes are returned in pCSR.
	 */
	long createCSR(long hSession, long hKey, String[] subjectParts, CK_BYTE_PTR pCSR, long signingMech, String[] extSSLKeys, String[] extSSLVals);
	long createCSREx(long hSession, long hKey, String[] subjectParts, CK_BYTE_PTR pCSR, long signingMech, String[] extSSLKeys, String[] extSSLVals, CKM hashMech);
	long verifyReqEx(long hSession, long hKey, byte[] req, CKM hashMech);
	long verifyReq(byte[] req);
	long genCert(long hSession, byte[] req, long prolongedDuration, String certTemplName, String[] extIndices, long signerMech, CK_BYTE_PTR pCert);
	long genCertEx(long hSession, byte[] req, long prolongedDuration, long signatureMech, String certTemplName, String[] extIndices, long signerMech, CK_BYTE_PTR pCert, CKM signatureHash);
	long pkcs7Sign(long hSession, byte[] data, long hDataKey, CK_BYTE_PTR pSignature, long signingMech, long[] certChainKeys, long signFlags);
	long pkcs7SignEx(long hSession, byte[] data, byte[] optionalUnitId, CK_BYTE_PTR pSignature, long hDataKey, long[] certChainKeys, long signFlags);
	long useHardwareHash(boolean enable);
	long pkcs7Verify(byte[] sig, byte[] data);
	long pkcs7VerifyHW(long hSession, byte[] sig, byte[] data, long hKey);
	long pkcs7TrustedVerifyHW(long hSession, byte[] trustedNative, byte[] dataNative, byte[] sigNative, long hKey);
	/**
	 * The result comes back as text in outValue; the declared UnsupportedEncodingException comes
	 * from turning native bytes into that text by a charset name.
	 */
	long getCertificateAttribute(byte[] cert, byte attribCode, StringRef outValue) throws UnsupportedEncodingException;
	long getCertificateInfo(long hSession, long hCert, StringRef outValue) throws UnsupportedEncodingException;
	long getCertificateInfoEx(byte[] cert, StringRef outValue) throws UnsupportedEncodingException;
	long pkcs7Parse(byte[] pkcs7Data, CK_BYTE_PTR pData, CK_BYTE_PTR pCerts);
	long pkcs7ParseEx(byte[] pkcs7Data, CK_BYTE_PTR pData, CK_BYTE_PTR pCerts, CK_BYTE_PTR pSigningCert);
	/**
	 * certChain and purposeOids are arrays of handles and identifiers. pInvalidPos receives output
	 * bytes, and invalidityFlags gets one entry per chain element, as the tests read it.
	 */
	long certVerify(long hSession, long hHwDevice, long[] certChain, long[] purposeOids, CK_BYTE_PTR pInvalidPos, long[] invalidityFlags);
	long checkCertSignature(long hSession, byte[] cert, byte[] issuer);
	/**
	 * count is passed on its own, apart from the template array's length.
	 */
	long JC_CT1_SetAttributeValue(long session, long object, CKA[] template, long count);
	long JC_PKI_UnlockUserPIN(long session);
	long JC_CreateCertificateRenewal(long session, long hKey, long prolongationDuration, long signatureMech, String[] extensionIndices, CK_BYTE_PTR pCert);
	long JC_CreateCertificateRenewal2(long session, long hKey, byte[] certificateTemplate, long signatureMech, String[] extensionIndices, CK_BYTE_PTR pCert);
	long JC_KT2_InitToken(long session, byte[] soPinBytes, byte[] userPinBytes);
	long JC_KT2_CalcCheckSum(long session, CK_BYTE_PTR pCheckSum);
	long JC_KT2_SetSignaturePIN(long session, byte[] pinBytes);
	long JC_KT2_ChangeSignaturePIN(long session, byte[] oldPinBytes, byte[] newPinBytes);
	long JC_KT2_CreateUnlockChallenge(long session, CK_BYTE_PTR pchallengeBytes);
	long JC_KT2_UnlockWithResponse(long session, byte[] responseBytes);
	long JC_KT2_ReadExtInfo(long session, JC_KT2_EXTENDED_INFO extInfo);
	long JC_PKI_SetComplexity(long session, JC_PKI_PERSONALIZATION_INFO complexity);
	long JC_PKI_GetComplexity(long session, JC_PKI_PERSONALIZATION_INFO complexity);
	long JC_PKI_WipeCard(long session);
	long JC_PKI_GetPINInfo(long session, JC_PKI_PIN_INFO pinInfo);
	long JC_PKI_ReadPinCounters(long session, long pinId, JC_PKI_PIN_COUNTERS pinCounters);
	long JC_GetVersionInfo(JC_VERSION_INFO jc_version_info);
	long JC_GetISD(long session, JC_ISD_DATA isd) throws UnsupportedEncodingException;
	long JC_CT1_InitPrng(long session);
	long JC_CT1_DoTests(long session);
	long JC_CT1_ReadPinCounters(long session, JC_CT1_PIN_COUNTERS pinCounters);
}
