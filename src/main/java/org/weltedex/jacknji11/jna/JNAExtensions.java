/*
 * Connects the extension interface to native functions through JNA. Each method turns Java
 * handles, arrays and mechanism or info objects into native forms, calls the matching JNANative
 * function and returns its result code, where 0 means success. Outputs come back in three ways:
 * buffers the native side allocates, which this class copies and frees with
 * ReadOutputAndFreeBuffer; caller-sized buffers, filled by a length query and then a second call;
 * and structures filled with readFrom before the call and copied back with writeTo after it. Most
 * outputs reach the caller's holder objects only when the code is 0.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.UnsupportedEncodingException;

import org.weltedex.jacknji11.CKA;
import org.weltedex.jacknji11.CKM;
import org.weltedex.jacknji11.CK_BYTE_PTR;
import org.weltedex.jacknji11.JC_CT1_PIN_COUNTERS;
import org.weltedex.jacknji11.JC_ISD_DATA;
import org.weltedex.jacknji11.JC_KT2_EXTENDED_INFO;
import org.weltedex.jacknji11.JC_PKI_PERSONALIZATION_INFO;
import org.weltedex.jacknji11.JC_PKI_PIN_COUNTERS;
import org.weltedex.jacknji11.JC_PKI_PIN_INFO;
import org.weltedex.jacknji11.JC_VERSION_INFO;
import org.weltedex.jacknji11.NativeExtensionsProvider;
import org.weltedex.jacknji11.StringRef;
import org.weltedex.jacknji11.ULong;

/**
 * Holds no instance state. Each method works only on its arguments, the static JNANative bindings
 * and the static ULong size set below.
 */
public class JNAExtensions implements NativeExtensionsProvider {

    static {
        // NativeLong.SIZE is the byte width of the platform C long: 4 selects ULONG4 and any other
        // width selects ULONG8. This runs once, when the class is loaded.
        ULong.ULONG_SIZE = (NativeLong.SIZE == 4 ? ULong.ULongSize.ULONG4 : ULong.ULongSize.ULONG8);
    }

    @Override
    public long createCSR(long hSession, long hKey, String[] subjectParts, CK_BYTE_PTR pCSR, long signingMech, String[] extSSLKeys, String[] extSSLVals) {
        // The native call allocates the CSR itself and reports its address and byte length through
        // these two references, so nothing is preallocated here.
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();
        long rv = JNANative.createCSR(Convert.NL(hSession), Convert.NL(hKey), Convert.SA(subjectParts), Convert.SAL(subjectParts), pointerReference, sizeReference, Convert.NL(signingMech),
                Convert.SA(extSSLKeys), Convert.SAL(extSSLKeys), Convert.SA(extSSLVals), Convert.SAL(extSSLVals));

        // The output is read only on a zero result. On any other code the references are not read,
        // and pCSR keeps whatever value it held before.
        if (rv == 0L) {
            byte[] csr = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            pCSR.setValue(csr);
        }

        return rv;
    }

    @Override
    public long createCSREx(long hSession, long hKey, String[] subjectParts, CK_BYTE_PTR pCSR, long signingMech, String[] extSSLKeys, String[] extSSLVals, CKM hashMech) {
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();
        // The hash mechanism is copied into a JNA structure so the native function can receive it
        // by reference.
        JNA_CKM mechNative = new JNA_CKM().readFrom(hashMech);
        long rv = JNANative.createCSREx(Convert.NL(hSession), Convert.NL(hKey), Convert.SA(subjectParts), Convert.SAL(subjectParts), pointerReference, sizeReference, Convert.NL(signingMech),
                Convert.SA(extSSLKeys), Convert.SAL(extSSLKeys), Convert.SA(extSSLVals), Convert.SAL(extSSLVals), mechNative);

        // Same success gate as createCSR: the CSR is copied and its native buffer released before
        // pCSR is set.
        if (rv == 0L) {
            byte[] csr = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            pCSR.setValue(csr);
        }

        return rv;
    }

