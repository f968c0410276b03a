/*
 * Runs the sequence a client app would follow, printing results instead of asserting them. Vendor
 * keys and a licence are written on token 1 through Lm and read back. The token's ISD model is
 * printed with its decoded name. Finally a certificate request is issued and its subject read.
 * Return codes are printed or ignored, so a failing step shows only in the output.
 */
package org.weltedex.jacknji11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvaria.licensemanagement.CK_WORD_PTR;
import ru.valvaria.licensemanagement.Lm;
import ru.valvaria.licensemanagement.LmError;

// The README's example: an app's calls into Security, under Robolectric because Lm logs through android.util.Log
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		long token = 1;
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 }, hash = { 8, 7, 6, 5, 4, 3, 2, 1 };
		// Both vendor codes get the same key. The licence below is for the first code, and
		// creating a licence needs a vendor key to be written first.
		System.out.println("write key: " + LmError.S2S(Lm.WriteKey(token, (short) 0x10, key)));
		System.out.println("write key: " + LmError.S2S(Lm.WriteKey(token, (short) 0x20, key)));
		System.out.println("create licence: " + LmError.S2S(Lm.CreateLicense(token, (short) 0x10, (short) 1, hash, "seats=5".getBytes("UTF-8"))));
		CK_WORD_PTR vendors = new CK_WORD_PTR();
		Lm.GetVendorList(token, vendors);
		System.out.println("vendors: " + vendors);
		CK_BYTE_PTR licence = new CK_BYTE_PTR();
		Lm.ReadLicense(token, (short) 0x10, (short) 1, licence);
		System.out.println("licence: " + new String(licence.getValue(), "UTF-8"));

		JC_ISD_DATA isd = new JC_ISD_DATA();
		// The return code is ignored here; DecryptModel maps the model bytes to a readable name.
		Extensions.JC_GetISD(1, isd);
		System.out.println("model: " + isd.model + " = " + Extensions.DecryptModel(isd.model.getBytes("UTF-8")));

		Extensions extensions = new Extensions();
		CK_BYTE_PTR csr = new CK_BYTE_PTR(), cert = new CK_BYTE_PTR();
		extensions.createCSR(1, 7, new String[] { "CN=Example User", "O=Example" }, csr, 1, null, null);
		extensions.genCert(1, csr.getValue(), 365, "CN=Example CA", null, 1, cert);
		StringRef subject = new StringRef();
		extensions.getCertificateAttribute(cert.getValue(), Extensions.CertificateAttributeType.X509_SUBJECT, subject);
		System.out.println("certificate subject: " + subject.value);
	}
}
