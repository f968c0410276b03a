/*
 * Copies the maximum and current PIN error counts between the Java record and a native structure
 * of two native longs.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import org.weltedex.jacknji11.JC_PKI_PIN_COUNTERS;

@Structure.FieldOrder({"ulMaxPinErrors", "ulPinErrors"})
public class JNA_JC_PKI_PIN_COUNTERS extends Structure {
    public NativeLong ulMaxPinErrors;
    public NativeLong ulPinErrors;

    public JNA_JC_PKI_PIN_COUNTERS readFrom(JC_PKI_PIN_COUNTERS counters) {
        ulMaxPinErrors = new NativeLong(counters.ulMaxPinErrors);
        ulPinErrors = new NativeLong(counters.ulPinErrors);
        return this;
    }

    // Both fields must already be set, by readFrom or by JNA reading native memory, or longValue
    // is called on null.
    public void writeTo(JC_PKI_PIN_COUNTERS counters) {
        counters.ulMaxPinErrors = ulMaxPinErrors.longValue();
        counters.ulPinErrors = ulPinErrors.longValue();
    }
}