    @Override
    public long verifyReqEx(long hSession, long hKey, byte[] req, CKM hashMech) {
        JNA_CKM mechNative = new JNA_CKM().readFrom(hashMech);
        // Returns the native code unchanged. A verification call has no output beyond its result.
        return JNANative.verifyReqEx(Convert.NL(hSession), Convert.NL(hKey), req, Convert.BAL(req), mechNative);
    }

    @Override
    public long verifyReq(byte[] req) {
        return JNANative.verifyReq(req, Convert.BAL(req));
    }

    @Override
    public long genCert(long hSession, byte[] req, long prolongedDuration, String certTemplName, String[] extIndices, long signerMech, CK_BYTE_PTR pCert) {
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();

        // certTemplName is passed as a Java String, which JNA converts to a native C string for
        // the duration of the call.
        long rv = JNANative.genCert(Convert.NL(hSession), req, Convert.BAL(req), Convert.NL(prolongedDuration), certTemplName, Convert.SA(extIndices), Convert.SAL(extIndices),
                Convert.NL(signerMech), pointerReference, sizeReference);

        if (rv == 0L) {
            byte[] cert = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            pCert.setValue(cert);
        }

        return rv;
    }

    @Override
    public long genCertEx(long hSession, byte[] req, long prolongedDuration, long signatureMech, String certTemplName, String[] extIndices, long signerMech, CK_BYTE_PTR pCert,
                          CKM signatureHash) {

        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();
        JNA_CKM mechNative = new JNA_CKM().readFrom(signatureHash);
        // signatureMech goes as a plain number, while signatureHash goes as the mechNative
        // structure built just above.
        long rv = JNANative.genCertEx(Convert.NL(hSession), req, Convert.BAL(req), Convert.NL(prolongedDuration), Convert.NL(signatureMech), certTemplName, Convert.SA(extIndices),
                Convert.SAL(extIndices), Convert.NL(signerMech), pointerReference, sizeReference, mechNative);

        if (rv == 0L) {
            byte[] cert = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            pCert.setValue(cert);
        }

        return rv;
    }

    @Override
    public long pkcs7Sign(long hSession, byte[] data, long hDataKey, CK_BYTE_PTR pSignature, long signingMech, long[] certChainKeys, long signFlags) {
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();
        // certChainKeys is copied into a native array, and the call receives that array together
        // with the key count.
        LongArray nativeKeys = new LongArray(certChainKeys);
        long rv = JNANative.pkcs7Sign(Convert.NL(hSession), data, Convert.BAL(data), Convert.NL(hDataKey), pointerReference, sizeReference, Convert.NL(signingMech),
                nativeKeys, Convert.LAL(certChainKeys), Convert.NL(signFlags));

        // On success the native side has allocated the signature, and it is copied out and freed
        // before pSignature is set.
        if (rv == 0L) {
            byte[] signature = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            pSignature.setValue(signature);
        }

        return rv;
    }

    @Override
    public long pkcs7SignEx(long hSession, byte[] data, byte[] optionalUnitId, CK_BYTE_PTR pSignature, long hDataKey, long[] certChainKeys, long signFlags) {
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();
        LongArray nativeKeys = new LongArray(certChainKeys);
        // optionalUnitId is passed with its own length, alongside the data and its length.
        long rv = JNANative.pkcs7SignEx(Convert.NL(hSession), data, Convert.BAL(data), optionalUnitId, Convert.BAL(optionalUnitId), pointerReference, sizeReference,
                Convert.NL(hDataKey), nativeKeys, Convert.LAL(certChainKeys), Convert.NL(signFlags));

        if (rv == 0L) {
            byte[] signature = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            pSignature.setValue(signature);
        }

        return rv;
    }

    @Override
    public long useHardwareHash(boolean enable) {
        // The native flag is a byte, so true maps to 1 and false to 0. The NativeLong result is
        // widened to a Java long.
        return JNANative.useHardwareHash(enable ? (byte) 1 : (byte) 0).longValue();
    }

    @Override
    public long pkcs7Verify(byte[] sig, byte[] data) {
        return JNANative.pkcs7Verify(sig, Convert.BAL(sig), data, Convert.BAL(data));
    }

