package net.welsarel.mc.watchfox.api.util;

/**
 * A LongUnion breaks a <code>long</code> into its eight <code>byte</code>s and back, most significant first, as
 * {@link IntUnion} does for an <code>int</code>.<br>
 * 
 */
public class LongUnion {

	private long value;

	public LongUnion(final long v) {
		value = v;
	}

	public LongUnion(final byte b1, final byte b2, final byte b3, final byte b4, final byte b5, final byte b6,
			final byte b7, final byte b8) {
		// 0xFFL keeps each byte unsigned and makes it a long, so shifts of 32 or more do not wrap.
		value = ((b1 & 0xFFL) << 56) + ((b2 & 0xFFL) << 48) + ((b3 & 0xFFL) << 40) + ((b4 & 0xFFL) << 32)
				+ ((b5 & 0xFFL) << 24) + ((b6 & 0xFFL) << 16) + ((b7 & 0xFFL) << 8) + (b8 & 0xFFL);
	}

	public long getLong() {
		return value;
	}

	public byte[] getBytes() {
		byte[] toreturn = new byte[8];
		for (int i = 0; i < 8; i++) {
			// i = 0 takes bits 56 to 63; i = 7 takes the lowest byte.
			toreturn[i] = (byte) (value >> (56 - 8 * i));
		}
		return toreturn;
	}

}
