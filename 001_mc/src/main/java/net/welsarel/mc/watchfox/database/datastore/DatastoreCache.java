/*
 * Keeps node blocks in a map keyed by node name and loads each one on first use from its .wfdd.new
 * file, or from .wfdd when that file is missing. A read-write lock guards the map: lookups and
 * flushes share the read lock, while loading, creating and evicting take the write lock.
 * IdleTracker records when each name was last touched, so reduceLoad can choose blocks to write
 * back and drop. getTrans hands out a block with the read lock still held, so the block cannot be
 * evicted until finishTrans.
 */
package net.welsarel.mc.watchfox.database.datastore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.util.IdleTracker;

import org.jetbrains.annotations.NotNull;

public class DatastoreCache {
	private final String dir;
	@NotNull
	private final Map<String,DatastoreData> data;
	@NotNull
	private final IdleTracker<String> idle;
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = rwl.readLock();
	private final Lock write = rwl.writeLock();

	public DatastoreCache(String dir) {
		this.dir = dir;
		data = new HashMap<>();
		idle = new IdleTracker<>();
	}

	public DatastoreData getAtomic(String index) throws IOException, CorruptFileException {
		//Retrieve a data block, loading it from disk if it isn't in memory.
		//No lock is held on return.
		read.lock();
		if (data.containsKey(index)) {
			try {
				idle.update(index);
				return data.get(index);
			} finally {
				read.unlock();
			}
		}
		// A read lock cannot be upgraded, so it is dropped and the write lock taken, and the map
		// is checked again because another thread may have loaded the block in between.
		read.unlock();
		write.lock();
		if (data.containsKey(index)) {
			try {
				idle.update(index);
				return data.get(index);
			} finally {
				write.unlock();
			}
		}
		try {
			File file = new File(dir, index + ".wfdd.new");
			if (!file.exists()) {
				file = new File(dir, index + ".wfdd");
				if (!file.exists()) {
					// With neither file present, the node named by the index has no data, which is
					// reported as CorruptFileException.
					throw new CorruptFileException();
				}
			}
			if (!file.canRead()) {
				throw new IOException(file.getName() + " exists but cannot be read");
			}
			data.put(index, new DatastoreData(file));
			idle.update(index);
			return data.get(index);
		} finally {
			write.unlock();
		}
	}

	/**
	 * If loading fails, the write lock is released before rethrowing, so the caller then holds no
	 * lock and must not call finishTrans.
	 */
	public DatastoreData getTrans(String index) throws IOException, CorruptFileException {
		//On return the read lock is still held, and must be released manually by {@link #finishTrans()}.
		read.lock();
		if (data.containsKey(index)) {
			idle.update(index);
			return data.get(index);
		}
		read.unlock();
		write.lock();
		//the item may have been added after the read lock was released and before the write lock was taken.
		//In this case downgrade to the read lock and use it.
		if (data.containsKey(index)) {
			// Taking the read lock while still holding the write lock downgrades it, leaving no
			// moment in which the block could be evicted.
			read.lock();
			write.unlock();
			idle.update(index);
			return data.get(index);
		}
		try {
			File file = new File(dir, index + ".wfdd.new");
			if (!file.exists()) {
				file = new File(dir, index + ".wfdd");
				if (!file.exists()) {
					throw new CorruptFileException();
				}
			}
			if (!file.canRead()) {
				throw new IOException(file.getName() + " exists but cannot be read");
			}
			data.put(index, new DatastoreData(file));
		} catch (Exception e) {
			write.unlock();
			throw e;
		}
		read.lock();
		write.unlock();
		idle.update(index);
		return data.get(index);
	}

	/**
	 * Must follow each successful getTrans exactly once on the same thread; the read lock throws
	 * if this thread does not hold it.
	 */
	public void finishTrans() {
		read.unlock();
	}

	/**
	 * A cached block is shared as is; otherwise the file is read outside any lock, and the block
	 * is returned without entering the map or the idle tracker.
	 */
	public DatastoreData getAtomicNoCache(String index) throws IOException, CorruptFileException {
		read.lock();
		try {
			if (data.containsKey(index)) {
				return data.get(index);
			}
		} finally {
			read.unlock();
		}
		File file = new File(dir, index+".wfdd.new");
		if (!file.exists()) {
			file = new File(dir, index+".wfdd");
			if (!file.exists()) {
				throw new CorruptFileException();
			}
		}
		if (!file.canRead()) {
			throw new IOException(file.getName()+" exists but cannot be read");
		}
		return new DatastoreData(file);
	}

	/**
	 * Replaces any block already held under this name with a new one holding only this event.
	 */
	public void populate(String index, int eventNum, byte worldNum, int xval, byte yval, int zval, byte eventType, short pluginNum, int playerID, long time, int itemType, byte itemMeta, short rollbackStatus, byte[] miscData) {
		write.lock();
		try {
			idle.update(index);
			data.put(index, new DatastoreData());
			data.get(index).addEvent(eventNum, worldNum, xval, yval, zval, eventType, pluginNum, playerID, time, itemType, itemMeta, rollbackStatus, miscData);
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

	public void writeOut() throws IOException {
		read.lock();
		try {
			for (Map.Entry<String,DatastoreData> entry : data.entrySet()) {
				// Only blocks with unwritten changes are saved, each to its .wfdd.new file, which
				// loading then prefers.
				if (entry.getValue().needToWrite()) {
					File file = new File(dir, entry.getKey()+".wfdd.new");
					if (file.exists()) {
						if (!file.canWrite()) {
							throw new IOException(file.getName() + " exists but cannot be written to");
						}
					}
					entry.getValue().writeOut(file);
				}
			}
		} finally {
			read.unlock();
		}
	}

	/**
	 * First drops every block that IdleTracker reports idle for idleSeconds, then drops up to num
	 * minus that count more; e.g. num 5 with 2 idle blocks allows 3 more, and none if 5 or more
	 * were idle.
	 */
	public void reduceLoad(int num, int idleSeconds) throws IOException {
		write.lock();
		int count = 0;
		try {
			while (idle.isTailIdle(idleSeconds)) {
				String idleIndex = idle.remove();
				// A block with changes is written to .wfdd.new before it is dropped, so the
				// changes survive eviction.
				if (data.get(idleIndex).needToWrite()) {
					File file = new File(dir, idleIndex + ".wfdd.new");
					if (file.exists()) {
						if (!file.canWrite()) {
							throw new IOException(file.getName() + " exists but cannot be written to");
						}
					}
					data.get(idleIndex).writeOut(file);
				}
				data.remove(idleIndex);
				count++;
			}
			for (int i = 0; i < num - count; i++) {
				String idleIndex = idle.remove();
				// A null name from the tracker ends eviction early.
				if (idleIndex == null) {
					break;
				}
				if (data.get(idleIndex).needToWrite()) {
					File file = new File(dir, idleIndex + ".wfdd.new");
					if (file.exists()) {
						if (!file.canWrite()) {
							throw new IOException(file.getName() + " exists but cannot be written to");
						}
					}
					data.get(idleIndex).writeOut(file);
				}
				data.remove(idleIndex);
			}
		} finally {
			write.unlock();
		}
	}
}
