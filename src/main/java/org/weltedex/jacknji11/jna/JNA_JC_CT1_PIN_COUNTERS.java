/*
 * Mirrors a three-counter PIN record between its Java form and a native structure; readFrom copies
 * the Java values in and returns this for chaining, and writeTo copies the native values out.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import org.weltedex.jacknji11.JC_CT1_PIN_COUNTERS;

/**
 * JNA lays out fields in this listed order, so it must match the native record.
 */
@Structure.FieldOrder({"ulMaxPinErrors", "ulUserPinErrors", "ulAdminPinErrors"})
public class JNA_JC_CT1_PIN_COUNTERS extends Structure {
    public NativeLong ulMaxPinErrors;
    public NativeLong ulUserPinErrors;
    public NativeLong ulAdminPinErrors;

    public JNA_JC_CT1_PIN_COUNTERS readFrom(JC_CT1_PIN_COUNTERS counters) {
        ulMaxPinErrors = new NativeLong(counters.ulMaxPinErrors);
        ulUserPinErrors = new NativeLong(counters.ulUserPinErrors);
        ulAdminPinErrors = new NativeLong(counters.ulAdminPinErrors);
        return this;
    }

    public void writeTo(JC_CT1_PIN_COUNTERS counters) {
        counters.ulMaxPinErrors = ulMaxPinErrors.longValue();
        counters.ulUserPinErrors = ulUserPinErrors.longValue();
        counters.ulAdminPinErrors = ulAdminPinErrors.longValue();
    }
}
