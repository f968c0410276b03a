/*
 * Binds the vendor extension functions of the native jcPKCS11-2 library to Java by JNA direct
 * mapping. Each Java array or string goes in with an explicit NativeLong length or count. CK_ULONG
 * arrays travel as LongArray, attribute lists as Template, and structures as the JNA_* types. Most
 * variable-length results come back as a pointer the library writes through a PointerByReference,
 * with a length through a NativeLongByReference. The checksum and challenge calls instead fill a
 * caller-supplied byte array whose length is passed by reference.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

// Direct mapping of the JaCarta extensions in jcPKCS11-2
public class JNANative {

    static {
        // Registration binds every native method declared in this class to the named library when
        // the class is initialised; if the library cannot be loaded, JNA throws at that point.
        Native.register(JNANative.class, "jcPKCS11-2");
    }

    /**
     * subjectParts, extKeys and extVals are pointers, each with its own count. The request comes
     * back as a pointer in pCSR, with its byte length in pCSRLen.
     */
    public static native long createCSR(NativeLong hSession, NativeLong hKey, Pointer subjectParts, NativeLong subjectPartsCount, PointerByReference pCSR, NativeLongByReference pCSRLen,
            NativeLong signingMech, Pointer extKeys, NativeLong extKeysCount, Pointer extVals, NativeLong extValsCount);

    /**
     * Same as createCSR, plus a trailing JNA_CKM that carries the hash mechanism.
     */
    public static native long createCSREx(NativeLong hSession, NativeLong hKey, Pointer subjectParts, NativeLong subjectPartsCount, PointerByReference pCSR, NativeLongByReference pCSRLen,
            NativeLong signingMech, Pointer extKeys, NativeLong extKeysCount, Pointer extVals, NativeLong extValsCount, JNA_CKM hashMech);

    public static native long verifyReqEx(NativeLong hSession, NativeLong hKey, byte[] req, NativeLong reqLen, JNA_CKM hashMech);

    public static native long verifyReq(byte[] req, NativeLong reqLen);

    /**
     * JNA converts the certTemplName String to a NUL-terminated C string for the call; extIndices
     * is a pointer passed with its count.
     */
    public static native long genCert(NativeLong hSession, byte[] req, NativeLong reqLen, NativeLong prolongedDuration, String certTemplName, Pointer extIndices, NativeLong extIndicesCount,
            NativeLong signerMech, PointerByReference pCert, NativeLongByReference pCertLen);

    public static native long genCertEx(NativeLong hSession, byte[] req, NativeLong reqLen, NativeLong prolongedDuration, NativeLong signatureMech, String certTemplName, Pointer extIndices,
            NativeLong extIndicesCount, NativeLong signerMech, PointerByReference pCert, NativeLongByReference pCertLen, JNA_CKM signatureHash);

    /**
     * certChainKeys is a LongArray of CK_ULONG handles, and it is NULL when the Java array is null
     * or empty.
     */
    public static native long pkcs7Sign(NativeLong hSession, byte[] data, NativeLong dataLen, NativeLong hDataKey, PointerByReference pSignature, NativeLongByReference pSignatureLen,
            NativeLong signingMech, LongArray certChainKeys, NativeLong certChainKeysCount, NativeLong signFlags);

    /**
     * Unlike pkcs7Sign, the key handle comes after the output pair and no signing mechanism is
     * taken. optionalUnitId has its own length, separate from data.
     */
    public static native long pkcs7SignEx(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] optionalUnitId, NativeLong optionalUnitIdLen, PointerByReference pSignature,
            NativeLongByReference pSignatureLen, NativeLong hDataKey, LongArray certChainKeys, NativeLong certChainKeysCount, NativeLong signFlags);

    /**
     * The flag is passed as a byte rather than a Java boolean.
     */
    public static native NativeLong useHardwareHash(byte enable);

    public static native long pkcs7Verify(byte[] sig, NativeLong sigLen, byte[] data, NativeLong dataLen);

    public static native NativeLong pkcs7VerifyHW(NativeLong hSession, byte[] sig, NativeLong sigLen, byte[] data, NativeLong dataLen, NativeLong hKey);

    /**
     * Takes three buffers, in the order trusted, data, sig, each followed by its length.
     */
    public static native NativeLong pkcs7TrustedVerifyHW(NativeLong hSession, byte[] trusted, NativeLong trustedLen, byte[] data, NativeLong dataLen, byte[] sig, NativeLong sigLen,
            NativeLong hKey);

    /**
     * attribCode selects which certificate field to read; the text comes back as a buffer pointer
     * and a length.
     */
    public static native long getCertificateAttribute(byte[] cert, NativeLong certLen, byte attribCode, PointerByReference pValue, NativeLongByReference pValueLen);

    public static native long getCertificateInfo(NativeLong hSession, NativeLong hCert, PointerByReference pValue, NativeLongByReference pValueLen);

    public static native long getCertificateInfoEx(byte[] cert, NativeLong certLen, PointerByReference pValue, NativeLongByReference pValueLen);

    public static native long pkcs7Parse(byte[] pkcs7Data, NativeLong pkcs7DataLen, PointerByReference pData, NativeLongByReference pDataLen, PointerByReference pCerts,
            NativeLongByReference pCertsLen);

    public static native long pkcs7ParseEx(byte[] pkcs7Data, NativeLong pkcs7DataLen, PointerByReference pData, NativeLongByReference pDataLen, PointerByReference pCerts,
            NativeLongByReference pCertsLen, PointerByReference pSigningCert, NativeLongByReference pSigningCertLen);

    /**
     * certChain and purposeOids are CK_ULONG arrays, each with a count. pInvalidPos is a
     * pointer-to-pointer output, and invalidityFlags is passed as a LongArray with its own count.
     */
    public static native long certVerify(NativeLong hSession, NativeLong hHwDevice, LongArray certChain, NativeLong certChainCount, LongArray purposeOids, NativeLong purposeOidsCount,
            PointerByReference pInvalidPos, LongArray invalidityFlags, NativeLong invalidityFlagsCount);

    public static native NativeLong checkCertSignature(NativeLong hSession, byte[] cert, NativeLong certLen, byte[] issuer, NativeLong issuerLen);

    /**
     * Template lays the CKA array out as native CK_ATTRIBUTE structures, and Template.update can
     * copy values and lengths back afterwards. ulCount is passed exactly as given.
     */
    public static native NativeLong JC_CT1_SetAttributeValue(NativeLong hSession, NativeLong hObject, Template pTemplate, NativeLong ulCount);

    public static native NativeLong JC_PKI_UnlockUserPIN(NativeLong hSession);

    public static native NativeLong JC_CreateCertificateRenewal(NativeLong hSession, NativeLong hKey, NativeLong prolongationDuration, NativeLong signatureMech, Pointer extensionIndices,
            NativeLong extensionIndicesCount, PointerByReference pCert, NativeLongByReference pCertLen);

    public static native NativeLong JC_CreateCertificateRenewal2(NativeLong hSession, NativeLong hKey, byte[] certificate, NativeLong certificateLen, NativeLong signatureMech,
            Pointer extensionIndices, NativeLong extensionIndicesCount, PointerByReference pCert, NativeLongByReference pCertLen);

    /**
     * userPin has no length argument, unlike soPin.
     */
    public static native long JC_KT2_InitToken(NativeLong hSession, byte[] soPin, NativeLong soPinLen, byte[] userPin);

    /**
     * The checksum goes into a caller-supplied array rather than a returned pointer, and its
     * length is passed by reference.
     */
    public static native long JC_KT2_CalcCheckSum(NativeLong hSession, byte[] checkSum, NativeLongByReference pCheckSumLen);

    public static native long JC_KT2_SetSignaturePIN(NativeLong hSession, byte[] pin, NativeLong pinLen);

    public static native long JC_KT2_ChangeSignaturePIN(NativeLong hSession, byte[] oldPin, NativeLong oldPinLen, byte[] newPin, NativeLong newPinLen);

    /**
     * Like the checksum call, this fills a caller-supplied array and passes its length by
     * reference.
     */
    public static native long JC_KT2_CreateUnlockChallenge(NativeLong hSession, byte[] challenge, NativeLongByReference pChallengeLen);

    public static native long JC_KT2_UnlockWithResponse(NativeLong hSession, byte[] response, NativeLong responseLen);

    public static native long JC_KT2_ReadExtInfo(NativeLong hSession, JNA_JC_KT2_EXTENDED_INFO extInfo);

    public static native long JC_PKI_SetComplexity(NativeLong hSession, JNA_JC_PKI_PERSONALIZATION_INFO complexity);

    public static native long JC_PKI_GetComplexity(NativeLong hSession, JNA_JC_PKI_PERSONALIZATION_INFO complexity);

    public static native long JC_PKI_WipeCard(NativeLong hSession);

    public static native long JC_PKI_GetPINInfo(NativeLong hSession, JNA_JC_PKI_PIN_INFO pinInfo);

    public static native long JC_PKI_ReadPinCounters(NativeLong hSession, NativeLong pinId, JNA_JC_PKI_PIN_COUNTERS pinCounters);

    public static native long JC_GetVersionInfo(JNA_JC_VERSION_INFO versionInfo);

    public static native long JC_GetISD(NativeLong hSession, JNA_JC_ISD_DATA isd);

    public static native long JC_CT1_InitPrng(NativeLong hSession);

    public static native long JC_CT1_DoTests(NativeLong hSession);

    public static native long JC_CT1_ReadPinCounters(NativeLong hSession, JNA_JC_CT1_PIN_COUNTERS pinCounters);

    /**
     * Takes a Pointer, the type that the PointerByReference outputs above yield, and returns
     * nothing.
     */
    public static native void freeBuffer(Pointer buffer);
}
