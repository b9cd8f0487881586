/*
 * Holds an append-only list of event numbers with their timestamps in two parallel arrays grown in
 * blocks, and saves it to or loads it from a deflate-compressed file. The file holds the count,
 * then every event int, then every time long, then an Adler-32 checksum. Range queries
 * binary-search the times, so they depend on times being added in ascending order. A read-write
 * lock guards the arrays: addEvent and loading take it exclusively, while queries and writeOut
 * share it.
 */
package net.welsarel.mc.watchfox.database.time;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import net.welsarel.mc.watchfox.database.CorruptFileException;

import org.jetbrains.annotations.NotNull;

public class TimeData {
	//Manages .wftd file
	private static final int SIZE_INCREMENT = 65536;
	/**
	 * Caps a table at 4 blocks, i.e. 4 × 65536 = 262144 events; beyond that addEvent refuses.
	 */
	private static final int TABLE_CEILING = 4;
	
	/**
	 * Count of slots actually used; the arrays are usually longer, rounded up to a whole block.
	 */
	private int length;
	private int[] events;
	private long[] times;
	/**
	 * Set by the empty constructor and by addEvent, and cleared only after writeOut completes, so
	 * a failed write leaves it set.
	 */
	private volatile boolean needToWrite = false;
	
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = rwl.readLock();
	private final Lock write = rwl.writeLock();
	
	//creates an empty TimeData
	public TimeData() {
		write.lock();
		try {
			length = 0;
			events = new int[0];
			times = new long[0];
			needToWrite = true;
		} finally {
			write.unlock();
		}
	}
	//loads from a given .wftd file
	public TimeData(File file) throws IOException, CorruptFileException {
		write.lock();
		try {
			Inflater inflater = new Inflater();
			try (DataInputStream input = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inflater, SIZE_INCREMENT))) {
				length = input.readInt();
				// Capacity is rounded up to whole blocks, at least one: a stored length of 70000
				// gives 131072 slots, and 0 gives 65536.
				int tablesize = SIZE_INCREMENT;
				while (tablesize < length) tablesize += SIZE_INCREMENT;
				events = new int[tablesize];
				for (int i = 0; i < length; i++) events[i] = input.readInt();
				times = new long[tablesize];
				for (int i = 0; i < length; i++) times[i] = input.readLong();
				// A trailing value different from the inflater's running checksum means the data
				// was damaged.
				if (inflater.getAdler() != input.readInt()) throw new CorruptFileException();
			} catch(EOFException|ZipException|ArrayIndexOutOfBoundsException ex) {
				throw new CorruptFileException();
			} finally {
				inflater.end();
			}
		} finally {
			write.unlock();
		}
	}
	
	@NotNull
	public int[] getEvents(long low) {
		read.lock();
		try {
			if (length == 0) return new int[0];
			int lowloc;
			// Finds the first slot with time >= low; lbound always points at a time below low, and
			// ubound at one at or above it or at length. With times 10,20,30,40 and low 25: middle
			// 2 (30) sets ubound 2, middle 1 (20) sets lbound 1, then middle equals lbound and
			// lowloc is 2.
			if (times[0] < low) {
				//binary search
				int lbound = 0;
				int ubound = length;
				int middle;
				while (true) {
					middle = (lbound + ubound) / 2;
					if (lbound == middle) {
						lowloc = ubound;
						break;
					}
					if (times[middle] >= low) ubound = middle;
					else lbound = middle;
				}
			} else {
				lowloc = 0;
			}
			return Arrays.copyOfRange(events, lowloc, length);
		} finally {
			read.unlock();
		}
	}
	
	@NotNull
	public int[] getEvents(long low, long high) {
		read.lock();
		try {
			if (length == 0) return new int[0];
			int lowloc;
			if (times[0] < low) {
				//binary search
				int lbound = 0;
				int ubound = length;
				int middle;
				while (true) {
					middle = (lbound + ubound) / 2;
					if (lbound == middle) {
						lowloc = ubound;
						break;
					}
					if (times[middle] >= low) ubound = middle;
					else lbound = middle;
				}
			} else {
				lowloc = 0;
			}
			int highloc;
			// highloc is an exclusive end, the first slot whose time is above high. With times
			// 10,20,30,40, low 15 and high 35: lowloc is 1, middle 2 (30) sets lbound 2, middle 3
			// (40) sets ubound 3, and since 30 <= 35 highloc is 3, giving the events at slots 1
			// and 2.
			if (times[length - 1] > high) {
				//binary search
				int lbound = lowloc;
				int ubound = length;
				int middle;
				while (true) {
					middle = (lbound + ubound) / 2;
					if (lbound == middle) {
						// The final check covers an lbound whose own time already exceeds high, in
						// which case the range ends before it.
						highloc = times[lbound] <= high ? ubound : lbound;
						break;
					}
					if (times[middle] <= high) lbound = middle;
					else ubound = middle;
				}
			} else {
				highloc = length;
			}
			return Arrays.copyOfRange(events, lowloc, highloc);
		} finally {
			read.unlock();
		}
	}
	
	//returns true if it was able to write to the cache, false if that would have exceeded the limit
	public boolean addEvent(int eventNum, long time) {
		write.lock();
		try {
			// Arrays grow by one block whenever the used count reaches a block boundary: 0 grows
			// to 65536 slots, 65536 to 131072, and at 262144 the event is rejected with false.
			if (length % SIZE_INCREMENT == 0) {
				if (length == TABLE_CEILING * SIZE_INCREMENT) return false;
				int newlength = length + SIZE_INCREMENT;
				int[] tempevents = new int[newlength];
				long[] temptimes = new long[newlength];
				System.arraycopy(events, 0, tempevents, 0, length);
				System.arraycopy(times, 0, temptimes, 0, length);
				events = tempevents;
				times = temptimes;
			}
			needToWrite = true;
			events[length] = eventNum;
			times[length++] = time;
			return true;
		} finally {
			write.unlock();
		}
	}
	
	/**
	 * Reads the flag under the write lock, so it waits for any running addEvent or writeOut to
	 * finish.
	 */
	public boolean needToWrite() {
		write.lock();
		try {
			return needToWrite;
		} finally {
			write.unlock();
		}
	}
	
	/**
	 * synchronized makes concurrent writeOut calls run one at a time, since the shared read lock
	 * alone would let two of them write at once.
	 */
	public synchronized void writeOut(File file) throws IOException {
		read.lock();
		try {
			Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), deflater, SIZE_INCREMENT))) {
				output.writeInt(length);
				for (int i = 0; i < length; i++) output.writeInt(events[i]);
				for (int i = 0; i < length; i++) output.writeLong(times[i]);
				// The checksum covers the uncompressed bytes written so far and is itself deflated
				// into the stream, where the loading constructor reads it back.
				output.writeInt(deflater.getAdler());
			} finally {
				deflater.end();
			}
			needToWrite = false;
		} finally {
			read.unlock();
		}
	}
}
