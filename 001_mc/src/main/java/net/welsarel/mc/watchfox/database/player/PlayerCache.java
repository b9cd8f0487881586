/*
 * Keeps PlayerData nodes in memory under keys such as "p.3". It loads them from files in dir when
 * first asked for, and writes changed ones back as "<key>.wfpd.new". Each get or populate marks
 * the key in the IdleTracker, which reduceLoad drains to evict entries, saving unwritten ones
 * first. writeOut and reduceLoad hold the write lock, so they exclude the read-locked calls.
 */
package net.welsarel.mc.watchfox.database.player;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.util.IdleTracker;

import org.jetbrains.annotations.NotNull;

/**
 * For internal use by {@link PlayerIndex} only.<br>
 * <b>NO GUARANTEES</b> that this'll work outside of PlayerIndex management.
 */
public class PlayerCache {
	private final String dir;
	@NotNull
	private final Hashtable<String, PlayerData> data;
	@NotNull
	private final IdleTracker<String> idle;
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = this.rwl.readLock();
	private final Lock write = this.rwl.writeLock();

	public PlayerCache(String dir) {
		this.dir = dir;
		this.data = new Hashtable<String, PlayerData>();
		this.idle = new IdleTracker<String>();
	}

	public PlayerData get(String index) throws IOException, CorruptFileException {
		this.read.lock();
		// Each path releases the read lock once: a hit releases it in its own finally, and a miss
		// releases it in the finally below.
		if (this.data.containsKey(index)) {
			try {
				this.idle.update(index);
				return this.data.get(index);
			} finally {
				this.read.unlock();
			}
		}
		try {
			// The .wfpd.new file that writeOut produces is tried before .wfpd. For key "p.1" it
			// tries p.1.wfpd.new, then p.1.wfpd, and a key with neither file raises
			// CorruptFileException.
			File file = new File(this.dir, index+".wfpd.new");
			if (!file.exists()) {
				file = new File(this.dir, index+".wfpd");
				if (!file.exists()) {
					throw new CorruptFileException();
				}
			}
			if (!file.canRead()) {
				throw new IOException(file.getName()+" exists but cannot be read");
			}
			this.data.put(index, new PlayerData(file));
			this.idle.update(index);
			return this.data.get(index);
		} finally {
			this.read.unlock();
		}
	}

	public void populate(String index, int eventNum) {
		this.read.lock();
		try {
			this.idle.update(index);
			// Replaces any node held under this key with a fresh one that holds only eventNum and
			// is marked as needing a write.
			this.data.put(index, new PlayerData());
			this.data.get(index).addEvent(eventNum);
		} finally {
			this.read.unlock();
		}
	}

	public void remove(String player, int entries) {
		this.read.lock();
		int i = 0;
		String index;
		try {
			// Drops keys player.0 through player.entries inclusive, so entries 2 removes three
			// keys and -1 removes none. Only memory is touched.
			while (i <= entries) {
				index = player+'.'+i;
				this.data.remove(index);
				this.idle.remove(index);
				i++;
			}
		} finally {
			this.read.unlock();
		}
	}

	public int getSize() {
		this.read.lock();
		try {
			return this.data.size();
		} finally {
			this.read.unlock();
		}
	}

	public void writeOut() throws IOException {
		this.write.lock();
		try {
			for (Map.Entry<String, PlayerData> entry : this.data.entrySet()) {
				if (entry.getValue().needToWrite()) {
					File file = new File(this.dir, entry.getKey()+".wfpd.new");
					if (file.exists()) {
						if(!file.canWrite()) {
							throw new IOException(file.getName()+" exists but cannot be written to");
						}
					}
					entry.getValue().writeOut(file);
				}
			}
		} finally {
			this.write.unlock();
		}
	}

	public void reduceLoad(int num, int idleSeconds) throws IOException {
		this.write.lock();
		int count = 0;
		try {
			// First phase: evicts every entry the tracker reports idle for idleSeconds, writing
			// unsaved nodes first, and counts them.
			while (this.idle.isTailIdle(idleSeconds)) {
				String idleKey = this.idle.remove();
				if (this.data.get(idleKey).needToWrite()) {
					File file = new File(this.dir, idleKey+".wfpd.new");
					if (file.exists()) {
						if(!file.canWrite()) {
							throw new IOException(file.getName()+" exists but cannot be written to");
						}
					}
					this.data.get(idleKey).writeOut(file);
				}
				this.data.remove(idleKey);
				count++;
			}
			// Second phase takes num minus count more entries from the tracker, e.g. num 10 with 3
			// idle evictions takes 7 more. It stops when the tracker returns null and does nothing
			// once count reaches num.
			for (int i=0; i < num-count; i++) {
				String idleKey = this.idle.remove();
				if (idleKey == null) {
					return;
				}
				if (this.data.get(idleKey).needToWrite()) {
					File file = new File(this.dir, idleKey+".wfpd.new");
					if (file.exists()) {
						if(!file.canWrite()) {
							throw new IOException(file.getName()+" exists but cannot be written to");
						}
					}
					this.data.get(idleKey).writeOut(file);
				}
				this.data.remove(idleKey);
			}
		} finally {
			this.write.unlock();
		}
	}
}