    @Override
    public long pkcs7VerifyHW(long hSession, byte[] sig, byte[] data, long hKey) {
        // This native function returns a NativeLong, so its value is converted with longValue. The
        // pkcs7Verify call above already yields a long.
        return JNANative.pkcs7VerifyHW(Convert.NL(hSession), sig, Convert.BAL(sig), data, Convert.BAL(data), Convert.NL(hKey)).longValue();
    }

    @Override
    public long pkcs7TrustedVerifyHW(long hSession, byte[] trustedNative, byte[] dataNative, byte[] sigNative, long hKey) {
        return JNANative.pkcs7TrustedVerifyHW(Convert.NL(hSession), trustedNative, Convert.BAL(trustedNative), dataNative, Convert.BAL(dataNative), sigNative, Convert.BAL(sigNative),
                Convert.NL(hKey)).longValue();
    }

    @Override
    public long getCertificateAttribute(byte[] cert, byte attribCode, StringRef outValue) throws UnsupportedEncodingException {
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();

        // attribCode reaches the native side as a single byte that selects which certificate
        // attribute is returned.
        long rv = JNANative.getCertificateAttribute(cert, Convert.BAL(cert), attribCode, pointerReference, sizeReference);

        if (rv == 0L) {
            byte[] value = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            // The returned bytes are decoded as UTF-8, with one trailing NUL removed, before being
            // stored in the caller's StringRef.
            outValue.value = DecodeString(value);
        }

        return rv;
    }

    @Override
    public long getCertificateInfo(long hSession, long hCert, StringRef outValue) throws UnsupportedEncodingException {
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();

        long rv = JNANative.getCertificateInfo(Convert.NL(hSession), Convert.NL(hCert), pointerReference, sizeReference);

        if (rv == 0L) {
            byte[] value = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            // Same decoding as getCertificateAttribute. Here the certificate is named by a handle
            // within the session rather than passed as bytes.
            outValue.value = DecodeString(value);
        }

        return rv;
    }

    @Override
    public long getCertificateInfoEx(byte[] cert, StringRef outValue) throws UnsupportedEncodingException {
        PointerByReference pointerReference = new PointerByReference();
        NativeLongByReference sizeReference = new NativeLongByReference();

        long rv = JNANative.getCertificateInfoEx(cert, Convert.BAL(cert), pointerReference, sizeReference);

        if (rv == 0L) {
            byte[] value = ReadOutputAndFreeBuffer(pointerReference, sizeReference);
            outValue.value = DecodeString(value);
        }

        return rv;
    }

    @Override
    public long pkcs7Parse(byte[] pkcs7Data, CK_BYTE_PTR pData, CK_BYTE_PTR pCerts) {
        PointerByReference dataPtrPtr = new PointerByReference();
        NativeLongByReference dataLenPtr = new NativeLongByReference();
        PointerByReference chainPtrPtr = new PointerByReference();
        NativeLongByReference chainLenPtr = new NativeLongByReference();

        // The call fills two independent output pairs: one for the content and one for the
        // certificate chain.
        long rv = JNANative.pkcs7Parse(pkcs7Data, Convert.BAL(pkcs7Data), dataPtrPtr, dataLenPtr, chainPtrPtr, chainLenPtr);

        // Both buffers are copied and freed before either holder is set. If copying the chain
        // throws, pData is therefore left unchanged as well.
        if (rv == 0L) {
            byte[] data = ReadOutputAndFreeBuffer(dataPtrPtr, dataLenPtr);
            byte[] certs = ReadOutputAndFreeBuffer(chainPtrPtr, chainLenPtr);
            pData.setValue(data);
            pCerts.setValue(certs);
        }

        return rv;
    }

