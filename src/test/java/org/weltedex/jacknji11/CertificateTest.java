/*
 * Exercises the certificate and PKCS#7 calls of Extensions end to end. Requests are built with
 * createCSR and issued with genCert. The resulting certificate bytes are then read back as
 * attributes and info text, renewed, used to sign, verify and parse PKCS#7 data, and checked as
 * chains. A certificate's X509_SERIAL attribute also serves as its object handle, which is how
 * certificates reach the calls that take handles. Success is a 0 return; failures are checked by
 * their CKR code together with an output holder left null.
 */
package org.weltedex.jacknji11;

import static org.junit.Assert.*;
import static org.weltedex.jacknji11.Extensions.CertificateAttributeType.*;

import org.junit.Test;

// Certificates and PKCS#7, through Extensions and JNAExtensions into the stand-in
public class CertificateTest {
	/**
	 * Standard PKCS#11 return codes the tests expect for bad arguments, invalid input data,
	 * unknown handles and failed signature checks.
	 */
	private static final long CKR_ARGUMENTS_BAD = 0x7L, CKR_DATA_INVALID = 0x20L, CKR_OBJECT_HANDLE_INVALID = 0x82L, CKR_SIGNATURE_INVALID = 0xC0L;
	/**
	 * UNKNOWN is a handle the tests assume was never issued.
	 */
	private static final long SESSION = 1L, KEY = 7L, MECH = 0x1L, UNKNOWN = 999999L;
	/**
	 * JUnit 4 builds a new test object for each test method, so each test gets its own instance.
	 */
	private final Extensions extensions = new Extensions();

	/**
	 * Builds a request signed by KEY with one keyUsage extension, and fails the test unless
	 * createCSR returns 0.
	 */
	private byte[] request(String... subject) {
		CK_BYTE_PTR csr = new CK_BYTE_PTR();
		assertEquals(0L, extensions.createCSR(SESSION, KEY, subject, csr, MECH, new String[] { "keyUsage" }, new String[] { "digitalSignature" }));
		return csr.getValue();
	}

	/**
	 * Issues with a duration of 365 under the given issuer name and with no extension indices; the
	 * certificate bytes come back through cert.
	 */
	private byte[] issue(byte[] request, String issuer) {
		CK_BYTE_PTR cert = new CK_BYTE_PTR();
		assertEquals(0L, extensions.genCert(SESSION, request, 365L, issuer, null, MECH, cert));
		return cert.getValue();
	}

	private String attribute(byte[] cert, Extensions.CertificateAttributeType type) throws Exception {
		StringRef value = new StringRef();
		assertEquals(0L, extensions.getCertificateAttribute(cert, type, value));
		return value.value;
	}

	/**
	 * Parses the serial as a decimal long; the tests pass this value wherever a certificate handle
	 * is expected.
	 */
	private long handle(byte[] cert) throws Exception {
		return Long.parseLong(attribute(cert, X509_SERIAL));
	}

	@Test
	public void certificateRequestsAreChecked() {
		assertEquals(0L, extensions.verifyReq(request("CN=Alice", "O=Org")));
		CKM hash = new CKM(0x255L, null);
		CK_BYTE_PTR csrEx = new CK_BYTE_PTR();
		assertEquals(0L, extensions.createCSREx(SESSION, KEY, new String[] { "CN=Alice" }, csrEx, MECH, null, null, hash));
		assertEquals(0L, extensions.verifyReqEx(SESSION, KEY, csrEx.getValue(), hash));
		// The same request checked against KEY + 1 gives CKR_SIGNATURE_INVALID, as does a byte
		// string that createCSR never produced.
		assertEquals(CKR_SIGNATURE_INVALID, extensions.verifyReqEx(SESSION, KEY + 1, csrEx.getValue(), hash));
		assertEquals(CKR_SIGNATURE_INVALID, extensions.verifyReq("subject=CN=Alice".getBytes()));

		CK_BYTE_PTR none = new CK_BYTE_PTR();
		// An empty subject, and extension keys without values, are both rejected with
		// CKR_ARGUMENTS_BAD, and the holder stays null.
		assertEquals(CKR_ARGUMENTS_BAD, extensions.createCSR(SESSION, KEY, new String[0], none, MECH, null, null));
		assertEquals(CKR_ARGUMENTS_BAD, extensions.createCSR(SESSION, KEY, new String[] { "CN=Alice" }, none, MECH, new String[] { "keyUsage" }, null));
		assertNull(none.getValue());
	}

