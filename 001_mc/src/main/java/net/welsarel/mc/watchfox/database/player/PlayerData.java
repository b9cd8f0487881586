package net.welsarel.mc.watchfox.database.player;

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

/**
 * Data structure for event list for a player.<br>
 * Instantiated upon request by {@link PlayerCache}; not accessible directly.
 */
public class PlayerData {
	/**
	 * The event array grows in steps of this many ints and never shrinks.
	 */
	private static final int SIZE_INCREMENT = 65536;
	/**
	 * A node holds at most TABLE_CEILING * SIZE_INCREMENT = 262144 events. After that, addEvent
	 * returns false and the caller opens a new node.
	 */
	private static final int TABLE_CEILING = 4;
	private int length;
	private int[] events;
	private volatile boolean needToWrite = false;
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = this.rwl.readLock();
	private final Lock write = this.rwl.writeLock();

	/**
	 * Create new <code>PlayerData</code> with empty event list.
	 */
	public PlayerData() {
		this.write.lock();
		try {
			this.length = 0;
			this.events = new int[SIZE_INCREMENT];
			this.needToWrite = true;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Attempt to load data from saved file.
	 * @param    file A {@link File} pointing to <code>PlayerData</code> file
	 * @throws    CorruptFileException If the file is identified as corrupt
	 * @throws IOException I/O exception when reading file
	 */
	public PlayerData(File file) throws IOException, CorruptFileException {
		this.write.lock();
		try {
			Inflater inf = new Inflater();
			// File layout: a deflated stream holding the int count, then count ints, then the
			// Adler-32 of the bytes before it.
			try(DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inf, SIZE_INCREMENT))) {
				this.length = in.readInt();
				int tablesize = SIZE_INCREMENT;
				// Rounds capacity up to a whole multiple of SIZE_INCREMENT, and never below one
				// step. For example, length 70000 gives 131072.
				while (tablesize < this.length) {
					tablesize += SIZE_INCREMENT;
				}
				this.events = new int[tablesize];
				for (int i = 0; i < this.length; i++) {
					this.events[i] = in.readInt();
				}
				// The checksum is read only after all events, so getAdler covers exactly the bytes
				// that writeOut checksummed.
				if (inf.getAdler() != in.readInt()) {
					throw new CorruptFileException();
				}
			} catch (EOFException|ZipException|ArrayIndexOutOfBoundsException ex) {
				throw new CorruptFileException();
			} finally {
				inf.end();
			}
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Returns a copy of the events for this player.
	 * @return An <code>int</code>[] of the events
	 */
	@NotNull
	public int[] getEvents() {
		this.read.lock();
		try {
			return Arrays.copyOf(this.events, this.length);
		} finally {
			this.read.unlock();
		}
	}

	/**
	 * <p>Add <code>int</code> representing an event to the list.
	 * @param eventNum The <code>int</code> representing the event
	 * @return <code>true</code> if addition is successful or <code>false</code> if the target {@link PlayerData} is full
	 */
	public boolean addEvent(int eventNum) {
		this.write.lock();
		try {
			// Grows only when the array is exactly full. length is always a multiple of
			// SIZE_INCREMENT at that point, because capacity is always length rounded up to a
			// step.
			if (this.length % SIZE_INCREMENT == 0) {
				if (this.length == TABLE_CEILING * SIZE_INCREMENT) {
					return false;
				}
				int newlength = this.length + SIZE_INCREMENT;
				int[] tempevents = new int[newlength];
				System.arraycopy(this.events, 0, tempevents, 0, this.length);
				this.events = tempevents;
			}
			this.needToWrite = true;
			this.events[(this.length++)] = eventNum;
		} finally {
			this.write.unlock();
		}
		return true;
	}

	/**
	 * Returns whether data in this structure has been written to file since the latest call to {@link #addEvent(int eventNum)}.
	 * @return <code>true</code> if the data has not been written; <code>false</code> if it has already been written
	 */
	public boolean needToWrite() {
		this.write.lock();
		try {
			return this.needToWrite;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Saves {@link PlayerData} in compressed format to {@link File} provided.
	 * @param file The file where data should be written
	 * @throws IOException If there's an I/O exception while writing to file
	 */
	public void writeOut(File file) throws IOException {
		this.read.lock();
		try {
			Deflater def = new Deflater(Deflater.BEST_SPEED);
			try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), def, SIZE_INCREMENT))) {
				out.writeInt(this.length);
				for (int i = 0; i < this.length; i++) {
					out.writeInt(this.events[i]);
				}
				// Written after the events, so the checksum covers the count and all event ints
				// but not itself.
				out.writeInt(def.getAdler());
			} finally {
				def.end();
			}
			// Set under the read lock. An addEvent racing with this write is blocked by the read
			// lock, so no new event is marked as saved by mistake.
			this.needToWrite = false;
		} finally {
			this.read.unlock();
		}
	}
}
