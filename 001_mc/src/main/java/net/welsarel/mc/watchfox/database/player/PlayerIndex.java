/*
 * Stores each player's event ints as a chain of nodes named "player.N". PlayerHelperIndex gives
 * the last N per player ID and PlayerCache holds the node contents. Adding an event appends to the
 * last node and opens node N+1 when that node refuses it, while reading concatenates nodes 0 to N
 * in order. Per-player calls go through the Locker keyed by player name, while writeOut and
 * reduceLoad use its lockdown.
 */
package net.welsarel.mc.watchfox.database.player;

import java.io.File;
import java.io.IOException;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.util.Locker;

import org.jetbrains.annotations.NotNull;

public class PlayerIndex {
	private final String confdir;
	@NotNull
	private final PlayerHelperIndex index;
	@NotNull
	private final PlayerCache cache;
	@NotNull
	private final Locker locker;

	public PlayerIndex(String confDir) throws IOException, CorruptFileException {
		this.confdir = confDir;
		this.locker = new Locker();
		this.cache = new PlayerCache(confDir);
		// An existing index file is loaded; otherwise the index starts empty and already marked
		// for writing.
		File findex = new File(this.confdir, "watchfox.wfpi");
		if (findex.exists()) {
			if (!findex.canRead()) {
				throw new IOException(findex.getName()+" exists but cannot be read");
			}
			this.index = new PlayerHelperIndex(findex);
		} else {
			this.index = new PlayerHelperIndex();
		}
	}

	public void addEvent(int event, String player) throws IOException, CorruptPlayerException {
		this.locker.lock(player);
		try {
			this.addEventNoLock(event, player);
		} finally {
			this.locker.unlock(player);
		}
	}

	private void addEventNoLock(int event, String player) throws IOException, CorruptPlayerException {
		String lastNode = this.index.getLast(WatchFox.instance.db.helper.getPlayerID(player));
		// With no node yet, node 0 is created and seeded with this event.
		if (lastNode == null) {
			this.cache.populate(player+'.'+this.index.addNode(WatchFox.instance.db.helper.getPlayerID(player)), event);
		} else {
			try {
				// A PlayerData holds up to 4 × 65536 events. At that point addEvent returns false
				// and the event goes into a freshly numbered node.
				if (!this.cache.get(player+'.'+lastNode).addEvent(event)) {
					this.cache.populate(player+'.'+this.index.addNode(WatchFox.instance.db.helper.getPlayerID(player)), event);
				}
			} catch (CorruptFileException e) {
				throw new CorruptPlayerException(player);
			}
		}
	}

	@NotNull
	public int[] getEvents(String player) throws IOException, CorruptPlayerException {
		this.locker.lock(player);
		String[] nodes = this.index.getAll(WatchFox.instance.db.helper.getPlayerID(player));
		try {
			if (nodes == null) {
				// A player with no index entry has no events, so an empty array is returned rather
				// than null.
				return new int[0];
			}
			for (int i = 0; i < nodes.length; i++) {
				nodes[i] = player+'.'+nodes[i];
			}
			int[] events = new int[0];
			try {
				for (String cacheindex : nodes) {
					events = APIUtil.concat(events, this.cache.get(cacheindex).getEvents());
				}
			} catch (CorruptFileException e) {
				throw new CorruptPlayerException(player);
			}
			return events;
		} finally {
			this.locker.unlock(player);
		}
	}

	public void writeOut() throws IOException {
		this.locker.lockdown();
		try {
			if (this.index.needToWrite()) {
				// The index is written to watchfox.wfpi.new, and then the cache writes its changed
				// nodes.
				File file = new File(this.confdir, "watchfox.wfpi.new");
				if (file.exists()) {
					if (!file.canWrite()) {
						throw new IOException(file.getName()+" exists but cannot be written to");
					}
				}
				this.index.writeOut(file);
			}
			this.cache.writeOut();
		} finally {
			this.locker.unlockdown();
		}
	}

	public int getState() {
		return this.cache.getSize();
	}

	public void reduceLoad(int num) throws IOException {
		this.locker.lockdown();
		try {
			// Evicts entries idle for 60 seconds, plus further entries until num in total have
			// gone.
			this.cache.reduceLoad(num, 60);
		} finally {
			this.locker.unlockdown();
		}
	}

	public void rebuildPlayer(@NotNull int[] events, String player) throws CorruptPlayerException, IOException {
		this.locker.lock(player);
		try {
			// Drops the player's index entry and cached nodes 0..N, so the replay below starts
			// again from node 0.
			this.cache.remove(player, this.index.remove(WatchFox.instance.db.helper.getPlayerID(player)));
			for (int event : events) {
				this.addEventNoLock(event, player);
			}
		} finally {
			this.locker.unlock(player);
		}
	}

	/**
	 * Carries the name of the player whose node file failed to load.
	 */
	public static class CorruptPlayerException extends CorruptFileException {
		private static final long serialVersionUID = 1L;
		private final String player;

		public CorruptPlayerException(String player) {
			this.player = player;
		}

		public String getPlayer() {
			return this.player;
		}
	}
}