	@Test
	public void certificatesAreIssuedAndRead() throws Exception {
		byte[] cert = issue(request("CN=Alice", "O=Org"), "CN=Root CA");
		assertEquals("CN=Alice,O=Org", attribute(cert, X509_SUBJECT));
		assertEquals("CN=Root CA", attribute(cert, X509_ISSUER));
		StringRef info = new StringRef(), infoEx = new StringRef(), none = new StringRef();
		assertEquals(0L, extensions.getCertificateInfo(SESSION, handle(cert), info));
		assertEquals(0L, extensions.getCertificateInfoEx(cert, infoEx));
		assertTrue(info.value.contains("Subject: CN=Alice,O=Org\n"));
		// Info read by handle and info read from the bytes must give identical text.
		assertEquals(info.value, infoEx.value);
		assertEquals(CKR_OBJECT_HANDLE_INVALID, extensions.getCertificateInfo(SESSION, UNKNOWN, none));
		assertNull(none.value);

		CK_BYTE_PTR certEx = new CK_BYTE_PTR(), notIssued = new CK_BYTE_PTR();
		assertEquals(0L, extensions.genCertEx(SESSION, request("CN=Bob"), MECH, 365L, "CN=Root CA", null, MECH, certEx, new CKM(0x255L, null)));
		assertEquals("CN=Bob", attribute(certEx.getValue(), X509_SUBJECT));
		// Serials are handed out in sequence: the next certificate issued gets the previous serial
		// plus one.
		assertEquals(handle(cert) + 1, handle(certEx.getValue()));
		// Passing a certificate where a request is expected gives CKR_DATA_INVALID and no output.
		assertEquals(CKR_DATA_INVALID, extensions.genCert(SESSION, cert, 365L, "CN=Root CA", null, MECH, notIssued));
		assertNull(notIssued.getValue());
	}

	@Test
	public void renewalRequestsKeepTheSubject() throws Exception {
		byte[] cert = issue(request("CN=Carol"), "CN=Root CA");
		CK_BYTE_PTR renewal = new CK_BYTE_PTR(), renewal2 = new CK_BYTE_PTR(), none = new CK_BYTE_PTR();
		// Renewal by the handle of an issued certificate yields a request that keeps the old
		// subject when issued again. The second variant takes the certificate bytes plus a key
		// handle, and its request verifies against that key.
		assertEquals(0L, Extensions.JC_CreateCertificateRenewal(SESSION, handle(cert), MECH, 0L, null, renewal));
		assertEquals(0L, Extensions.JC_CreateCertificateRenewal2(SESSION, KEY, cert, MECH, null, renewal2));
		assertEquals("CN=Carol", attribute(issue(renewal.getValue(), "CN=Root CA"), X509_SUBJECT));
		assertEquals(0L, extensions.verifyReqEx(SESSION, KEY, renewal2.getValue(), new CKM(0x255L, null)));
		assertEquals(CKR_OBJECT_HANDLE_INVALID, Extensions.JC_CreateCertificateRenewal(SESSION, UNKNOWN, MECH, 0L, null, none));
		assertNull(none.getValue());
	}

