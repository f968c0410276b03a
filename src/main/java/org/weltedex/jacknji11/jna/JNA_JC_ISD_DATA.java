/*
 * Moves two text fields between Java strings and fixed-size UTF-8 byte buffers inside a native
 * structure, padding them on the way in and cutting them at the first zero byte on the way out.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.Structure;

import java.io.UnsupportedEncodingException;

import org.weltedex.jacknji11.JC_ISD_DATA;

// NUL-terminated UTF-8 strings in fixed buffers
@Structure.FieldOrder({"model", "manufacturingDate"})
public class JNA_JC_ISD_DATA extends Structure {
    public byte[] model = new byte[32];
    public byte[] manufacturingDate = new byte[16];

    public JNA_JC_ISD_DATA readFrom(JC_ISD_DATA isd) throws UnsupportedEncodingException {
        model = Convert.MakePaddedArray(isd.model, model.length, "UTF-8");
        manufacturingDate = Convert.MakePaddedArray(isd.manufacturingDate, manufacturingDate.length, "UTF-8");
        return this;
    }

    public void writeTo(JC_ISD_DATA isd) throws UnsupportedEncodingException {
        isd.model = DecodeString(model);
        isd.manufacturingDate = DecodeString(manufacturingDate);
    }

    private static String DecodeString(byte[] value) throws UnsupportedEncodingException {
        int length = 0;
        // Stops at the first zero or at the buffer end, so a buffer filled with no terminating
        // zero still decodes in full.
        while (length < value.length && value[length] != 0) {
            length++;
        }
        return new String(value, 0, length, "UTF-8");
    }
}
