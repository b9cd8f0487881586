package net.welsarel.mc.watchfox.api.util;

/**
 * An IntUnion provides a convenient, simple method of breaking an
 * <code>int</code> into smaller components like <code>short</code>s or
 * <code>byte</code>s.<br>
 * 
 */
public class IntUnion {

	private int value;

	public IntUnion(final int v) {
		value = v;
	}

	public IntUnion(final short s1, final short s2) {
		// Masking stops sign extension; shorts -1 and 1 give 0xFFFF0001.
		value = ((s1 & 0xFFFF) << 16) + (s2 & 0xFFFF);
	}

	public IntUnion(final byte b1, final byte b2, final byte b3, final byte b4) {
		// Bytes go from most to least significant; 0x12, 0x34, 0x56, 0x78 give 0x12345678.
		value = ((b1 & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 8) + (b4 & 0xFF);
	}

	public IntUnion(final byte[] bytes) {
		// Reads the first four bytes, as getBytes writes them.
		this(bytes[0], bytes[1], bytes[2], bytes[3]);
	}

	public int getInt() {
		return value;
	}

	public short getShort1() {
		return (short) (value >> 16);
	}

	public short getShort2() {
		return (short) (value & 0xFFFF);
	}

	public byte getByte1() {
		// An arithmetic shift is fine here because the cast keeps only the low 8 bits.
		return (byte) (value >> 24);
	}

	public byte getByte2() {
		return (byte) ((value >> 16) & 0xFF);
	}

	public byte getByte3() {
		return (byte) ((value >> 8) & 0xFF);
	}

	public byte getByte4() {
		return (byte) (value & 0xFF);
	}

	public byte[] getBytes() {
		return new byte[] { getByte1(), getByte2(), getByte3(), getByte4() };
	}

}