    @Override
    public long pkcs7ParseEx(byte[] pkcs7Data, CK_BYTE_PTR pData, CK_BYTE_PTR pCerts, CK_BYTE_PTR pSigningCert) {
        PointerByReference dataPtrPtr = new PointerByReference();
        NativeLongByReference dataLenPtr = new NativeLongByReference();
        PointerByReference chainPtrPtr = new PointerByReference();
        NativeLongByReference chainLenPtr = new NativeLongByReference();
        PointerByReference signCertPtrPtr = new PointerByReference();
        NativeLongByReference signCertLenPtr = new NativeLongByReference();

        long rv = JNANative.pkcs7ParseEx(pkcs7Data, Convert.BAL(pkcs7Data), dataPtrPtr, dataLenPtr, chainPtrPtr, chainLenPtr, signCertPtrPtr, signCertLenPtr);

        if (rv == 0L) {
            byte[] data = ReadOutputAndFreeBuffer(dataPtrPtr, dataLenPtr);
            byte[] certs = ReadOutputAndFreeBuffer(chainPtrPtr, chainLenPtr);
            // Each of the three native buffers is freed as soon as it has been copied, so none of
            // them is kept after this method.
            byte[] signCert = ReadOutputAndFreeBuffer(signCertPtrPtr, signCertLenPtr);

            pData.setValue(data);
            pCerts.setValue(certs);
            pSigningCert.setValue(signCert);
        }

        return rv;
    }

    @Override
    public long certVerify(long hSession, long hHwDevice, long[] certChain, long[] purposeOids, CK_BYTE_PTR pInvalidPos, long[] invalidityFlags) {
        LongArray nativeCertChain = new LongArray(certChain);
        LongArray nativeOids = new LongArray(purposeOids);
        // This reference receives the native value that reports the invalid position in the chain.
        PointerByReference ptrPosition = new PointerByReference();
        // invalidityFlags is copied into native memory so the native side can write
        // per-certificate flags into it.
        LongArray nativeFlags = new LongArray(invalidityFlags);
        long rv = JNANative.certVerify(Convert.NL(hSession), Convert.NL(hHwDevice), nativeCertChain, Convert.LAL(certChain), nativeOids, Convert.LAL(purposeOids), ptrPosition, nativeFlags,
                Convert.LAL(invalidityFlags));

        // Runs whatever rv is. pInvalidPos always receives a one-byte array taken from byte 0 of
        // the reference's own storage.
        pInvalidPos.setValue(new byte[] { ptrPosition.getPointer().getByte(0) });
        // The flags are copied back in place even when the call failed, and a null array skips the
        // loop entirely. Element i is read at byte offset i * NativeLong.SIZE, so with 8-byte
        // longs element 2 comes from offset 16. The cast to long keeps that product from
        // overflowing int.
        for (int i = 0; invalidityFlags != null && i < invalidityFlags.length; i++) {
            invalidityFlags[i] = nativeFlags.getPointer().getNativeLong((long) i * NativeLong.SIZE).longValue();
        }

        return rv;
    }

    @Override
    public long checkCertSignature(long hSession, byte[] cert, byte[] issuer) {
        return JNANative.checkCertSignature(Convert.NL(hSession), cert, Convert.BAL(cert), issuer, Convert.BAL(issuer)).longValue();
    }

    @Override
    public long JC_CT1_SetAttributeValue(long session, long object, CKA[] template, long count) {
        NativeLong rv = new NativeLong(0L);
        NativeLong session_native = new NativeLong(session);
        NativeLong object_native = new NativeLong(object);
        // The CKA array is wrapped in a native template so the native function can read it.
        Template template_native = new Template(template);
        NativeLong count_native = new NativeLong(count);

        // This overwrites the rv placeholder created above.
        rv = JNANative.JC_CT1_SetAttributeValue(session_native, object_native, template_native, count_native);

        // update runs after the native call whatever rv was, so the template is handled the same
        // way on failure and on success.
        template_native.update();

        return rv.longValue();
    }

    @Override
    public long JC_PKI_UnlockUserPIN(long session) {
        NativeLong rv = new NativeLong(0L);
        NativeLong session_native = new NativeLong(session);

        rv = JNANative.JC_PKI_UnlockUserPIN(session_native);
        return rv.longValue();
    }

