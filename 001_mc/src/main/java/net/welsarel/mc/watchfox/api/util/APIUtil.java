package net.welsarel.mc.watchfox.api.util;

import java.util.Arrays;
import java.util.HashSet;

import net.welsarel.mc.watchfox.api.SimpleBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Array and block helpers for WatchFox and its API users.
 *
 */
public final class APIUtil {
	private APIUtil() {}
	
	/**
	 * Joins two arrays into a new one, first then second. NULL counts as an empty array.
	 */
	@NotNull
	public static int[] concat(@Nullable int[] first, @Nullable int[] second) {
		if (first == null) first = new int[0];
		if (second == null) second = new int[0];
		// copyOf pads the tail with zeros, and the arraycopy then fills it; {1, 2} and {3} give
		// {1, 2, 3}.
		int[] toreturn = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, toreturn, first.length, second.length);
		return toreturn;
	}
	
	/**
	 * Joins two arrays into a new one, first then second. NULL counts as an empty array.
	 */
	@NotNull
	public static byte[] concat(@Nullable byte[] first, @Nullable byte[] second) {
		if (first == null) first = new byte[0];
		if (second == null) second = new byte[0];
		byte[] toreturn = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, toreturn, first.length, second.length);
		return toreturn;
	}
	
	/**
	 * Joins two arrays into a new one, first then second, of first's type. NULL counts as an empty array; only when both
	 * are NULL is NULL returned.
	 */
	@Nullable
	public static <T> T[] concat(@Nullable T[] first, @Nullable T[] second) {
		// No empty T[] can be made without the element type, so both NULL gives NULL. A single
		// NULL gives a copy of the other array.
		if (first == null) return second == null ? null : second.clone();
		if (second == null) return first.clone();
		// The result has first's runtime type; an element of second that does not fit it throws
		// ArrayStoreException.
		T[] toreturn = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, toreturn, first.length, second.length);
		return toreturn;
	}
	
	/**
	 * Returns the values found in both arrays, each once, in the order of first. NULL means "no constraint": the other
	 * array is returned as it is, and NULL only when both are NULL.
	 */
	@Nullable
	public static int[] intersection(@Nullable int[] first, @Nullable int[] second) {
		// NULL returns the other array itself, not a copy, so the caller then shares it.
		if (first == null) return second;
		if (second == null) return first;
		HashSet<Integer> inSecond = new HashSet<>(second.length * 2);
		for (int value : second) inSecond.add(value);
		// Sized to the shorter array, the most values there can be in common, then trimmed to
		// count. Example: {1, 2, 2, 3} and {2, 3, 4} give {2, 3}.
		int[] toreturn = new int[Math.min(first.length, second.length)];
		int count = 0;
		for (int value : first) {
			// remove, so a value that occurs twice in first is taken once
			if (inSecond.remove(value)) toreturn[count++] = value;
		}
		return Arrays.copyOf(toreturn, count);
	}
	
	/**
	 * Packs a block into 5 bytes: the type as 4 bytes, most significant first, then the metadata.
	 */
	@NotNull
	public static byte[] convertSimpleBlockToByteArray(int type, byte metadata) {
		// Example: type 256 with metadata 3 gives {0, 0, 1, 0, 3}.
		IntUnion temp = new IntUnion(type);
		return new byte[] { temp.getByte1(), temp.getByte2(), temp.getByte3(), temp.getByte4(), metadata };
	}
	
	/**
	 * Reads a block packed by {@link #convertSimpleBlockToByteArray(int, byte)} from the first 5 bytes.
	 */
	@NotNull
	public static SimpleBlock convertByteArrayToSimpleBlock(@NotNull byte[] bytes) {
		// Needs at least 5 bytes, or ArrayIndexOutOfBoundsException is thrown; any bytes after the
		// fifth are ignored.
		return new SimpleBlock(new IntUnion(bytes[0], bytes[1], bytes[2], bytes[3]).getInt(), bytes[4]);
	}
}
