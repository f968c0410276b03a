/*
 * Copies three one-byte version parts between the Java record and a native structure laid out in
 * the listed order; readFrom returns this for chaining.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.Structure;

import org.weltedex.jacknji11.JC_VERSION_INFO;

@Structure.FieldOrder({"Major", "Minor", "Release"})
public class JNA_JC_VERSION_INFO extends Structure {
    public byte Major;
    public byte Minor;
    public byte Release;

    public JNA_JC_VERSION_INFO readFrom(JC_VERSION_INFO info) {
        Major = info.Major;
        Minor = info.Minor;
        Release = info.Release;
        return this;
    }

    public void writeTo(JC_VERSION_INFO info) {
        info.Major = Major;
        info.Minor = Minor;
        info.Release = Release;
    }
}