    @Override
    public long JC_CreateCertificateRenewal(long session, long hKey, long prolongationDuration, long signatureMech, String[] extensionIndices, CK_BYTE_PTR pCert) {
        NativeLong rv = new NativeLong(0L);
        PointerByReference pCert_native = new PointerByReference();
        NativeLongByReference pulCertLen_native = new NativeLongByReference();

        // extensionIndices is passed with its count, and the certificate comes back in a natively
        // allocated buffer.
        rv = JNANative.JC_CreateCertificateRenewal(Convert.NL(session), Convert.NL(hKey), Convert.NL(prolongationDuration), Convert.NL(signatureMech), Convert.SA(extensionIndices),
                Convert.SAL(extensionIndices), pCert_native, pulCertLen_native);

        // The NativeLong result is compared as a long. Only zero copies and frees the buffer into
        // pCert.
        if (rv.longValue() == 0L) {
            byte[] cert = ReadOutputAndFreeBuffer(pCert_native, pulCertLen_native);
            pCert.setValue(cert);
        }
        return rv.longValue();
    }

    @Override
    public long JC_CreateCertificateRenewal2(long session, long hKey, byte[] certificateTemplate, long signatureMech, String[] extensionIndices, CK_BYTE_PTR pCert) {
        NativeLong rv = new NativeLong(0L);
        PointerByReference pCert_native = new PointerByReference();
        NativeLongByReference pulCertLen_native = new NativeLongByReference();

        // Unlike JC_CreateCertificateRenewal, this takes the certificate template as raw bytes
        // with their length, in place of a prolongation duration.
        rv = JNANative.JC_CreateCertificateRenewal2(Convert.NL(session), Convert.NL(hKey), certificateTemplate, Convert.BAL(certificateTemplate), Convert.NL(signatureMech),
                Convert.SA(extensionIndices), Convert.SAL(extensionIndices), pCert_native, pulCertLen_native);

        if (rv.longValue() == 0L) {
            byte[] cert = ReadOutputAndFreeBuffer(pCert_native, pulCertLen_native);
            pCert.setValue(cert);
        }
        return rv.longValue();
    }

    @Override
    public long JC_KT2_InitToken(long session, byte[] soPinBytes, byte[] userPinBytes) {
        long rv = 0L;

        // soPinBytes is passed with a length but userPinBytes goes with no length argument.
        // Whatever length the user PIN needs is not supplied by this method.
        rv = JNANative.JC_KT2_InitToken(Convert.NL(session), soPinBytes, Convert.BAL(soPinBytes), userPinBytes);

        return rv;

    }

    @Override
    public long JC_KT2_CalcCheckSum(long session, CK_BYTE_PTR pCheckSum) {
        long rv = 0L;
        NativeLongByReference checkSumLen_ptr = new NativeLongByReference();

        // First call with no buffer queries the required length
        byte[] checkSum = null;
        rv = JNANative.JC_KT2_CalcCheckSum(Convert.NL(session), checkSum, checkSumLen_ptr);
        if (rv == 0L) {
            // The buffer is sized from the length the first call reported; a reported length of
            // 20, for example, yields a 20-byte array. The same length reference is passed again
            // to the second call.
            checkSum = new byte[checkSumLen_ptr.getValue().intValue()];
            rv = JNANative.JC_KT2_CalcCheckSum(Convert.NL(session), checkSum, checkSumLen_ptr);
            // pCheckSum is set after the second call without checking that call's result. A
            // failure on the second call therefore still stores the allocated array.
            pCheckSum.setValue(checkSum);
        }

        return rv;
    }

    @Override
    public long JC_KT2_SetSignaturePIN(long session, byte[] pinBytes) {
        long rv = 0L;

        // The PIN bytes are passed with their length, and no output is read back.
        rv = JNANative.JC_KT2_SetSignaturePIN(Convert.NL(session), pinBytes, Convert.BAL(pinBytes));

        return rv;

    }

    @Override
    public long JC_KT2_ChangeSignaturePIN(long session, byte[] oldPinBytes, byte[] newPinBytes) {
        long rv = 0L;

        rv = JNANative.JC_KT2_ChangeSignaturePIN(Convert.NL(session), oldPinBytes, Convert.BAL(oldPinBytes), newPinBytes, Convert.BAL(newPinBytes));

        return rv;

    }

