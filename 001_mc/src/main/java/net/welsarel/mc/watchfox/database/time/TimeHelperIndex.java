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

import org.jetbrains.annotations.Nullable;

/**
 * Maps node numbers, the array positions, to the time of each node's first event. It also records
 * the latest time seen in present. Node times are expected to be non-decreasing.
 */
public class TimeHelperIndex {
	//Manages .wfti file
	
	private long[] index;
	private long present;
	private volatile boolean needToWrite = false;
	
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = rwl.readLock();
	private final Lock write = rwl.writeLock();
	
	/**
	 * Creates empty table
	 */
	public TimeHelperIndex() {
		write.lock();
		try {
			index = new long[0];
			present = 0;
			needToWrite = true;
		} finally {
			write.unlock();
		}
	}
	/**
	 * Loads .wfti file
	 *
	 * @param file The .wfti file to load
	 * @throws CorruptFileException If the file is corrupted
	 * @throws IOException If the file is inaccessible
	 */
	public TimeHelperIndex(File file) throws IOException, CorruptFileException {
		write.lock();
		try {
			Inflater inflater = new Inflater();
			// Unlike TimeData, the length here is used directly as an array size, so a negative
			// value comes out as NegativeArraySizeException and is reported as corruption.
			try (DataInputStream input = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inflater))) {
				int length = input.readInt();
				index = new long[length];
				for (int i = 0; i < length; i++) {
					index[i] = input.readLong();
				}
				present = input.readLong();
				if (inflater.getAdler() != input.readInt()) throw new CorruptFileException();
			} catch(EOFException|ZipException|ArrayIndexOutOfBoundsException|NegativeArraySizeException ex) {
				throw new CorruptFileException();
			} finally {
				inflater.end();
			}
		} finally {
			write.unlock();
		}
	}
	
	/**
	 * Gets every index (in string format) starting from a given time slot
	 *
	 * @param low The start time slot
	 * @return String[] containing the indexes
	 */
	@Nullable
	public String[] get(long low) {
		read.lock();
		try {
			if (index.length == 0) {
				return null;
			}
			//binary search
			int lbound = 0, middle;
			int ubound = index.length;
			while (true) {
				middle = (lbound + ubound) / 2;
				if (lbound == middle) {
					break;
				}
				// Finds the node that can hold times >= low. lbound ends on the last node whose
				// start is < low, or on 0. That node may still contain matching events, so it is
				// included.
				if (index[middle] >= low) {
					ubound = middle;
				} else {
					lbound = middle;
				}
			}
			
			String[] nodes = new String[index.length - lbound];
			for (int i = lbound, n = 0; i < index.length; i++, n++) {
				nodes[n] = Integer.toString(i);
			}
			return nodes;
		} finally {
			read.unlock();
		}
	}
	
	/**
	 * Gets every index (in string format) between 2 timestamps
	 *
	 * @param low The earliest timestamp
	 * @param high The latest timestamp;
	 * @return String[] containing the indexes
	 */
	@Nullable
	public String[] get(long low, long high) {
		read.lock();
		try {
			if (index.length == 0) {
				return null;
			}
			//binary search
			int lbound = 0, middle;
			int ubound = index.length;
			while (true) {
				middle = (lbound + ubound) / 2;
				if (lbound == middle) {
					break;
				}
				if (index[middle] >= low) {
					ubound = middle;
				} else {
					lbound = middle;
				}
			}
			int lowloc = lbound;
			// The second search begins where the first one stopped, because no node before it can
			// hold times <= high that are also >= low.
			lbound = middle;
			ubound = index.length;
			while (true) {
				middle = (lbound + ubound) / 2;
				if (lbound == middle) {
					break;
				}
				// highloc is the last node starting at or before high. Nodes after it cannot
				// contain events up to high.
				if (index[middle] <= high) {
					lbound = middle;
				} else {
					ubound = middle;
				}
			}
			int highloc = lbound;
			// The result is inclusive at both ends, so it always holds at least one index when the
			// table is not empty.
			String[] nodes = new String[highloc - lowloc + 1];
			for (int i = lowloc, n = 0; i <= highloc; i++, n++) {
				nodes[n] = Integer.toString(i);
			}
			return nodes;
		} finally {
			read.unlock();
		}
	}
	
	/**
	 * Gets the index number of the last entry
	 *
	 * @return String index number of the last entry
	 */
	@Nullable
	public String getLast() {
		read.lock();
		try {
			if (index.length == 0) {
				return null;
			}
			return Integer.toString(index.length - 1);
		} finally {
			read.unlock();
		}
	}
	
	/**
	 * Adds a new time (Not necessarily the current time)
	 *
	 * @param time The time of the first event in the new atomic node
	 * @return String index of the new node
	 */
	public String addNode(long time) {
		write.lock();
		try {
			needToWrite = true;
			index = Arrays.copyOf(index, index.length + 1);
			index[index.length - 1] = time;
			return Integer.toString(index.length - 1);
		} finally {
			write.unlock();
		}
	}
	
	/**
	 * Sets the most recent time if the given time is later, and returns the most recent time
	 *
	 * @param time The time to be set, or -1 to return the current time without changing the current time
	 * @return The current time
	 */
	public long getSetTime(long time) {
		write.lock();
		try {
			needToWrite = true;
			// The time is clamped so it never goes below present. That keeps events in time order,
			// since a smaller or -1 argument just returns the current value.
			if (time > present) present = time;
			return present;
		} finally {
			write.unlock();
		}
	}
		
	public boolean needToWrite() {
		write.lock();
		try {
			return needToWrite;
		} finally {
			write.unlock();
		}
	}
	
	/**
	 * Writes the table to a .wfti file
	 *
	 * @param file The file to be written to
	 * @throws IOException If the file cannot be written to
     */
	public void writeOut(File file) throws IOException {
		read.lock();
		try {
			Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), deflater))) {
				output.writeInt(index.length);
				for (long value : index) output.writeLong(value);
				output.writeLong(present);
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
