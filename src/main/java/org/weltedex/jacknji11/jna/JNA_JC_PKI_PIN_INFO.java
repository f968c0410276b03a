/*
 * Copies a PIN's change-required flag and its maximum and current error counts between the Java
 * record and a native structure, with the byte first and then two native longs.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import org.weltedex.jacknji11.JC_PKI_PIN_INFO;

/**
 * The listed order fixes the native layout, so keep it matching the native record.
 */
@Structure.FieldOrder({"PinMustBeChanged", "ulMaxErrorCount", "ulErrorCount"})
public class JNA_JC_PKI_PIN_INFO extends Structure {
    public byte PinMustBeChanged;
    public NativeLong ulMaxErrorCount;
    public NativeLong ulErrorCount;

    public JNA_JC_PKI_PIN_INFO readFrom(JC_PKI_PIN_INFO info) {
        PinMustBeChanged = info.PinMustBeChanged;
        ulMaxErrorCount = new NativeLong(info.ulMaxErrorCount);
        ulErrorCount = new NativeLong(info.ulErrorCount);
        return this;
    }

    public void writeTo(JC_PKI_PIN_INFO info) {
        info.PinMustBeChanged = PinMustBeChanged;
        info.ulMaxErrorCount = ulMaxErrorCount.longValue();
        info.ulErrorCount = ulErrorCount.longValue();
    }
}
