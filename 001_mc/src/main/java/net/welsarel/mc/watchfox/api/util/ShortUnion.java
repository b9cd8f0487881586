package net.welsarel.mc.watchfox.api.util;

/**
 * A ShortUnion breaks a <code>short</code> into its two <code>byte</code>s and back, most significant first, as
 * {@link IntUnion} does for an <code>int</code>.<br>
 * 
 */
public class ShortUnion {

	private short value;

	public ShortUnion(final short v) {
		value = v;
	}

	public ShortUnion(final byte b1, final byte b2) {
		// A first byte of 0x80 or more gives a negative short; 0xFF, 0xFE give -2.
		value = (short) (((b1 & 0xFF) << 8) + (b2 & 0xFF));
	}

	public ShortUnion(final byte[] bytes) {
		this(bytes[0], bytes[1]);
	}

	public short getShort() {
		return value;
	}

	public byte[] getBytes() {
		// Inverse of the two-byte constructor, most significant byte first.
		return new byte[] { (byte) (value >> 8), (byte) (value & 0xFF) };
	}

}
