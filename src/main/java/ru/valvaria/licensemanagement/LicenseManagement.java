/*
 * Declares the JNA direct-mapped bindings to the license-manager functions of the native
 * jcPKCS11-2 library. Each call takes a slot pointer, which Lm fills with the token handle, and
 * most return a short status code that Lm compares with LmError.OK. List and read calls hand back
 * a native pointer and element count through by-reference out parameters.
 */
package ru.valvaria.licensemanagement;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public class LicenseManagement
{
    static {
        // Binds each native method to the library symbol of the same name once, at class load; if
        // the library cannot be loaded, the class fails to initialize.
        Native.register(LicenseManagement.class, "jcPKCS11-2");
    }

    public native boolean
    lmCheckLicensingAppletPresence(Pointer slot);

    /**
     * On success, vendors points to vendorsCount native shorts.
     */
    public native short
    lmGetVendorList(Pointer slot, PointerByReference vendors, NativeLongByReference vendorsCount);

    public native short
    lmGetProductList(Pointer slot, 
                    short vendor, 
                    PointerByReference products, 
                    NativeLongByReference productsCount);

    /**
     * On success, data points to length license bytes.
     */
    public native short
    lmReadLicense(Pointer slot, 
                    short vendor, 
                    short product, 
                    PointerByReference data, 
                    NativeLongByReference length);

    /**
     * licenseSize gives the byte count of pLicense; Lm passes licence.length.
     */
    public native short
    lmCreateLicense(Pointer slot, 
                    short vendor, 
                    short product, 
                    byte[] pLicenceHash, 
                    byte[] pLicense, 
                    NativeLong licenseSize);

    public native short
    lmDeleteLicense(Pointer slot, 
                    short vendor, 
                    short product, 
                    byte[] pHash);

    public native short
    lmWriteKey(Pointer slot, 
                    short vendor, 
                    byte[] pKey);

    public native short
    lmChangeKey(Pointer slot,
                    short vendor,
                    byte[] pCurrentKey,
                    byte[] pNewKey);

    public native short
    lmLock(Pointer slot);
}
