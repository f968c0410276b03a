/*
 * Drives the token-state calls of Extensions. Each test that depends on token state resets it
 * first: the KT2 and CT1 tests re-run InitToken and the PKI test wipes the card, so each starts
 * from a known state on session 1. The tests check that PINs, error counters, checksums and unlock
 * challenges change and reset as expected. They also check that GOST derive parameters serialise
 * as CK_ULONG fields followed by the UKM, that complexity settings persist until a wipe, and that
 * version and ISD identity come back.
 */
package org.weltedex.jacknji11;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import com.sun.jna.NativeLong;

// The token-state calls of Extensions, through JNAExtensions into the stand-in
public class TokenTest {
	/**
	 * Standard PKCS#11 codes the tests expect for rejected arguments, a bad unlock response and a
	 * wrong PIN.
	 */
	private static final long CKR_ARGUMENTS_BAD = 0x7L, CKR_DATA_INVALID = 0x20L, CKR_PIN_INCORRECT = 0xA0L;
	private static final long SESSION = 1L;

	/**
	 * Reads the extended info and fails the test unless the call returns 0.
	 */
	private static JC_KT2_EXTENDED_INFO readExtInfo() {
		JC_KT2_EXTENDED_INFO info = new JC_KT2_EXTENDED_INFO();
		assertEquals(0L, Extensions.JC_KT2_ReadExtInfo(SESSION, info));
		return info;
	}

	private static byte[] checkSum() {
		CK_BYTE_PTR checkSum = new CK_BYTE_PTR();
		assertEquals(0L, Extensions.JC_KT2_CalcCheckSum(SESSION, checkSum));
		return checkSum.getValue();
	}

	@Test
	public void kt2TokenKeepsItsPinsAndCheckSum() throws Exception {
		// The checksum taken right after InitToken is the baseline that the end of the test
		// expects to get back.
		assertEquals(0L, Extensions.JC_KT2_InitToken(SESSION, "87654321", "12345678"));
		byte[] initial = checkSum();
		// The checksum is 32 bytes long.
		assertEquals(32, initial.length);
		assertEquals(0L, Extensions.JC_KT2_SetSignaturePIN(SESSION, "sign-1"));
		assertEquals(0L, Extensions.JC_KT2_ChangeSignaturePIN(SESSION, "sign-1", "sign-2"));
		// The old PIN no longer works after the change, and the failed attempt is counted: the
		// error counter read below is 1.
		assertEquals(CKR_PIN_INCORRECT, Extensions.JC_KT2_ChangeSignaturePIN(SESSION, "sign-1", "sign-3"));

		JC_KT2_EXTENDED_INFO info = readExtInfo();
		assertEquals(1, info.pUserPINState.Exists);
		assertEquals(1, info.SignPINState.Exists);
		assertEquals(1L, info.SignPINState.ulErrorCount);
		assertTrue(info.SignPINState.ulMaxErrorCount > 1L);
		assertEquals(0, info.PUKState.Exists);
		assertEquals(1, info.UserPinPolicy.UseDigits);
		assertEquals(1L, info.UserSignPinPolicy.ulMinPinLengthAddition);
		byte[] changed = checkSum();
		// The checksum inside the extended info equals a fresh CalcCheckSum, and it differs from
		// the initial one after the PIN changes.
		assertArrayEquals(changed, info.CheckSum);
		assertFalse(Arrays.equals(initial, changed));

		// A change with the correct PIN resets the error counter to 0.
		assertEquals(0L, Extensions.JC_KT2_ChangeSignaturePIN(SESSION, "sign-2", "sign-3"));
		assertEquals(0L, readExtInfo().SignPINState.ulErrorCount);
		// Re-initialising removes the signature PIN again and restores the initial checksum.
		assertEquals(0L, Extensions.JC_KT2_InitToken(SESSION, "87654321", "12345678"));
		assertEquals(0, readExtInfo().SignPINState.Exists);
		assertArrayEquals(initial, checkSum());
	}

	@Test
	public void kt2UnlocksWithTheLastChallenge() throws Exception {
		assertEquals(0L, Extensions.JC_KT2_InitToken(SESSION, "87654321", "12345678"));
		CK_BYTE_PTR first = new CK_BYTE_PTR(), second = new CK_BYTE_PTR();
		// Each new challenge replaces the previous one: the first is rejected once the second
		// exists. A response is accepted only once, raising ulUnlockCount to 1.
		assertEquals(0L, Extensions.JC_KT2_CreateUnlockChallenge(SESSION, first));
		assertEquals(0L, Extensions.JC_KT2_CreateUnlockChallenge(SESSION, second));
		assertTrue(second.getValue().length > 0);
		assertFalse(Arrays.equals(first.getValue(), second.getValue()));

		assertEquals(CKR_DATA_INVALID, Extensions.JC_KT2_UnlockWithResponse(SESSION, first.getValue()));
		assertEquals(0L, Extensions.JC_KT2_UnlockWithResponse(SESSION, second.getValue()));
		assertEquals(1L, readExtInfo().ulUnlockCount);
		assertEquals(CKR_DATA_INVALID, Extensions.JC_KT2_UnlockWithResponse(SESSION, second.getValue()));
	}

