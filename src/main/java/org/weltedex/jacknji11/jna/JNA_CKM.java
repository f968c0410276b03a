/*
 * Copies a Java mechanism into a JNA structure laid out like the native mechanism record, placing
 * the parameter bytes in native memory.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import org.weltedex.jacknji11.CKM;

@Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
public class JNA_CKM extends Structure {
    public NativeLong mechanism;
    public Pointer pParameter;
    public NativeLong ulParameterLen;

    public JNA_CKM readFrom(CKM ckm) {
        mechanism = new NativeLong(ckm.mechanism);
        byte[] parameter = ckm.pParameter;
        // A null or empty parameter allocates nothing, leaving pParameter as it was while the
        // length becomes zero.
        if (parameter != null && parameter.length > 0) {
            Memory memory = new Memory(parameter.length);
            memory.write(0, parameter, 0, parameter.length);
            pParameter = memory;
        }
        ulParameterLen = Convert.BAL(parameter);
        return this;
    }
}
