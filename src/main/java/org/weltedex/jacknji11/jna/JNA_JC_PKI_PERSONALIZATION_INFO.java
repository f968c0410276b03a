/*
 * Copies PIN composition rules between the Java record and a native structure: four one-byte flags
 * followed by a native-long minimum length, in that layout order.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import org.weltedex.jacknji11.JC_PKI_PERSONALIZATION_INFO;

@Structure.FieldOrder({"UseUpperCaseLetters", "UseLowerCaseLetters", "UseDigits", "UseSpecial", "ulMinPinLength"})
public class JNA_JC_PKI_PERSONALIZATION_INFO extends Structure {
    public byte UseUpperCaseLetters;
    public byte UseLowerCaseLetters;
    public byte UseDigits;
    public byte UseSpecial;
    public NativeLong ulMinPinLength;

    // Returns this so the filled structure can be passed straight to a native call; a minimum
    // length beyond the platform's native long range makes the NativeLong constructor throw.
    public JNA_JC_PKI_PERSONALIZATION_INFO readFrom(JC_PKI_PERSONALIZATION_INFO info) {
        UseUpperCaseLetters = info.UseUpperCaseLetters;
        UseLowerCaseLetters = info.UseLowerCaseLetters;
        UseDigits = info.UseDigits;
        UseSpecial = info.UseSpecial;
        ulMinPinLength = new NativeLong(info.ulMinPinLength);
        return this;
    }

    public void writeTo(JC_PKI_PERSONALIZATION_INFO info) {
        info.UseUpperCaseLetters = UseUpperCaseLetters;
        info.UseLowerCaseLetters = UseLowerCaseLetters;
        info.UseDigits = UseDigits;
        info.UseSpecial = UseSpecial;
        info.ulMinPinLength = ulMinPinLength.longValue();
    }
}
