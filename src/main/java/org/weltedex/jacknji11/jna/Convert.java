/*
 * Helpers that turn Java values into native argument forms: NativeLong counts for nullable arrays,
 * native string arrays, and fixed-size zero-padded byte buffers.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;

import java.io.UnsupportedEncodingException;

public class Convert {

    /**
     * NativeLong throws when the value does not fit the platform's native long size.
     */
    public static NativeLong NL(long value) {
        return new NativeLong(value);
    }

    // NULL-terminated native string array; null stays null
    public static Pointer SA(String[] array) {
        return array == null ? null : new StringArray(array);
    }

    /**
     * Here and in BAL and LAL, a null array counts as length zero.
     */
    public static NativeLong SAL(String[] array) {
        return NL(array == null ? 0 : array.length);
    }

    public static NativeLong BAL(byte[] array) {
        return NL(array == null ? 0 : array.length);
    }

    public static NativeLong LAL(long[] array) {
        return NL(array == null ? 0 : array.length);
    }

    // Encodes the string into a zero-padded array of the given length
    public static byte[] MakePaddedArray(String value, int length, String charset) throws UnsupportedEncodingException {
        // Bytes past the given length are dropped and unused slots stay zero; for "ab" and length
        // 4 the result is 61 62 00 00.
        byte[] bytes = value.getBytes(charset);
        byte[] padded = new byte[length];
        System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, length));
        return padded;
    }
}