	@Test
	public void gostDeriveParamsAreSerializedAsCkUlongs() {
		byte[] ukm = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// The layout checked below is three CK_ULONG fields in native byte order (the two given
		// values, then the UKM length) followed by the UKM bytes. With NativeLong.SIZE 8 that is 3
		// * 8 + 8 = 32 bytes; a null UKM leaves only the 24 bytes of the three fields.
		byte[] value = new JC_KT2_GOSTR3410_DERIVE_PARAMS(0x2L, 0x1234L, ukm).getValue();

		int size = NativeLong.SIZE;
		assertEquals(3 * size + ukm.length, value.length);
		ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
		long[] ulongs = new long[3];
		for (int i = 0; i < 3; i++)
			ulongs[i] = size == 8 ? buffer.getLong() : buffer.getInt();
		assertArrayEquals(new long[] { 0x2L, 0x1234L, ukm.length }, ulongs);
		assertArrayEquals(ukm, Arrays.copyOfRange(value, 3 * size, value.length));
		assertEquals(3 * size, new JC_KT2_GOSTR3410_DERIVE_PARAMS(0x2L, 0x1234L, null).getValue().length);
	}

	@Test
	public void pkiAppletKeepsComplexityAndCountsPins() {
		// Wiping first gives the defaults, whatever an earlier test set.
		assertEquals(0L, Extensions.JC_PKI_WipeCard(SESSION));
		JC_PKI_PERSONALIZATION_INFO defaults = new JC_PKI_PERSONALIZATION_INFO();
		assertEquals(0L, Extensions.JC_PKI_GetComplexity(SESSION, defaults));
		assertTrue(defaults.ulMinPinLength > 0);

		JC_PKI_PERSONALIZATION_INFO strict = new JC_PKI_PERSONALIZATION_INFO();
		strict.UseSpecial = 1;
		strict.ulMinPinLength = 12;
		// Setting complexity replaces every field: flags left at 0 in strict, such as UseDigits,
		// read back as 0.
		assertEquals(0L, Extensions.JC_PKI_SetComplexity(SESSION, strict));
		JC_PKI_PERSONALIZATION_INFO read = new JC_PKI_PERSONALIZATION_INFO();
		assertEquals(0L, Extensions.JC_PKI_GetComplexity(SESSION, read));
		assertEquals(1, read.UseSpecial);
		assertEquals(0, read.UseDigits);
		assertEquals(12L, read.ulMinPinLength);

		// A wipe restores the defaults captured at the start.
		assertEquals(0L, Extensions.JC_PKI_WipeCard(SESSION));
		assertEquals(0L, Extensions.JC_PKI_GetComplexity(SESSION, read));
		assertEquals(defaults.ulMinPinLength, read.ulMinPinLength);
		assertEquals(defaults.UseDigits, read.UseDigits);

		JC_PKI_PIN_INFO pinInfo = new JC_PKI_PIN_INFO();
		// After unlocking, the user PIN shows no errors. PIN id 1 reports the same maximum as
		// GetPINInfo, and an unknown id gives CKR_ARGUMENTS_BAD.
		assertEquals(0L, Extensions.JC_PKI_UnlockUserPIN(SESSION));
		assertEquals(0L, Extensions.JC_PKI_GetPINInfo(SESSION, pinInfo));
		assertTrue(pinInfo.ulMaxErrorCount > 0);
		assertEquals(0L, pinInfo.ulErrorCount);
		JC_PKI_PIN_COUNTERS counters = new JC_PKI_PIN_COUNTERS();
		assertEquals(0L, Extensions.JC_PKI_ReadPinCounters(SESSION, 1L, counters));
		assertEquals(pinInfo.ulMaxErrorCount, counters.ulMaxPinErrors);
		assertEquals(CKR_ARGUMENTS_BAD, Extensions.JC_PKI_ReadPinCounters(SESSION, 99L, counters));
	}

	@Test
	public void libraryAndTokenIdentity() throws Exception {
		JC_VERSION_INFO version = new JC_VERSION_INFO();
		assertEquals(0L, Extensions.JC_GetVersionInfo(version));
		assertTrue(version.Major > 0);

		JC_ISD_DATA isd = new JC_ISD_DATA();
		assertEquals(0L, Extensions.JC_GetISD(SESSION, isd));
		assertFalse(isd.manufacturingDate.isEmpty());
		// The token's model decodes to a name, and the two other codes tried here both give
		// "Unknown model".
		assertEquals("JaCarta PKI/GOST", Extensions.DecryptModel(isd.model.getBytes("UTF-8")));
		assertEquals("Unknown model", Extensions.DecryptModel("JC-0".getBytes("UTF-8")));
		assertEquals("Unknown model", Extensions.DecryptModel("JC-99".getBytes("UTF-8")));
	}

	@Test
	public void ct1Token() throws Exception {
		// The CT1 calls run on a freshly initialised token, where the user PIN has no errors.
		assertEquals(0L, Extensions.JC_KT2_InitToken(SESSION, "87654321", "12345678"));
		assertEquals(0L, Extensions.JC_CT1_InitPrng(SESSION));
		assertEquals(0L, Extensions.JC_CT1_DoTests(SESSION));
		JC_CT1_PIN_COUNTERS counters = new JC_CT1_PIN_COUNTERS();
		assertEquals(0L, Extensions.JC_CT1_ReadPinCounters(SESSION, counters));
		assertTrue(counters.ulMaxPinErrors > 0);
		assertEquals(0L, counters.ulUserPinErrors);

		CKA[] template = { new CKA(0x3L, "label".getBytes("UTF-8")), new CKA(0x1L, new byte[] { 1 }) };
		// The first attribute's value is unchanged after the call, and a null template is rejected
		// with CKR_ARGUMENTS_BAD.
		assertEquals(0L, Extensions.JC_CT1_SetAttributeValue(SESSION, 5L, template, template.length));
		assertArrayEquals("label".getBytes("UTF-8"), template[0].pValue);
		assertEquals(CKR_ARGUMENTS_BAD, Extensions.JC_CT1_SetAttributeValue(SESSION, 5L, null, 0));
	}
}
