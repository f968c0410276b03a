/*
 * Checks the licence-management calls of Lm by their LmError codes. Vendor keys are written once,
 * changed only with the current key, and frozen by Lock. Licences need a vendor key, are
 * identified by vendor and product number, and are deleted only with the hash they were created
 * with. The last test checks how error codes and word lists turn into text.
 */
package ru.valvaria.licensemanagement;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.weltedex.jacknji11.CK_BYTE_PTR;

// The licence applet through Lm and LicenseManagement into the stand-in;
// each test has its own token number
@RunWith(RobolectricTestRunner.class)
public class LmTest
{
    private static final short VENDOR = 0x11, OTHER_VENDOR = 0x22;
    private static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8 }, NEW_KEY = { 8, 7, 6, 5, 4, 3, 2, 1 };

    @Test
    public void licensingAppletIsPresent()
    {
        // Presence is checked on token 16, which no other test uses.
        assertTrue(Lm.CheckLicensingAppletPresence(16));
    }

    @Test
    public void vendorKeysAreWrittenChangedAndLocked()
    {
        long token = 17;
        assertEquals(LmError.OK, Lm.WriteKey(token, VENDOR, KEY));
        assertEquals(LmError.OK, Lm.WriteKey(token, OTHER_VENDOR, KEY));
        // A second write for a vendor that already has a key is refused; replacing the key goes
        // through ChangeKey below.
        assertEquals(LmError.VendorKeyExists, Lm.WriteKey(token, VENDOR, NEW_KEY));
        CK_WORD_PTR vendors = new CK_WORD_PTR();
        assertEquals(LmError.OK, Lm.GetVendorList(token, vendors));
        // Vendor codes 0x11 and 0x22 render as four-digit hex joined by a semicolon.
        assertEquals("0x0011;0x0022", vendors.toString());

        // ChangeKey takes the current key and then the new one; with the two swapped it reports
        // IncorrectKey.
        assertEquals(LmError.IncorrectKey, Lm.ChangeKey(token, VENDOR, NEW_KEY, KEY));
        assertEquals(LmError.OK, Lm.ChangeKey(token, VENDOR, KEY, NEW_KEY));
        assertEquals(LmError.OK, Lm.ChangeKey(token, VENDOR, NEW_KEY, KEY));
        assertEquals(LmError.VendorKeyNotFound, Lm.ChangeKey(token, (short) 0x33, KEY, NEW_KEY));

        // After Lock, both writing and changing keys return Locked.
        assertEquals(LmError.OK, Lm.Lock(token));
        assertEquals(LmError.Locked, Lm.WriteKey(token, (short) 0x33, KEY));
        assertEquals(LmError.Locked, Lm.ChangeKey(token, VENDOR, KEY, NEW_KEY));
    }

    @Test
    public void licensesAreCreatedReadAndDeleted()
    {
        long token = 18;
        byte[] hash = { 9, 9, 9, 9, 9, 9, 9, 9 }, first = "licence one".getBytes(), second = "licence two".getBytes();
        assertEquals(LmError.VendorKeyNotFound, Lm.CreateLicense(token, VENDOR, (short) 1, hash, first));
        assertEquals(LmError.OK, Lm.WriteKey(token, VENDOR, KEY));
        assertEquals(LmError.OK, Lm.CreateLicense(token, VENDOR, (short) 1, hash, first));
        assertEquals(LmError.OK, Lm.CreateLicense(token, VENDOR, (short) 2, hash, second));
        // Product 2 already exists, and empty licence data is rejected with InvalidDataSize.
        assertEquals(LmError.LicenseExists, Lm.CreateLicense(token, VENDOR, (short) 2, hash, first));
        assertEquals(LmError.InvalidDataSize, Lm.CreateLicense(token, VENDOR, (short) 3, hash, new byte[0]));

        CK_WORD_PTR products = new CK_WORD_PTR();
        assertEquals(LmError.OK, Lm.GetProductList(token, VENDOR, products));
        assertArrayEquals(new short[] { 1, 2 }, products.getValue());
        CK_BYTE_PTR license = new CK_BYTE_PTR();
        assertEquals(LmError.OK, Lm.ReadLicense(token, VENDOR, (short) 2, license));
        assertArrayEquals(second, license.getValue());

        // Deletion checks the hash given at creation, not the vendor key.
        assertEquals(LmError.IncorrectKey, Lm.DeleteLicense(token, VENDOR, (short) 1, KEY));
        assertEquals(LmError.OK, Lm.DeleteLicense(token, VENDOR, (short) 1, hash));
        short rv = Lm.ReadLicense(token, VENDOR, (short) 1, license);
        assertEquals(LmError.LicenseNotFound, rv);
        // An LmException built from a code formats it as four hex digits, a colon and the constant
        // name.
        assertEquals("0x0004: LicenseNotFound", new LmException(rv).getMessage());
        assertEquals(LmError.LicenseNotFound, Lm.DeleteLicense(token, VENDOR, (short) 1, hash));
    }

    @Test
    public void errorTexts()
    {
        assertEquals("InvalidDataSize", LmError.S2S(LmError.InvalidDataSize));
        // Codes without a constant are reported as unknown, with their hex value.
        assertEquals("unknown LmError constant 0x0042", LmError.S2S((short) 0x42));
        LmException e = new LmException("write key", LmError.Locked);
        // A context message is appended after " : ", and getCKR returns the code.
        assertEquals("0x0001: Locked : write key", e.getMessage());
        assertEquals(LmError.Locked, e.getCKR());
        CK_WORD_PTR words = new CK_WORD_PTR();
        // An empty CK_WORD_PTR prints as an empty string; values print in lower-case hex.
        assertEquals("", words.toString());
        words.setValue(new short[] { 0x1, (short) 0xABCD });
        assertEquals("0x0001;0xabcd", words.toString());
    }
}