	@Test
	public void pkcs7IsSignedVerifiedAndParsed() throws Exception {
		byte[] root = issue(request("CN=Root CA"), "CN=Root CA");
		byte[] alice = issue(request("CN=Alice"), "CN=Root CA");
		byte[] data = "payload".getBytes();
		// useHardwareHash takes no session, so the setting is not tied to one session.
		assertEquals(0L, extensions.useHardwareHash(false));
		CK_BYTE_PTR attached = new CK_BYTE_PTR(), detached = new CK_BYTE_PTR();
		assertEquals(0L, extensions.pkcs7Sign(SESSION, data, KEY, attached, handle(alice), new long[] { handle(root) }, 0L));
		// PKCS7_DETACHED_SIGNATURE leaves the content out of the signature, which is why the
		// checks below differ between the two signatures.
		assertEquals(0L, extensions.pkcs7SignEx(SESSION, data, null, detached, handle(alice), new long[] { handle(root) }, Extensions.PKCS7_DETACHED_SIGNATURE));

		// Both signatures must verify in software, with hardware, and against the root as the
		// trusted certificate. They must fail for other data, or with the leaf as the trusted
		// certificate.
		for (byte[] signature : new byte[][] { attached.getValue(), detached.getValue() }) {
			assertEquals(0L, extensions.pkcs7Verify(data, signature));
			assertEquals(0L, extensions.pkcs7VerifyHW(SESSION, data, signature, 0L));
			assertEquals(0L, extensions.pkcs7TrustedVerifyHW(SESSION, data, signature, root, 0L));
			assertEquals(CKR_SIGNATURE_INVALID, extensions.pkcs7Verify("other".getBytes(), signature));
			assertEquals(CKR_SIGNATURE_INVALID, extensions.pkcs7TrustedVerifyHW(SESSION, data, signature, alice, 0L));
		}
		// Without data, the attached signature still verifies from its embedded content, while the
		// detached one has nothing to check against.
		assertEquals(0L, extensions.pkcs7Verify(null, attached.getValue()));
		assertEquals(CKR_SIGNATURE_INVALID, extensions.pkcs7Verify(null, detached.getValue()));

		CK_BYTE_PTR content = new CK_BYTE_PTR(), certs = new CK_BYTE_PTR(), signer = new CK_BYTE_PTR();
		assertEquals(0L, extensions.pkcs7Parse(attached.getValue(), content, certs));
		assertArrayEquals(data, content.getValue());
		// The certificates come back concatenated, the signer first and then the chain.
		assertEquals(new String(alice) + new String(root), new String(certs.getValue()));
		assertEquals(0L, extensions.pkcs7ParseEx(detached.getValue(), content, certs, signer));
		// The detached signature parses to empty content, and pkcs7ParseEx also returns the
		// signer's certificate on its own.
		assertEquals(0, content.getValue().length);
		assertArrayEquals(alice, signer.getValue());
	}

	@Test
	public void certificateChecks() throws Exception {
		byte[] root = issue(request("CN=Root CA"), "CN=Root CA");
		byte[] alice = issue(request("CN=Alice"), "CN=Root CA");
		CK_BYTE_PTR report = new CK_BYTE_PTR();
		// A valid leaf-to-root chain passes with no purpose OIDs and no flags array.
		assertEquals(0L, extensions.certVerify(SESSION, handle(alice), new long[] { handle(alice), handle(root) }, null, report, null));
		long[] flags = new long[2];
		// With an unknown second handle, report holds the single byte 1, the zero-based position
		// that failed, and flags marks only that entry: {0, 1}.
		assertEquals(CKR_OBJECT_HANDLE_INVALID, extensions.certVerify(SESSION, handle(alice), new long[] { handle(alice), UNKNOWN }, null, report, flags));
		assertArrayEquals(new byte[] { 1 }, report.getValue());
		assertArrayEquals(new long[] { 0, 1 }, flags);
		// The check is directional: alice verifies under root, but root does not verify under
		// alice.
		assertEquals(0L, extensions.checkCertSignature(SESSION, alice, root));
		assertEquals(CKR_SIGNATURE_INVALID, extensions.checkCertSignature(SESSION, root, alice));
	}
}
