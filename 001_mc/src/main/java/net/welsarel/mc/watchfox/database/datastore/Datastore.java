/*
 * Stores logged events in blocks called nodes. DatastoreIndex maps each event number to the name
 * of the node that holds it, and it hands out new event numbers and nodes. DatastoreCache keeps
 * loaded node data in memory and writes it back. New events go to the last node, and a fresh node
 * is opened when that node refuses one. Point reads and rollback marks find their node through the
 * index. Full scans (searches and index rebuilds) share one FlightManager walk, so threads
 * scanning at once move through the nodes in step and each loaded block serves all of them.
 */
package net.welsarel.mc.watchfox.database.datastore;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;
import net.welsarel.mc.watchfox.database.coordmap.CoordMapIndex;
import net.welsarel.mc.watchfox.database.player.PlayerIndex;
import net.welsarel.mc.watchfox.database.time.TimeIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Datastore {
	private final String confdir;
	 @NotNull public final DatastoreIndex index;
	@NotNull final DatastoreCache cache;
	/**
	 * Guards manager, which scans running at the same time create, hand out and drop.
	 */
	private final Object monitor = new Object();
	/**
	 * The walk in progress, or null when no scan holds one; the last scan to finish clears it, so
	 * the next scan rereads the node list.
	 */
	@Nullable
	private FlightManager manager = null;

	/**
	 * Loads the index from watchfox.wfdi in confDir when that file exists, else starts an empty
	 * one; the cache loads node files from the same directory on demand.
	 */
	public Datastore(String confDir) throws IOException, CorruptFileException {
		confdir = confDir;
		cache = new DatastoreCache(confdir);
		File indexFile = new File(confdir, "watchfox.wfdi");
		if (indexFile.exists()) {
			if (!indexFile.canRead()) {
				throw new IOException(indexFile.getName()+" exists but cannot be read");
			}
			index = new DatastoreIndex(indexFile);
		} else {
			index = new DatastoreIndex();
		}
	}

	public synchronized int addEvent(byte worldNum, int xval, byte yval, int zval, byte eventType, short pluginNum, int playerID, long time, int itemType, byte itemMeta, short rollbackStatus, byte[] miscData) throws IOException, CorruptFileException {
		// The event number is taken before the event is stored, so it is used up even if storing
		// then throws.
		int eventNum = index.getAndIncEvent();
		String lastNode = index.getLast();
		if (lastNode == null) {
			// With no node yet, a node is added and created in the cache holding just this event.
			cache.populate(index.addNode(), eventNum, worldNum, xval, yval, zval, eventType, pluginNum, playerID, time, itemType, itemMeta, rollbackStatus, miscData);
		} else {
			boolean success = cache.getTrans(lastNode).addEvent(eventNum, worldNum, xval, yval, zval, eventType, pluginNum, playerID, time, itemType, itemMeta, rollbackStatus, miscData);
			// getTrans returned with the cache read lock held, and it must be released before
			// populate takes the write lock, since a thread holding the read lock would block
			// forever waiting for the write lock.
			cache.finishTrans();
			// A false from the last node's addEvent sends the event to a newly added node instead.
			if (!success) {
				cache.populate(index.addNode(), eventNum, worldNum, xval, yval, zval, eventType, pluginNum, playerID, time, itemType, itemMeta, rollbackStatus, miscData);
			}
		}
		return eventNum;
	}

	@Nullable
	public WatchFoxEvent getEvent(int eventNum) throws IOException, CorruptFileException {
		String node = index.get(eventNum);
		// A node name of null from the index is reported as a missing event, not an exception.
		if (node == null) {
			return null;
		}
		return cache.getAtomic(node).getEvent(eventNum);
	}

	public boolean applyRollback(int eventNum, short rollbackCode) throws IOException, CorruptFileException {
		String node = index.get(eventNum);
		if (node == null) {
			return false;
		}
		// The change is made under the transaction read lock, so reduceLoad, which needs the write
		// lock, cannot evict the block halfway; finishTrans follows whether or not it succeeded.
		boolean success = cache.getTrans(node).applyRollback(eventNum, rollbackCode);
		cache.finishTrans();
		return success;
	}

	@NotNull
	public WatchFoxEvent[] search(SearchParameters params) throws IOException, CorruptFileException {
		// Results are appended in walk order, which starts at whichever node the shared walk is
		// on, so they need not come in node order.
		WatchFoxEvent[] array = new WatchFoxEvent[0];
		FlightManager flight = flight();
		try {
			for (DatastoreData data = flight.getNext(); data != null; data = flight.getNext()) {
				array = APIUtil.concat(array, data.search(params));
			}
		} finally {
			// A scan that throws leaves the walk, so the threads still in it do not wait for it.
			flight.leave();
		}
		// Once this thread is off the walk, the walk is dropped if no thread is left on it, so the
		// next scan builds one from the node list as it stands then.
		synchronized (monitor) {
			if (manager != null) {
				if (manager.shouldDie()) {
					manager = null;
				}
			}
		}
		return array;
	}

	@NotNull
	public synchronized int[] searchID(SearchParameters params) throws IOException, CorruptFileException {
		int[] array = new int[0];
		FlightManager flight = flight();
		try {
			for (DatastoreData data = flight.getNext(); data != null; data = flight.getNext()) {
				array = APIUtil.concat(array, data.searchID(params));
			}
		} finally {
			flight.leave();
		}
		synchronized (monitor) {
			if (manager != null) {
				if (manager.shouldDie()) {
					manager = null;
				}
			}
		}
		return array;
	}

	@NotNull
	public synchronized CoordMapIndex rebuildCoordMapIndex() throws IOException, CorruptFileException {
		// The new index is filled from every event of every node and returned to the caller.
		CoordMapIndex replacement = new CoordMapIndex(confdir);
		FlightManager flight = flight();
		try {
			for (DatastoreData data = flight.getNext(); data != null; data = flight.getNext()) {
				for (WatchFoxEvent wfe : data.getAll()) {
					replacement.addEvent(wfe.event, wfe.x, wfe.y, wfe.z);
				}
			}
		} finally {
			flight.leave();
		}
		synchronized (monitor) {
			if (manager != null) {
				if (manager.shouldDie()) {
					manager = null;
				}
			}
		}
		return replacement;
	}

	@NotNull
	public synchronized PlayerIndex rebuildPlayerIndex() throws IOException, CorruptFileException {
		PlayerIndex replacement = new PlayerIndex(confdir);
		FlightManager flight = flight();
		try {
			for (DatastoreData data = flight.getNext(); data != null; data = flight.getNext()) {
				for (WatchFoxEvent wfe : data.getAll()) {
					// Events whose player ID yields no name are left out of the rebuilt index.
					String player = WatchFox.instance.db.helper.getPlayerName(wfe.playerid);
					if (player != null) {
						replacement.addEvent(wfe.event, player);
					}
				}
			}
		} finally {
			flight.leave();
		}
		synchronized (monitor) {
			if (manager != null) {
				if (manager.shouldDie()) {
					manager = null;
				}
			}
		}
		return replacement;
	}

	@NotNull
	public synchronized TimeIndex rebuildTimeIndex() throws IOException, CorruptFileException {
		TimeIndex replacement = new TimeIndex(confdir);
		FlightManager flight = flight();
		try {
			for (DatastoreData data = flight.getNext(); data != null; data = flight.getNext()) {
				for (WatchFoxEvent wfe : data.getAll()) {
					replacement.addEvent(wfe.event, wfe.time);
				}
			}
		} finally {
			flight.leave();
		}
		synchronized (monitor) {
			if (manager != null) {
				if (manager.shouldDie()) {
					manager = null;
				}
			}
		}
		return replacement;
	}

	/**
	 * The shared walk, made when none is running. Each scan keeps the one it got, so a scan that
	 * ends and drops the manager does not take it from another.
	 */
	@NotNull
	private FlightManager flight() throws IOException, CorruptFileException {
		synchronized (monitor) {
			if (manager == null) {
				manager = new FlightManager();
			}
			return manager;
		}
	}

	public void writeOut() throws IOException {
		// The index is written only when it reports changes, and to watchfox.wfdi.new; node blocks
		// are flushed after it.
		if (index.needToWrite()) {
			File newIndexFile = new File(confdir, "watchfox.wfdi.new");
			if (newIndexFile.exists()) {
				if (!newIndexFile.canWrite()) {
					throw new IOException(newIndexFile.getName()+" exists but cannot be written to");
				}
			}
			index.writeOut(newIndexFile);
		}
		cache.writeOut();
	}

	public int getState() {
		// Reports the number of node blocks held in memory.
		return cache.getSize();
	}

	public void reduceLoad(int num) throws IOException {
		// Blocks idle for 60 seconds are evicted first; num caps the total evicted, counting
		// those.
		final int default_time = 60;
		cache.reduceLoad(num, default_time);
	}

	/**
	 * Walks the node list as a ring. A thread joins at the current node, the walk advances only
	 * when every registered thread is ready, and a thread leaves once the walk comes back round to
	 * where it joined.
	 */
	private static class FlightManager {
		/**
		 * Node names taken when the walk is built; nodes added later are not part of this walk.
		 */
		final String[] indices;
		int currentindex;
		@Nullable
		DatastoreData currentelement;
		final Hashtable<Thread, ManagerData> threads = new Hashtable<>();

		public FlightManager() throws IOException, CorruptFileException {
			indices = WatchFox.instance.db.ds.index.getAll();
			if (indices.length == 0) {
				currentindex = -1;
				currentelement = null;
			} else {
				currentindex = 0;
				// getAtomicNoCache is used so a full walk does not load every block into the
				// cache.
				currentelement = WatchFox.instance.db.ds.cache.getAtomicNoCache(indices[0]);
			}
		}

		@Nullable
		public synchronized DatastoreData getNext() throws IOException, CorruptFileException {
			Thread currentthread = Thread.currentThread();
			if (threads.containsKey(currentthread)) {
				// A returning caller is done with currentelement; queue blocks until every
				// registered thread is done, and the last one to arrive advances the walk.
				threads.get(currentthread).ready = true;
				queue();
				// Being back at its starting node means this thread has seen every node once.
				if (threads.get(currentthread).index == currentindex) {
					threads.remove(currentthread);
					return null;
				}
			} else {
				if (indices.length == 0) {
					//nothing to walk through, so don't register the thread
					return null;
				}
				// A newcomer is registered as not ready at the current node, so the walk cannot
				// advance until it has finished that node.
				threads.put(currentthread, new ManagerData(false, currentindex));
			}
			return currentelement;
		}
		/**
		 * Takes the calling thread out of the walk if it is still in it. When every thread left
		 * is then ready, the walk moves on for them.
		 */
		public synchronized void leave() throws IOException, CorruptFileException {
			// The walk advances only when other threads remain and all were waiting on this one;
			// without this they would wait forever.
			if (threads.remove(Thread.currentThread()) != null && !threads.isEmpty() && !containsFalse()) {
				queue();
			}
		}
		public synchronized boolean shouldDie() {
			return threads.isEmpty();
		}

		public synchronized void queue() throws IOException, CorruptFileException {
			//puts all the accessors into sync
			if (containsFalse()) {
				// An interrupt does not end the wait; it is remembered and restored afterwards, so
				// the caller still moves in step with the others.
				boolean interruptafter = false;
				while (true) {
					try {
						// wait releases this manager's monitor so the other threads can reach
						// getNext or leave; one wake-up ends the wait.
						wait();
						break;
					} catch (InterruptedException e) {
						interruptafter = true;
					}
				}
				if (interruptafter) {
					Thread.currentThread().interrupt();
				}
			} else {
				// Every flag is reset before advancing, so each thread must finish the new node
				// before the next step.
				for (Map.Entry<Thread, ManagerData> entry : threads.entrySet()) {
					entry.getValue().ready = false;
				}
				// Wraps to 0 after the last node; with 3 nodes, index 2 goes to 0.
				currentindex = currentindex+1 == indices.length ? 0 : currentindex+1;
				currentelement = WatchFox.instance.db.ds.cache.getAtomicNoCache(indices[currentindex]);
				notifyAll();
			}
		}
		public synchronized boolean containsFalse() {
			for (Map.Entry<Thread, ManagerData> entry : threads.entrySet()) {
				if (!entry.getValue().ready) {
					return true;
				}
			}
			return false;
		}

		public static class ManagerData {
			boolean ready;
			/**
			 * Position in indices where the thread joined, which is also where it stops.
			 */
			final int index;
			public ManagerData(boolean ready, int index) {
				this.ready = ready;
				this.index = index;
			}
		}
	}
}
