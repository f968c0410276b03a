package org.weltedex.jacknji11.jna;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.PointerType;

// Native CK_ULONG array; NULL for a null or empty array
public class LongArray extends PointerType {

    // JNA's default value: NULL
    public LongArray() {
        this(null);
    }

    public LongArray(long[] values) {
        if (values != null && values.length > 0) {
            Memory memory = new Memory((long) values.length * NativeLong.SIZE);
            for (int i = 0; i < values.length; i++) {
                memory.setNativeLong((long) i * NativeLong.SIZE, new NativeLong(values[i]));
            }
            setPointer(memory);
        }
    }
}