    @Override
    public long JC_KT2_CreateUnlockChallenge(long session, CK_BYTE_PTR pchallengeBytes) {
        long rv = 0L;
        NativeLongByReference uChallengeLen_native = new NativeLongByReference();
        // First call with no buffer queries the required length
        byte[] challengeBytes = null;
        rv = JNANative.JC_KT2_CreateUnlockChallenge(Convert.NL(session), challengeBytes, uChallengeLen_native);
        if (rv == 0L) {
            // Same two-step pattern as JC_KT2_CalcCheckSum: the first call's reported length sizes
            // the array that the second call fills.
            challengeBytes = new byte[uChallengeLen_native.getValue().intValue()];
            rv = JNANative.JC_KT2_CreateUnlockChallenge(Convert.NL(session), challengeBytes, uChallengeLen_native);
            // The challenge is stored whatever the second call returned, once the length query has
            // succeeded.
            pchallengeBytes.setValue(challengeBytes);
        }

        return rv;
    }

    @Override
    public long JC_KT2_UnlockWithResponse(long session, byte[] responseBytes) {
        long rv = 0L;

        // The response bytes go to the native side with their length, and only the result code
        // comes back.
        rv = JNANative.JC_KT2_UnlockWithResponse(Convert.NL(session), responseBytes, Convert.BAL(responseBytes));

        return rv;

    }

    @Override
    public long JC_KT2_ReadExtInfo(long session, JC_KT2_EXTENDED_INFO extInfo) {
        long rv = 0L;
        // readFrom copies the caller's current field values into the native structure before the
        // call.
        JNA_JC_KT2_EXTENDED_INFO extInfo_managed = new JNA_JC_KT2_EXTENDED_INFO().readFrom(extInfo);

        rv = JNANative.JC_KT2_ReadExtInfo(Convert.NL(session), extInfo_managed);
        if (rv == 0L) {
            // Copy-back happens only on success, so on failure extInfo keeps the values it had
            // before the call.
            extInfo_managed.writeTo(extInfo);
        }

        return rv;

    }

    @Override
    public long JC_PKI_SetComplexity(long session, JC_PKI_PERSONALIZATION_INFO complexity) {
        long rv = 0L;
        JNA_JC_PKI_PERSONALIZATION_INFO complexity_managed = new JNA_JC_PKI_PERSONALIZATION_INFO().readFrom(complexity);
        // No writeTo follows, so the structure is input only and the caller's object is never
        // changed.
        rv = JNANative.JC_PKI_SetComplexity(Convert.NL(session), complexity_managed);
        return rv;
    }

    @Override
    public long JC_PKI_GetComplexity(long session, JC_PKI_PERSONALIZATION_INFO complexity) {
        long rv = 0L;
        // The caller's current values are loaded first, so a failed call leaves the object exactly
        // as it was passed in.
        JNA_JC_PKI_PERSONALIZATION_INFO complexity_managed = new JNA_JC_PKI_PERSONALIZATION_INFO().readFrom(complexity);
        rv = JNANative.JC_PKI_GetComplexity(Convert.NL(session), complexity_managed);
        if (rv == 0L) {
            complexity_managed.writeTo(complexity);
        }
        return rv;
    }

    @Override
    public long JC_PKI_WipeCard(long session) {
        long rv = 0L;
        // This takes only the session handle and returns the native code.
        rv = JNANative.JC_PKI_WipeCard(Convert.NL(session));
        return rv;
    }

    @Override
    public long JC_PKI_GetPINInfo(long session, JC_PKI_PIN_INFO pinInfo) {
        long rv = 0L;
        JNA_JC_PKI_PIN_INFO pinInfo_managed = new JNA_JC_PKI_PIN_INFO().readFrom(pinInfo);
        // The returned PIN information reaches pinInfo only through the writeTo below, which runs
        // on success.
        rv = JNANative.JC_PKI_GetPINInfo(Convert.NL(session), pinInfo_managed);
        if (rv == 0L) {
            pinInfo_managed.writeTo(pinInfo);
        }
        return rv;
    }

