/*
 * Keeps TimeData tables in memory keyed by index string, loading each from disk on first use and
 * writing dirty ones back. A table is read from index.wftd.new when that exists, else from
 * index.wftd, and is always written to index.wftd.new. Each lookup and populate records the key
 * with the idle tracker, which reduceLoad later drains to flush and evict tables. One read-write
 * lock guards both the map and the tracker. getTrans returns while still holding the read lock, so
 * each successful getTrans must be followed by finishTrans.
 */
package net.welsarel.mc.watchfox.database.time;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.util.IdleTracker;

import org.jetbrains.annotations.NotNull;

public class TimeCache {
	//Caches TimeData objects
	
	private final String dir;
	@NotNull
	private final Map<String, TimeData> data;
	@NotNull
	private final IdleTracker<String> idle;
	
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = rwl.readLock();
	private final Lock write = rwl.writeLock();
	
	public TimeCache (String dir) {
		this.dir = dir;
		data = new HashMap<>();
		idle = new IdleTracker<>();
	}

	/**
	 * Returns the table for index, loading it from disk if it is not cached, and releases every
	 * lock before returning.
	 */
	public TimeData getAtomic(String index) throws IOException, CorruptFileException {
		read.lock();
		if (data.containsKey(index)) {
			try {
				idle.update(index);
				return data.get(index);
			} finally {
				read.unlock();
			}
		}
		// The read lock has to be dropped before taking the write lock, as a
		// ReentrantReadWriteLock cannot upgrade a read hold to a write hold.
		read.unlock();
		write.lock();
		// Checked again because another thread may have loaded the same index between the two
		// locks; without this the file would be read twice and the cached object replaced.
		if (data.containsKey(index)) {
			try {
				idle.update(index);
				return data.get(index);
			} finally {
				write.unlock();
			}
		}
		try {
			// A .wftd.new file is preferred, since writeOut and reduceLoad put newer data there;
			// the plain .wftd file is used only when it is absent, and having neither counts as
			// corrupt.
			File file = new File(dir, index + ".wftd.new");
			//noinspection StatementWithEmptyBody
			if (file.exists()) {
				//success
			} else {
				file = new File(dir, index + ".wftd");
				if (!file.exists()) throw new CorruptFileException();
			}
			if (!file.canRead()) throw new IOException(file.getName() + " exists but cannot be read");
			data.put(index, new TimeData(file));
			idle.update(index);
			return data.get(index);
		} finally {
			write.unlock();
		}
	}
	//put try/finally up around an atomic lock on this cache
	//retrieves the TimeData object to be put in the try
	public TimeData getTrans(String index) throws IOException, CorruptFileException {
		// Same lookup and load as getAtomic, but on success the caller is left holding the read
		// lock, so the table cannot be evicted or replaced until finishTrans.
		read.lock();
		if (data.containsKey(index)) {
			idle.update(index);
			return data.get(index);
		}
		read.unlock();
		write.lock();
		if (data.containsKey(index)) {
			// Taking the read lock before releasing the write lock downgrades the hold, so no
			// writer can get in between the load and the return.
			read.lock();
			write.unlock();
			idle.update(index);
			return data.get(index);
		}
		try {
			File file = new File(dir, index + ".wftd.new");
			//noinspection StatementWithEmptyBody
			if (file.exists()) {
				//success
			} else {
				file = new File(dir, index + ".wftd");
				if (!file.exists()) throw new CorruptFileException();
			}
			if (!file.canRead()) throw new IOException(file.getName() + " exists but cannot be read");
			data.put(index, new TimeData(file));
		} catch (Exception e) {
			// On a failed load only the write lock is held, so it is released here and no read
			// hold is left for finishTrans.
			write.unlock();
			throw e;
		}
		read.lock();
		write.unlock();
		idle.update(index);
		return data.get(index);
	}
	/**
	 * Releases the read hold left by a successful getTrans; without such a hold the lock throws
	 * IllegalMonitorStateException.
	 */
	public void finishTrans() {
		read.unlock();
	}
	/**
	 * Replaces any cached table for index with a new one holding just this single event, marked as
	 * needing a write.
	 */
	public void populate(String index, int eventNum, long time) {
		write.lock();
		try {
			idle.update(index);
			data.put(index, new TimeData());
			data.get(index).addEvent(eventNum, time);
		} finally {
			write.unlock();
		}
	}
	public int getSize() {
		read.lock();
		try {
			return data.size();
		} finally {
			read.unlock();
		}
	}
	/**
	 * Flushes each cached table whose dirty flag is set to its .wftd.new file but keeps every
	 * table cached; the first unwritable file aborts the loop with an IOException.
	 */
	public void writeOut() throws IOException {
		read.lock();
		try {
			for (Map.Entry<String, TimeData> entry : data.entrySet()) {
				if (entry.getValue().needToWrite()) {
					File outFile = new File(dir, entry.getKey() + ".wftd.new");
					if (outFile.exists() && !outFile.canWrite()) throw new IOException(outFile.getName() + " exists but cannot be written to");
					entry.getValue().writeOut(outFile);
				}
			}
		} finally {
			read.unlock();
		}
	}
	/**
	 * Flushes and drops every table the tracker reports as idle for idleSeconds, then drops
	 * further tables until num in total have gone. For example, num 5 with 3 idle tables removes 2
	 * more; with 6 idle tables all 6 go and the second loop does nothing.
	 */
	public void reduceLoad(int num, int idleSeconds) throws IOException {
		String idleKey;
		write.lock();
		int count = 0;
		try {
			while (idle.isTailIdle(idleSeconds)) {
				idleKey = idle.remove();
				if (data.get(idleKey).needToWrite()) {
					File outFile = new File(dir, idleKey + ".wftd.new");
					if (outFile.exists() && !outFile.canWrite()) throw new IOException(outFile.getName() + " exists but cannot be written to");
					data.get(idleKey).writeOut(outFile);
				}
				data.remove(idleKey);
				count++;
			}
			for (int i = 0; i < num - count; i++) {
				idleKey = idle.remove();
				// A null key means the tracker has nothing left, so fewer than num tables may be
				// removed.
				if (idleKey == null) return;
				if (data.get(idleKey).needToWrite()) {
					File outFile = new File(dir, idleKey + ".wftd.new");
					if (outFile.exists() && !outFile.canWrite()) throw new IOException(outFile.getName() + " exists but cannot be written to");
					data.get(idleKey).writeOut(outFile);
				}
				data.remove(idleKey);
			}
		} finally {
			write.unlock();
		}
	}
}
