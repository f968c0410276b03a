package org.weltedex.jacknji11;

import com.sun.jna.NativeLong;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ULong {
	public enum ULongSize {
		ULONG4(4),
		ULONG8(8);

		private int m_Size;

		private ULongSize(int Size) {
			this.m_Size = Size;
		}

		public int size() {
			return m_Size;
		}
	}

	//! size of CK_ULONG; JNAExtensions sets it again when it loads
	public static ULongSize ULONG_SIZE = (NativeLong.SIZE == 4 ? ULongSize.ULONG4 : ULongSize.ULONG8);

	//! value as CK_ULONG bytes in native order
	public static byte[] ulong2b(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(ULONG_SIZE.size()).order(ByteOrder.nativeOrder());
		if (ULONG_SIZE == ULongSize.ULONG4)
			buffer.putInt((int) value);
		else
			buffer.putLong(value);
		return buffer.array();
	}
}