    @Override
    public long JC_PKI_ReadPinCounters(long session, long pinId, JC_PKI_PIN_COUNTERS pinCounters) {
        long rv = 0L;
        JNA_JC_PKI_PIN_COUNTERS pinCounters_managed = new JNA_JC_PKI_PIN_COUNTERS().readFrom(pinCounters);
        // pinId selects which PIN's counters the native call reads into the structure.
        rv = JNANative.JC_PKI_ReadPinCounters(Convert.NL(session), Convert.NL(pinId), pinCounters_managed);
        if (rv == 0L) {
            pinCounters_managed.writeTo(pinCounters);
        }
        return rv;
    }

    @Override
    public long JC_GetVersionInfo(JC_VERSION_INFO jc_version_info) {
        long rv = 0L;
        JNA_JC_VERSION_INFO infoNative = new JNA_JC_VERSION_INFO().readFrom(jc_version_info);
        // This is the only method here without a session handle. Version data is copied back only
        // on success.
        rv = JNANative.JC_GetVersionInfo(infoNative);
        if (rv == 0L) {
            infoNative.writeTo(jc_version_info);
        }
        return rv;

    }

    @Override
    public long JC_GetISD(long session, JC_ISD_DATA isd) throws UnsupportedEncodingException {
        long rv = 0L;
        JNA_JC_ISD_DATA isdNative = new JNA_JC_ISD_DATA().readFrom(isd);
        rv = JNANative.JC_GetISD(Convert.NL(session), isdNative);
        // Unlike the other structure readers, this copies back whatever rv is. The caller's isd
        // can therefore change even when the native call failed.
        isdNative.writeTo(isd);
        return rv;
    }

    @Override
    public long JC_CT1_InitPrng(long session) {
        long rv = 0L;
        // This needs only the session handle and returns the native result code.
        rv = JNANative.JC_CT1_InitPrng(Convert.NL(session));
        return rv;

    }

    @Override
    public long JC_CT1_DoTests(long session) {
        long rv = 0L;
        // Only the result code is returned. There is no output structure.
        rv = JNANative.JC_CT1_DoTests(Convert.NL(session));
        return rv;
    }

    @Override
    public long JC_CT1_ReadPinCounters(long session, JC_CT1_PIN_COUNTERS pinCounters) {
        long rv = 0L;
        JNA_JC_CT1_PIN_COUNTERS native_pinCounters = new JNA_JC_CT1_PIN_COUNTERS().readFrom(pinCounters);
        rv = JNANative.JC_CT1_ReadPinCounters(Convert.NL(session), native_pinCounters);
        if (rv == 0L) {
            // Counters are copied back only on a zero result, as in the other counter reader.
            native_pinCounters.writeTo(pinCounters);
        }
        return rv;

    }

    // Decodes UTF-8 bytes, dropping a trailing NUL terminator if present
    private static String DecodeString(byte[] value) throws UnsupportedEncodingException {
        String outValue;
        // A null input yields an empty string rather than null, so callers always receive a
        // String.
        if (value == null) {
            outValue = new String();
        }
        else if (value[value.length - 1] == 0) {
            // Only the last byte is checked: {'a','b',0} decodes to "ab", and {'a','b'} is decoded
            // whole by the else branch below.
            outValue = new String(value, 0, value.length - 1, "UTF-8");
        }
        else {
            outValue = new String(value, "UTF-8");
        }
        return outValue;
    }

    // Copies a natively allocated output buffer and releases it
    private static byte[] ReadOutputAndFreeBuffer(PointerByReference pointerReference, NativeLongByReference sizeReference) {
        // The native length is narrowed to int for the Java array, so a buffer of 300 bytes
        // produces byte[300].
        int len = sizeReference.getValue().intValue();
        byte[] array = new byte[len];
        // The bytes must be copied before the free below, because after freeBuffer the native
        // memory can no longer be read.
        pointerReference.getValue().read(0, array, 0, len);
        // Releases the buffer the native call allocated. The returned array is ordinary Java
        // memory and does not depend on it.
        JNANative.freeBuffer(pointerReference.getValue());
        return array;
    }

}
