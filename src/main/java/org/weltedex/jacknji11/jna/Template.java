package org.weltedex.jacknji11.jna;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import org.weltedex.jacknji11.CKA;

// Native CK_ATTRIBUTE array { CK_ULONG type; void *pValue; CK_ULONG ulValueLen; }
public class Template extends PointerType {

    /**
     * Entry layout is type at 0, pointer at VALUE, length at LENGTH. With 8-byte longs and
     * pointers that is 0, 8 and 16, with SIZE 24. With 4-byte ones it is 0, 4 and 8, with SIZE 12.
     */
    private static final int VALUE = NativeLong.SIZE;
    private static final int LENGTH = VALUE + Native.POINTER_SIZE;
    private static final int SIZE = LENGTH + NativeLong.SIZE;

    private final CKA[] template;
    /**
     * This holds the value buffers for as long as the Template lives. Memory is freed once
     * unreachable, which would leave native code pointing at released memory.
     */
    private final Memory[] values;

    // JNA's default value: NULL
    public Template() {
        this(null);
    }

    public Template(CKA[] template) {
        this.template = template;
        // A null or empty template leaves the pointer NULL, and update() then does nothing.
        this.values = new Memory[template == null ? 0 : template.length];
        if (values.length == 0) {
            return;
        }
        // The long multiplication keeps the block size from overflowing int when the template is
        // large.
        Memory memory = new Memory((long) values.length * SIZE);
        for (int i = 0; i < values.length; i++) {
            byte[] value = template[i].pValue;
            // A null or empty value is sent as a NULL pointer with length 0, so the native side
            // can report the length it needs.
            if (value != null && value.length > 0) {
                values[i] = new Memory(value.length);
                values[i].write(0, value, 0, value.length);
            }
            memory.setNativeLong((long) i * SIZE, new NativeLong(template[i].type));
            memory.setPointer((long) i * SIZE + VALUE, values[i]);
            memory.setNativeLong((long) i * SIZE + LENGTH, new NativeLong(value == null ? 0 : value.length));
        }
        setPointer(memory);
    }

    // Copies the values and their lengths back into the template: an unavailable value (all-ones length)
    // as null, and a reported length without a buffer as a buffer of that length
    public void update() {
        for (int i = 0; i < values.length; i++) {
            Pointer value = getPointer().getPointer((long) i * SIZE + VALUE);
            // intValue() turns an all-ones length into -1 even when NativeLong is 8 bytes wide.
            // That is why the test below is < 0.
            int length = getPointer().getNativeLong((long) i * SIZE + LENGTH).intValue();
            if (length < 0) {
                template[i].pValue = null;
            } else if (value != null) {
                template[i].pValue = value.getByteArray(0, length);
            } else if (length > 0) {
                // A zero length with a NULL pointer leaves pValue as it was.
                template[i].pValue = new byte[length];
            }
        }
    }
}
