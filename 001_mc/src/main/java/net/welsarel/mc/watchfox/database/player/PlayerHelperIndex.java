/*
 * Holds, per player ID, the number of that player's last event node, and saves the whole map to a
 * deflated file. Node numbers run from 0 upward, so one int stands for the names "0" to "N".
 * addNode extends that range, remove drops it, and both set needToWrite, which writeOut clears.
 * Queries take the read lock and changes take the write lock.
 */
package net.welsarel.mc.watchfox.database.player;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import net.welsarel.mc.watchfox.database.CorruptFileException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For internal use by {@link PlayerIndex} only.<br>
 * <b>NO GUARANTEES</b> that this'll work outside of PlayerIndex management.
 */
public class PlayerHelperIndex {
	@NotNull
	private final Map<Integer, Integer> data;
	private volatile boolean needToWrite = false;
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = this.rwl.readLock();
	private final Lock write = this.rwl.writeLock();

	public PlayerHelperIndex() {
		this.write.lock();
		try {
			this.data = new HashMap<Integer, Integer>();
			this.needToWrite = true;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Reads the layout writeOut makes, all in one deflate stream: an entry count, that many
	 * (player ID, last node) int pairs, then the Adler-32 of the uncompressed bytes before it.
	 */
	public PlayerHelperIndex(File file) throws IOException, CorruptFileException {
		this.write.lock();
		try {
			Inflater inf = new Inflater();
			try (DataInputStream in = new DataInputStream(
				new InflaterInputStream(new FileInputStream(file), inf))) {
				int size = in.readInt();
				// A count below -20 makes this capacity negative. The HashMap constructor then
				// throws IllegalArgumentException, which is reported as a corrupt file.
				this.data = new HashMap<Integer, Integer>(size + 20);
				for (int i = 0; i < size; i++) {
					int key = in.readInt();
					this.data.put(key, in.readInt());
				}
				// The inflater's running checksum covers the payload read so far, so a damaged
				// payload gives a mismatch.
				if (inf.getAdler() != in.readInt()) {
					throw new CorruptFileException();
				}
			} catch (EOFException|ZipException|IllegalArgumentException ex) {
				throw new CorruptFileException();
			} finally {
				inf.end();
			}
		} finally {
			this.write.unlock();
		}
	}

	@Nullable
	public String[] getAll(int playerID) {
		this.read.lock();
		try {
			Integer val = this.data.get(playerID);
			if (val == null) {
				return null;
			}
			// For a last node of 2 this yields {"0","1","2"}, the suffixes PlayerIndex appends to
			// the player name.
			String[] nodes = new String[val+1];
			for (int i = 0; i <=val; i++) {
				nodes[i] = Integer.toString(i);
			}
			return nodes;
		} finally {
			this.read.unlock();
		}
	}

	@Nullable
	public String getLast(int playerID) {
		this.read.lock();
		try {
			Integer val = this.data.get(playerID);
			if (val == null) {
				return null;
			}
			return Integer.toString(val);
		} finally {
			this.read.unlock();
		}
	}

	public String addNode(int playerID) {
		this.write.lock();
		try {
			this.needToWrite = true;
			Integer val = this.data.get(playerID);
			// An unknown player starts at node 0, and later calls step up: "0", then "1", then
			// "2".
			val = val == null ? 0 : val + 1;
			this.data.put(playerID, val);
			return val.toString();
		} finally {
			this.write.unlock();
		}
	}

	public int remove(int playerID) {
		this.write.lock();
		try {
			this.needToWrite = true;
			Integer val = this.data.get(playerID);
			if (val == null) {
				return -1;
			}
			// Returns the removed last node number, which PlayerCache.remove uses as its inclusive
			// upper bound, or -1 when the player had no entry.
			return this.data.remove(playerID);
		} finally {
			this.write.unlock();
		}
	}

	public boolean needToWrite() {
		this.write.lock();
		try {
			return this.needToWrite;
		} finally {
			this.write.unlock();
		}
	}

	public void writeOut(File file) throws IOException {
		this.read.lock();
		try {
			Deflater def = new Deflater(Deflater.BEST_SPEED);
			try (
				DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), def))) {
				out.writeInt(this.data.size());
				for (Map.Entry<Integer, Integer> entry : this.data.entrySet()) {
					out.writeInt(entry.getKey());
					out.writeInt(entry.getValue());
				}
				out.writeInt(def.getAdler());
			} finally {
				def.end();
			}
			this.needToWrite = false;
		} finally {
			this.read.unlock();
		}
	}
}
