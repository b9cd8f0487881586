/*
 * Keeps an event log on disk in one directory: a Datastore that holds the events, plus a
 * coordinate map index, a player index and a time index that map queries to event numbers. Events
 * added with addEvent wait in eventqueue. A heartbeat runs tick every five seconds, and tick
 * drains the queues through a three-stage pipeline (processQueue) and then culls each store's load
 * in parallel. The halt flag and the monitor are shared by every worker loop, so one index rebuild
 * can pause all other database work. writeOut stages new files beside the current ones and swaps
 * them in through .old copies, and the constructor uses whatever .new or .old files are left on
 * disk to finish or roll back an interrupted swap.
 */
package net.welsarel.mc.watchfox.database;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.welsarel.mc.watchfox.Executor;
import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.WatchFoxInterface;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.database.coordmap.CoordMapIndex;
import net.welsarel.mc.watchfox.database.datastore.Datastore;
import net.welsarel.mc.watchfox.database.player.PlayerIndex;
import net.welsarel.mc.watchfox.database.time.TimeIndex;
import net.welsarel.mc.watchfox.userinterface.NumberedSimpleEventImp;
import net.welsarel.mc.watchfox.userinterface.SearchResult;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WatchFoxDatabase {

	@NotNull
    public final Datastore ds;
	
	/**
	 * Volatile because the rebuild methods replace these references while pipeline, search and
	 * cull threads keep reading them.
	 */
	public volatile CoordMapIndex cmi;
	public volatile PlayerIndex pi;
	public volatile TimeIndex ti;
	
	@NotNull
	public final String confdir;
	
	@NotNull
	public final WatchFoxDatabaseHelper helper;
	
	/**
	 * Pipeline stages in order: raw events, then events numbered by the Datastore waiting for the
	 * time index, then events waiting for the player and coordinate indexes.
	 */
	@NotNull
	final LinkedBlockingQueue<SimpleEvent> eventqueue;
	@NotNull
	final LinkedBlockingQueue<NumberedSimpleEvent> timequeue;
	@NotNull
	final LinkedBlockingQueue<NumberedSimpleEvent> indexqueue;
	
	/**
	 * Futures of database tasks; killall hands this set to Executor.killSet, so every task that
	 * must stop on a fatal error is registered here as well as in any local set.
	 */
	public final Set<Future> dbthreads = Collections.synchronizedSet(new HashSet<Future>());
	
	/**
	 * While true, every loop that checks it blocks in wfhalt; a rebuild sets it for its duration
	 * and killall sets it for good.
	 */
	volatile boolean halt = false;
	final Object monitor = new Object();
	
	/**
	 * Searches counted since the last tick; tick moves the count into scount and resets this to
	 * zero, so scount holds the searches of the previous five-second period.
	 */
	public final AtomicInteger scountaccum = new AtomicInteger(0);
	public volatile int scount = 0;
	
	/**
	 * One maintenance cycle: drain the pipeline first, then trim each store in parallel, with a
	 * target that grows with free memory and, for the two per-player indexes, with the player
	 * count.
	 */
	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			scount = scountaccum.getAndSet(0);
			processQueue();
			
			// Free memory in MiB divided by 256, minus one, floored at zero; with 1024 MiB free
			// this is 4 - 1 = 3, and with 300 MiB free it is 1 - 1 = 0.
			final int generosity = (int) Math.max(0, (Runtime.getRuntime().freeMemory()/1024/1024/256)-1);
			
			final int playernum = WatchFox.instance.interfacer.getNumberOfPlayers();
			// The Datastore and time index keep 3 + generosity units of state, so with state 8 and
			// generosity 0 this asks reduceLoad to drop 5.
			final int dsremove = Math.max(0, WatchFox.instance.db.ds.getState()-3-generosity);
			// The target is the larger of (1.5 + generosity) times the players, truncated, and
			// players + 2; with 10 players and generosity 0 that is max(15, 12) = 15, and with 2
			// players it is max(3, 4) = 4.
			final int cmiremove = Math.max(0, WatchFox.instance.db.cmi.getState()-Math.max((int) ((1.5+generosity)*playernum), playernum+2));
			final int piremove = Math.max(0, WatchFox.instance.db.pi.getState()-Math.max((int) ((1.2+generosity)*playernum), playernum+2));
			final int tiremove = Math.max(0, WatchFox.instance.db.ti.getState()-3-generosity);
			
			Runnable cullds = new Runnable() {
				@Override
				public void run() {
					try {
						// Each cull first waits out any rebuild, so reduceLoad never runs while an
						// index is being replaced.
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						ds.reduceLoad(dsremove);
					} catch (IOException e) {
						Util.IOErrorWarning(e);
					}
				}
			};
			Runnable cullcmi = new Runnable() {
				@Override
				public void run() {
					try {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						cmi.reduceLoad(cmiremove);
					} catch (IOException e) {
						Util.IOErrorWarning(e);
					} catch (CorruptFileException e) {
						try {
							rebuildCoordMapIndex();
						} catch (InterruptedException ex) {
							return;
						} catch (IOException e1) {
							// Waits for a running rebuild to finish first: its finally block
							// resets halt to false, which would undo the halt that killall sets.
							while (WatchFox.instance.db.halt) {
								try {
									wfhalt();
								} catch (InterruptedException ex) {
									return;
								}
							}
							killall();
							Util.IOErrorFatal(e1);
						} catch (CorruptFileException e1) {
							while (WatchFox.instance.db.halt) {
								try {
									wfhalt();
								} catch (InterruptedException ex) {
									return;
								}
							}
							killall();
							Util.rebuildFail();
						}
					}
				}
			};
			Runnable cullpi = new Runnable() {
				@Override
				public void run() {
					try {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						pi.reduceLoad(piremove);
					} catch (IOException e) {
						Util.IOErrorWarning(e);
					}
				}
			};
			Runnable cullti = new Runnable() {
				@Override
				public void run() {
					try {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						ti.reduceLoad(tiremove);
					} catch (IOException e) {
						Util.IOErrorWarning(e);
					}
				}
			};
			
			// halt is read once here; if a rebuild has started, this tick skips culling and leaves
			// it to a later tick.
			if (!halt) {
				final Set<Future> cullthreads = Collections.synchronizedSet(new HashSet<Future>());
				final List<Set<Future>> sets = new ArrayList<Set<Future>>(2);
				sets.add(dbthreads);
				sets.add(cullthreads);
				
				// Each cull is registered both in dbthreads, so killall can stop it, and in the
				// local set that this tick then waits on.
				WatchFox.instance.executor.invokeAsynchronously(cullds, sets, "Error culling datastore");
				WatchFox.instance.executor.invokeAsynchronously(cullcmi, sets, "Error culling CMI");
				WatchFox.instance.executor.invokeAsynchronously(cullpi, sets, "Error culling PI");
				WatchFox.instance.executor.invokeAsynchronously(cullti, sets, "Error culling TI");
				
				// Blocks until all four culls are done, so the next tick cannot start a new cull
				// beside a running one.
				Executor.waitOnSet(cullthreads, false, "Error in culling thread");
			}
		}
	};
	
	/**
	 * Recovers any half-finished writeOut, loads or creates the helper file, opens the Datastore
	 * and the three indexes, rebuilding an index whose files report corruption, and then starts
	 * the heartbeat.
	 */
	@SuppressWarnings("ConstantConditions")	//Shut up IntelliJ warnings. :P
	public WatchFoxDatabase(@NotNull String confDir) throws IOException, CorruptFileException {
		confdir = confDir;
		File confDirectory = new File(confdir);
		if (!confDirectory.isDirectory()) {
			if (!confDirectory.mkdirs()) {
				throw new IOException("Unable to create database directory");
			}
		} else {
			// The leftover files tell how far writeOut got: .new files are written before any
			// swap, and .old files are only deleted after every .new file has replaced its current
			// file.
			File[] newfiles = confDirectory.listFiles(ffnew);
			File[] oldfiles = confDirectory.listFiles(ffold);
			
			// Only .old files means the swap finished and just the cleanup was cut off, so the old
			// copies are discarded; only .new files means no swap started, so the staged files are
			// discarded.
			if (newfiles.length == 0) {
				if (oldfiles.length != 0) {
					for (File temp: oldfiles) {
						if (!temp.delete()) {
							throw new IOException("Error deleting "+temp.getName());
						}
					}
				}
			} else if (oldfiles.length == 0) {
				for (File temp: newfiles) {
					if (!temp.delete()) {
						throw new IOException("Error deleting "+temp.getName());
					}
				}
			} else {
				// Both kinds present means the swap was cut off partway, so the staged files are
				// dropped and each .old copy is put back over whatever current file it replaced.
				for (File temp: newfiles) {
					if (!temp.delete()) {
						throw new IOException("Error deleting "+temp.getName());
					}
				}
				for (File temp: oldfiles) {
					// Removes the four-character suffix, so "watchfox.wfdb.old" restores to
					// "watchfox.wfdb".
					File restored = new File(confdir, temp.getName().substring(0, temp.getName().length()-4));
					if (restored.exists()) {
						if (!restored.delete()) {
							throw new IOException("Error deleting "+temp.getName());
						}
					}
					if (!temp.renameTo(restored)) {
						throw new IOException("Error renaming "+temp.getName()+" to "+restored.getName());
					}
				}
			}
		}
		
		// Without this file a blank helper is created, which is why a missing file triggers the
		// warning about restoring the whole set of files.
		File fhelper = new File(confdir, "watchfox.wfdb");
		if (fhelper.exists()) {
			if (!fhelper.canRead()) {
				throw new IOException(fhelper.getName()+" exists but cannot be read");
			}
			helper = new WatchFoxDatabaseHelper(fhelper);
		} else {
			WatchFox.instance.logger.log(Level.WARNING, "Creating new database. " +
					"If this is in error, kill WatchFox and restore the files completely.");
			helper = new WatchFoxDatabaseHelper();
		}
		
		// Must exist before the indexes, because each index rebuild asks the Datastore to
		// regenerate the index.
		ds = new Datastore(confDir);
		
		try {
			cmi = new CoordMapIndex(confDir);
		} catch (CorruptFileException ex) {
			try {
				rebuildCoordMapIndex();
			} catch (InterruptedException e) {
				// An interrupted rebuild leaves cmi null; the interrupt flag is restored so that
				// code later on this thread can see it.
				Thread.currentThread().interrupt();
			}
		}
		try {
			pi = new PlayerIndex(confDir);
		} catch (CorruptFileException ex) {
			// Uses the private rebuild, which skips the halt and monitor protocol; the heartbeat
			// that starts the pipeline and cull threads has not started yet.
			rebuildPlayerIndex();
		}
		try {
			ti = new TimeIndex(confDir);
		} catch (CorruptFileException ex) {
			try {
				rebuildTimeIndex();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		eventqueue = new LinkedBlockingQueue<SimpleEvent>();
		timequeue = new LinkedBlockingQueue<NumberedSimpleEvent>();
		indexqueue = new LinkedBlockingQueue<NumberedSimpleEvent>();
		
		// Runs until interrupted, scheduling one tick every 5000 ms; the tick runs as a separate
		// task, so this timer does not wait for it to finish.
		Runnable heartbeat = new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
                        return;
                    }
					WatchFox.instance.executor.runAsynchronously(tick, "Error in running database tick");
				}
			}
		};
		
		WatchFox.instance.executor.invokeAsynchronously(heartbeat, WatchFox.instance.activethreads,
			"Error in database heartbeat");
	}
	
	/**
	 * Only queues the event; it is numbered and indexed at the next processQueue, which runs from
	 * tick or writeOut.
	 */
	public void addEvent(SimpleEvent event) {
		eventqueue.add(event);
	}
	
	/**
	 * Runs search as a task registered in dbthreads and returns whatever the task stored in
	 * toreturn[0] by the time runAsynchronously returns, which is null if nothing has been stored
	 * yet.
	 */
	public SearchResult isolatedSearch(@NotNull final SearchParameters params) {
		// A one-element array, because the anonymous Runnable cannot assign a captured local
		// variable.
		final SearchResult[] toreturn = new SearchResult[1];
		WatchFox.instance.executor.runAsynchronously(new Runnable() {
			@Override
			public void run() {
				toreturn[0] = search(params);
			}
		}, dbthreads, "Isolated search failure");
		return toreturn[0];
	}
	
	/**
	 * Narrows a candidate list of event numbers through the indexes, then loads each candidate
	 * from the Datastore and keeps those that doesMatch accepts; when no candidate list is built,
	 * it falls back to a full Datastore search.
	 */
	@NotNull
	SearchResult search(@NotNull SearchParameters params) {
		scountaccum.incrementAndGet();
		
		// Caller-supplied IDs seed the candidates; each later stage only runs while the candidate
		// list is null or still above its size limit, and otherwise leaves the filtering to
		// doesMatch.
		int[] results = params.ids, newresults = null;
		
		// Lists from all coordinates are concatenated, a union of the coordinates, and are then
		// intersected with the current candidates.
		if (params.twodcoords != null && (results == null || results.length > 1000)) {
			for (SearchParameters.TwoDimCoord temp: params.twodcoords) {
				try {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return new SearchResult(params, null, new String[]{"Search was cancelled. " +
								"This can happen if WatchFox has experienced a fatal error"});
						}
					}
					// A halt found before the read pauses this search until any rebuild is done;
					// an interrupt while waiting cancels the search.
					newresults = APIUtil.concat(newresults, cmi.getEvents(temp.x, temp.z));
				} catch (IOException e) {
					Util.IOErrorWarning(e);
					return new SearchResult(params, null, new String[] {
						"Search failed due to an I/O error. Contact an admin if the error persists."});
				} catch (CorruptFileException e) {
					// A corrupt coordinate map is rebuilt and the same coordinate is read again
					// once; an I/O error on the plain read only fails this search, but a failed
					// rebuild or re-read is fatal.
					try {
						rebuildCoordMapIndex();
						newresults = APIUtil.concat(newresults, cmi.getEvents(temp.x, temp.z));
					} catch (InterruptedException ex) {
						return new SearchResult(params, null, new String[] {"Search was cancelled. " +
							"This can happen if WatchFox has experienced a fatal error"});
					} catch (IOException e1) {
						// Waits for other rebuilds so that their finally block cannot reset the
						// halt that killall is about to set.
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.IOErrorFatal(e1);
						return new SearchResult(params, null, new String[] {"Search failed due to a " +
							"fatal I/O error. WatchFox is shutting down. Contact an admin immediately."});
					} catch (CorruptFileException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.rebuildFail();
						return new SearchResult(params, null, new String[] {"Search failed due to data " +
							"corruption. WatchFox is shutting down. Contact an admin immediately."});
					}
				}
			}
		}
		
		if (params.threedcoords != null && (results == null || results.length > 1000)) {
			for (SearchParameters.ThreeDimCoord temp: params.threedcoords) {
				try {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return new SearchResult(params, null, new String[]{"Search was cancelled. " +
								"This can happen if WatchFox has experienced a fatal error"});
						}
					}
					newresults = APIUtil.concat(newresults, cmi.getEvents(temp.x, temp.y, temp.z));
				} catch (IOException e) {
					Util.IOErrorWarning(e);
					return new SearchResult(params, null, new String[] {
						"Search failed due to an I/O error. Contact an admin if the error persists."});
				} catch (CorruptFileException e) {
					try {
						rebuildCoordMapIndex();
						newresults = APIUtil.concat(newresults, cmi.getEvents(temp.x, temp.y, temp.z));
					} catch (InterruptedException ex) {
						return new SearchResult(params, null, new String[] {"Search was cancelled. " +
							"This can happen if WatchFox has experienced a fatal error"});
					} catch (IOException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.IOErrorFatal(e1);
						return new SearchResult(params, null, new String[] {"Search failed due to a " +
							"fatal I/O error. WatchFox is shutting down. Contact an admin immediately."});
					} catch (CorruptFileException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.rebuildFail();
						return new SearchResult(params, null, new String[] {"Search failed due to data " +
							"corruption. WatchFox is shutting down. Contact an admin immediately."});
					}
				}
			}
		}
		
		// Fold the coordinate candidates into the results, then clear newresults so that a skipped
		// stage below does not intersect the same array twice.
		results = APIUtil.intersection(results, newresults);
		newresults = null;
		
		// WatchFox.instance.creamy is consulted only when there are no coordinate or time
		// parameters and the candidates are unset or above 5000.
		if (params.twodcoords == null && params.threedcoords == null && params.timeranges == null &&
			(results == null || results.length > 5000)) {
			newresults = WatchFox.instance.creamy.addSearch(params);
		}
		
		results = APIUtil.intersection(results, newresults);
		newresults = null;
		
		// An empty timeranges array runs this stage even when the candidates are already small.
		if (params.timeranges != null &&
			(results == null || results.length > 5000 || params.timeranges.length == 0)) {
			// Without ranges the stage contributes an empty array instead of null.
			if (params.timeranges.length == 0) {
				newresults = new int[0];
			}
			// timeranges holds flat start/end pairs and must have an even length; for {100, 200,
			// 500, Long.MAX_VALUE} this calls getEvents(100, 200) and then the single-argument
			// getEvents(500).
			for (int i = 0; i < params.timeranges.length; i += 2) {
				try {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return new SearchResult(params, null, new String[]{"Search was cancelled. " +
								"This can happen if WatchFox has experienced a fatal error"});
						}
					}
					// An end of Long.MAX_VALUE marks a range with only a lower bound, which is
					// passed to the one-argument getEvents.
					final boolean singlebounded = params.timeranges[i+1] == Long.MAX_VALUE;
					if (singlebounded) {
						newresults = APIUtil.concat(newresults, ti.getEvents(params.timeranges[i]));
					} else {
						newresults = APIUtil.concat(newresults,
								ti.getEvents(params.timeranges[i], params.timeranges[i+1]));
					}
				} catch (IOException e) {
					Util.IOErrorWarning(e);
					return new SearchResult(params, null, new String[] {
						"Search failed due to an I/O error. Contact an admin if the error persists."});
				} catch (CorruptFileException e) {
					try {
						rebuildTimeIndex();
						final boolean singlebounded = params.timeranges[i+1] == Long.MAX_VALUE;
						if (singlebounded) {
							newresults = APIUtil.concat(newresults, ti.getEvents(params.timeranges[i]));
						} else {
							newresults = APIUtil.concat(newresults,
									ti.getEvents(params.timeranges[i], params.timeranges[i+1]));
						}
					} catch (InterruptedException ex) {
						return new SearchResult(params, null, new String[] {"Search was cancelled. " +
							"This can happen if WatchFox has experienced a fatal error"});
					} catch (IOException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.IOErrorFatal(e1);
						return new SearchResult(params, null, new String[] {"Search failed due to a " +
							"fatal I/O error. WatchFox is shutting down. Contact an admin immediately."});
					} catch (CorruptFileException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.rebuildFail();
						return new SearchResult(params, null, new String[] {"Search failed due to data " +
							"corruption. WatchFox is shutting down. Contact an admin immediately."});
					}
				}
			}
		}
		
		results = APIUtil.intersection(results, newresults);
		newresults = null;
		
		// Players are only looked up by index when the candidates are unset or above 10000,
		// because a player's list can be large.
		if (params.players != null && (results == null || results.length > 10000)) {
			for (int temp: params.players) {
				try {
					// The player index is keyed by name, so each numeric player ID is mapped back
					// to a name through the helper; an ID the helper cannot resolve fails the
					// search.
					final String playerstr = helper.getPlayerName(temp);
					if (playerstr == null) {
						return new SearchResult(params, null, new String[] {"Search failed due to a bug " +
							"within WatchFox. Please report seeing error 'up' to the author of WatchFox"});
					}
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return new SearchResult(params, null, new String[]{"Search was cancelled. " +
								"This can happen if WatchFox has experienced a fatal error"});
						}
					}
					newresults = APIUtil.concat(newresults, pi.getEvents(playerstr));
				} catch (IOException e) {
					Util.IOErrorWarning(e);
					return new SearchResult(params, null, new String[] {
						"Search failed due to an I/O error. Contact an admin if the error persists."});
				} catch (PlayerIndex.CorruptPlayerException e) {
					try {
						// Rebuilds only the corrupt player's files and then queries again by the
						// name carried in the exception.
						rebuildPlayer(e.getPlayer());
						newresults = APIUtil.concat(newresults, pi.getEvents(e.getPlayer()));
					} catch (InterruptedException ex) {
						return new SearchResult(params, null, new String[] {"Search was cancelled. " +
							"This can happen if WatchFox has experienced a fatal error"});
					} catch (IOException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.IOErrorFatal(e1);
						return new SearchResult(params, null, new String[] {"Search failed due to a " +
							"fatal I/O error. WatchFox is shutting down. Contact an admin immediately."});
					} catch (CorruptFileException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return new SearchResult(params, null, new String[] {"Search was cancelled. " +
									"This can happen if WatchFox has experienced a fatal error"});
							}
						}
						killall();
						Util.rebuildFail();
						return new SearchResult(params, null, new String[] {"Search failed due to data " +
							"corruption. WatchFox is shutting down. Contact an admin immediately."});
					}
				}
			}
		}
		
		results = APIUtil.intersection(results, newresults);
		
		// No index produced candidates, so the Datastore scans with the full parameters, and halt
		// is checked on both sides of that scan.
		if (results == null) {
			WatchFoxEvent[] bulkresults;
			
			try {
				while (WatchFox.instance.db.halt) {
					try {
						wfhalt();
					} catch (InterruptedException ex) {
						return new SearchResult(params, null, new String[]{"Search was cancelled. " +
							"This can happen if WatchFox has experienced a fatal error"});
					}
				}
				// Data-file corruption is logged and fails only this search; unlike index
				// corruption it does not stop WatchFox.
				bulkresults = ds.search(params);
				while (WatchFox.instance.db.halt) {
					try {
						wfhalt();
					} catch (InterruptedException ex) {
						return new SearchResult(params, null, new String[]{"Search was cancelled. " +
							"This can happen if WatchFox has experienced a fatal error"});
					}
				}
				return new SearchResult(params, bulkresults, null);
			} catch (IOException e) {
				Util.IOErrorWarning(e);
				return new SearchResult(params, null, new String[] {
					"Search failed due to an I/O error. Contact an admin if the error persists."});
			} catch (CorruptFileException e) {
				WatchFox.instance.logger.log(Level.WARNING,
					"The datastore is reporting at least one data file is corrupted. " +
					"WatchFox will continue to log events, however some searches may fail. " +
					"Reverting to a backup is advisable.");
				return new SearchResult(params, null, new String[] {"Search failed due to data corruption. " +
					"Contact an admin."});
			}
		}
		
		ArrayList<WatchFoxEvent> toreturn = new ArrayList<WatchFoxEvent>();
		
		// Skipped stages did not narrow the list, so every loaded event still passes through
		// doesMatch, which applies all of the parameters.
		for (int temp: results) {
			final WatchFoxEvent wfe;
			
			try {
				while (WatchFox.instance.db.halt) {
					try {
						wfhalt();
					} catch (InterruptedException ex) {
						return new SearchResult(params, null, new String[]{"Search was cancelled. " +
							"This can happen if WatchFox has experienced a fatal error"});
					}
				}
				wfe = ds.getEvent(temp);
			} catch (IOException e) {
				Util.IOErrorWarning(e);
				return new SearchResult(params, null, new String[] {
					"Search failed due to an I/O error. Contact an admin if the error persists."});
			} catch (CorruptFileException e) {
				WatchFox.instance.logger.log(Level.WARNING,
					"The datastore is reporting at least one data file is corrupted. " +
					"WatchFox will continue to log events, however some searches may fail. " +
					"Reverting to a backup is advisable.");
				return new SearchResult(params, null, new String[] {"Search failed due to data corruption. " +
					"Contact an admin."});
			}
			
			// A number that no stored event matches is the caller's fault when the number came
			// from params.ids, and an internal error when an index produced it.
			if (wfe == null) {
				if (params.ids == null) {
					return new SearchResult(params, null, new String[] {"Search failed due to a " +
						"bug within WatchFox. Please report seeing error 'charm' to the " +
						"author of WatchFox"});
				} else {
					return new SearchResult(params, null, new String[] {"Search failed because no entry " +
						"was found for a specified ID. Check your specified ID's."});
				}
			} else {
				if (params.doesMatch(wfe)) {
					toreturn.add(wfe);
				}
			}
		}
		
		return new SearchResult(params, toreturn.toArray(new WatchFoxEvent[toreturn.size()]), null);
	}
	
	/**
	 * Runs applyRollback as a task registered in dbthreads; the same one-element array pattern as
	 * isolatedSearch carries the result back.
	 */
	public boolean isolatedApplyRollback(final int eventNum, final short rollbackCode) {
		final boolean[] toreturn = new boolean[1];
		WatchFox.instance.executor.runAsynchronously(new Runnable() {
			@Override
			public void run() {
				toreturn[0] = applyRollback(eventNum, rollbackCode);
			}
		}, dbthreads, "Isolated apply rollback failure");
		return toreturn[0];
	}
	
	/**
	 * Stores the rollback code for one event number in the Datastore; any I/O error or corruption
	 * here stops the whole database through killall, and the method then returns false.
	 */
	boolean applyRollback(int eventNum, short rollbackCode) {
		try {
			while (WatchFox.instance.db.halt) {
				try {
					wfhalt();
				} catch (InterruptedException ex) {
					return false;
				}
			}
			return ds.applyRollback(eventNum, rollbackCode);
		} catch (IOException e) {
			while (WatchFox.instance.db.halt) {
				try {
					wfhalt();
				} catch (InterruptedException ex) {
					return false;
				}
			}
			killall();
			Util.IOErrorFatal(e);
			return false;
		} catch (CorruptFileException e) {
			while (WatchFox.instance.db.halt) {
				try {
					wfhalt();
				} catch (InterruptedException ex) {
					return false;
				}
			}
			killall();
			Util.corruptError();
			return false;
		}
	}
	
	/**
	 * arebuild marks that some rebuild is running and the other three flags say which kind; they
	 * are written only while holding the monitor when a rebuild starts, and are cleared in that
	 * rebuild's finally block.
	 */
	volatile boolean arebuild = false;
	volatile boolean cmirebuild = false;
	volatile boolean playerrebuild = false;
	volatile boolean timerebuild = false;
	/**
	 * The outcome of the latest rebuild, shared so that a thread that waited on the same kind of
	 * rebuild can rethrow its failure instead of repeating the work.
	 */
	@Nullable
    volatile Exception rexception = null;
	
	/**
	 * Replaces the coordinate map index with one regenerated by the Datastore, pausing all
	 * halt-aware work; concurrent callers that hit the same corruption wait for the single rebuild
	 * instead of each starting one.
	 */
	public void rebuildCoordMapIndex() throws IOException, CorruptFileException, InterruptedException {
		synchronized (WatchFox.instance.db.monitor) {
			// wfhalt runs on the monitor this thread already holds, and its wait releases it, so
			// the running rebuild can clear its flags and notify.
			while (arebuild) {
				// A rebuild of this same kind is already running: wait for it once, then report
				// its result as this call's own.
				if (cmirebuild) {
					wfhalt();
					if (rexception instanceof IOException) {
						throw (IOException) rexception;
					}
					if (rexception instanceof CorruptFileException) {
						throw (CorruptFileException) rexception;
					}
					return;
				} else {
					wfhalt();
				}
			}
			// Claimed under the monitor, so only one rebuild of any kind can pass here at a time.
			WatchFox.instance.db.halt = true;
			cmirebuild = true;
			arebuild = true;
		}
		
		try {
			WatchFox.instance.logger.log(Level.WARNING, "WatchFox's world map index was corrupted, rebuilding...");
			final FilenameFilter cmfiles = new FilenameFilter() {
				@Override
				public boolean accept(File dir, @NotNull String name) {
					//noinspection ConstantConditions
					return (name.endsWith(".wfmi") || name.endsWith(".wfmi.new") || name.endsWith(".wfmf") ||
							name.endsWith(".wfmf.new"));
				}
			};
			// Removes every coordinate map file, current or staged, so the regenerated index
			// starts from nothing.
			File[] toDelete = new File(confdir).listFiles(cmfiles);
			if (toDelete == null) {
				throw new IOException("could not scan folder");
			}
			for (File temp: toDelete) {
				if (!temp.delete()) {
					throw new IOException("Error deleting "+temp.getName());
				}
			}
			// Done outside the monitor; halt alone keeps the pipeline, cull and search loops away
			// from cmi until the new index is assigned.
			cmi = ds.rebuildCoordMapIndex();
			rexception = null;
		} catch (IOException | CorruptFileException e) {
			// Stored rather than thrown at once so that waiting threads can see it and the finally
			// block below always releases the halt.
			rexception = e;
		}
		
		// The finally block clears halt and wakes every waiter even when the rebuild failed, so
		// paused threads resume and see rexception.
		try {
			if (rexception instanceof IOException) {
				throw (IOException) rexception;
			}
			if (rexception instanceof CorruptFileException) {
				throw (CorruptFileException) rexception;
			}
		} finally {
			arebuild = false;
			cmirebuild = false;
			WatchFox.instance.db.halt = false;
			wfnotifyall();
		}
	}
	
	/**
	 * Rebuilds the index files of one player from the Datastore's events for that player, using
	 * the same one-at-a-time halt protocol as the other rebuilds.
	 */
	void rebuildPlayer(final String player)
		throws IOException, CorruptFileException, InterruptedException {
		synchronized (WatchFox.instance.db.monitor) {
			while (arebuild) {
				if (playerrebuild) {
					wfhalt();
					if (rexception instanceof IOException) {
						throw (IOException) rexception;
					}
					if (rexception instanceof PlayerIndex.CorruptPlayerException) {
						throw (PlayerIndex.CorruptPlayerException) rexception;
					}
					if (rexception instanceof CorruptFileException) {
						throw (CorruptFileException) rexception;
					}
					return;
				} else {
					wfhalt();
				}
			}
			WatchFox.instance.db.halt = true;
			playerrebuild = true;
			arebuild = true;
		}
		
		try {
			WatchFox.instance.logger.log(Level.WARNING,
				"WatchFox player info on "+player+" was corrupted, rebuilding...");
			// Matches the player's name followed by a dot and a name containing ".wfp", so for
			// "Alex" it takes "Alex.wfpd.new" but not "Alexa.wfpd".
			final FilenameFilter badplayerfiles = new FilenameFilter() {
				@Override
				public boolean accept(File dir, @NotNull String name) {
					//noinspection ConstantConditions
					return name.startsWith(player+'.') && name.contains(".wfp");
				}
			};
			File[] badfiles = new File(confdir).listFiles(badplayerfiles);
			if (badfiles == null) {
				throw new IOException("could not scan folder");
			}
			for (File badfile: badfiles) {
				if (!badfile.delete()) {
					throw new IOException("Error deleting "+badfile.getName());
				}
			}
			// The helper's ID for the player constrains a Datastore searchID, and the resulting
			// event numbers are handed to the PlayerIndex to rebuild that player alone.
			pi.rebuildPlayer(ds.searchID(new SearchParameters(null, null, null, null, null, null,
				new int[]{helper.getPlayerID(player)}, null, null, null, new short[]{0},
				null, null, null, null, null, null, null, null, null, null,
				null, null, null)), player);
			rexception = null;
		} catch (IOException | CorruptFileException e) {
			rexception = e;
		}
		
		try {
			if (rexception instanceof IOException) {
				throw (IOException) rexception;
			}
			if (rexception instanceof PlayerIndex.CorruptPlayerException) {
				throw (PlayerIndex.CorruptPlayerException) rexception;
			}
			if (rexception instanceof CorruptFileException) {
				throw (CorruptFileException) rexception;
			}
		} finally {
			arebuild = false;
			playerrebuild = false;
			WatchFox.instance.db.halt = false;
			wfnotifyall();
		}
	}
	
	/**
	 * Regenerates the entire player index with no halt or monitor handling; its only caller is the
	 * constructor, before any pipeline or cull thread runs.
	 */
	private void rebuildPlayerIndex() throws IOException, CorruptFileException {
		WatchFox.instance.logger.log(Level.WARNING, "WatchFox's player index was corrupted, rebuilding...");
		final FilenameFilter pfiles = new FilenameFilter() {
			@Override
			public boolean accept(File dir, @NotNull String name) {
				//noinspection ConstantConditions
				return (name.endsWith(".wfpi") || name.endsWith(".wfpi.new") || name.endsWith(".wfpd") ||
						name.endsWith(".wfpd.new"));
			}
		};
		File[] toDelete = new File(confdir).listFiles(pfiles);
		if (toDelete == null) {
			throw new IOException("could not scan folder");
		}
		for (File temp: toDelete) {
			if (!temp.delete()) {
				throw new IOException("Error deleting "+temp.getName());
			}
		}
		pi = ds.rebuildPlayerIndex();
	}
	
	/**
	 * Same protocol as rebuildCoordMapIndex, applied to the time index files and the TimeIndex
	 * that the Datastore regenerates.
	 */
	void rebuildTimeIndex() throws IOException, CorruptFileException, InterruptedException {
		synchronized (WatchFox.instance.db.monitor) {
			while (arebuild) {
				if (timerebuild) {
					wfhalt();
					if (rexception instanceof IOException) {
						throw (IOException) rexception;
					}
					if (rexception instanceof CorruptFileException) {
						throw (CorruptFileException) rexception;
					}
					return;
				} else {
					wfhalt();
				}
			}
			WatchFox.instance.db.halt = true;
			timerebuild = true;
			arebuild = true;
		}
		
		try {
			WatchFox.instance.logger.log(Level.WARNING, "WatchFox's time index was corrupted, rebuilding...");
			final FilenameFilter tfiles = new FilenameFilter() {
				@Override
				public boolean accept(File dir, @NotNull String name) {
					//noinspection ConstantConditions
					return (name.endsWith(".wfti") || name.endsWith(".wfti.new") || name.endsWith(".wftd") ||
						name.endsWith(".wftd.new"));
				}
			};
			File[] toDelete = new File(confdir).listFiles(tfiles);
			if (toDelete == null) {
				throw new IOException("could not scan folder");
			}
			for (File temp : toDelete) {
				if (!temp.delete()) {
					throw new IOException("Error deleting " + temp.getName());
				}
			}
			ti = ds.rebuildTimeIndex();
			rexception = null;
		} catch (IOException | CorruptFileException e) {
			rexception = e;
		}
		
		try {
			if (rexception instanceof IOException) {
				throw (IOException) rexception;
			}
			if (rexception instanceof CorruptFileException) {
				throw (CorruptFileException) rexception;
			}
		} finally {
			arebuild = false;
			timerebuild = false;
			WatchFox.instance.db.halt = false;
			wfnotifyall();
		}
	}
	
	/**
	 * Schedules writeOut as a task registered in dbthreads; this method itself does not wait for
	 * the write.
	 */
	public void isolatedWriteOut() {
		WatchFox.instance.executor.runAsynchronously(new Runnable() {
			@Override
			public void run() {
				writeOut();
			}
		}, dbthreads, "Isolated writeout failure");
	}
	
	/**
	 * Synchronized on this, like processQueue, so its own processQueue call re-enters the lock,
	 * and no pipeline run can overlap the file swap.
	 */
	synchronized void writeOut() {
		final File fhelper = new File(confdir, "watchfox.wfdb.new");
		
		try {
			// Drains queued events first so that the files written below include every event
			// accepted so far.
			processQueue();
			
			if (fhelper.exists()) {
				if (!fhelper.canWrite()) {
					throw new IOException(fhelper.getName()+" exists but cannot be written to");
				}
			}
			// The helper always writes to watchfox.wfdb.new, and the swap below moves it over
			// watchfox.wfdb.
			helper.writeOut(fhelper);
			
			ds.writeOut();
			try {
				cmi.writeOut();
			} catch (CorruptFileException e) {
				// A corrupt coordinate map is rebuilt and written once more; an I/O error from
				// that rebuild or write reaches the outer catch, where it is fatal.
				try {
					try {
						rebuildCoordMapIndex();
					} catch (InterruptedException ex) {
						return;
					}
					
					cmi.writeOut();
				} catch (CorruptFileException e1) {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					killall();
					Util.rebuildFail();
					return;
				}
			}
			pi.writeOut();
			ti.writeOut();
			
			File confDirectory = new File(confdir);
			// For "x.flag" the file "x" is moved to "x.old" and any "x.new" is deleted, so the
			// .old cleanup below removes "x" altogether and the new-file pass never installs it.
			File[] flaggedfiles = confDirectory.listFiles(ffflag);
			if (flaggedfiles == null) {
				throw new IOException("could not scan folder");
			}
			for (File flagfile: flaggedfiles) {
				// Removes the five-character ".flag" suffix.
				File curfile = new File(confdir, flagfile.getName().substring(0, flagfile.getName().length()-5));
				if (curfile.exists()) {
					if (!curfile.renameTo(new File(confdir, curfile.getName()+".old"))) {
						throw new IOException("Error renaming "+curfile.getName()+" to "+curfile.getName()+".old");
					}
				}
				
				File garbagenew = new File(confdir, curfile.getName()+".new");
				if (garbagenew.exists()) {
					if (!garbagenew.delete()) {
						throw new IOException("Error deleting "+garbagenew.getName());
					}
				}
				
				if (!flagfile.delete()) {
					throw new IOException("Error deleting "+flagfile.getName());
				}
			}
			
			// Every current file is moved to .old before its .new replacement is renamed in, so
			// after a crash at any point the constructor can still finish or undo the swap.
			File[] newfiles = confDirectory.listFiles(ffnew);
			if (newfiles == null) {
				throw new IOException("could not scan folder");
			}
			for (File newfile: newfiles) {
				File curfile = new File(confdir, newfile.getName().substring(0, newfile.getName().length()-4));
				if (curfile.exists()) {
					if (!curfile.renameTo(new File(confdir, curfile.getName()+".old"))) {
						throw new IOException("Error renaming "+curfile.getName()+" to "+curfile.getName()+".old");
					}
				}
				if (!newfile.renameTo(curfile)) {
					throw new IOException("Error renaming "+newfile.getName()+" to "+curfile.getName());
				}
			}
			
			// The .old copies are deleted only after every rename has succeeded, since their
			// presence is what lets the constructor roll back.
			File[] oldfiles = confDirectory.listFiles(ffold);
			if (oldfiles == null) {
				throw new IOException("could not scan folder");
			}
			for (File oldfile: oldfiles) {
				if (!oldfile.delete()) {
					throw new IOException("Error deleting "+oldfile.getName());
				}
			}
		} catch (IOException e) {
			// Any I/O failure while writing or swapping is fatal, once any running rebuild has
			// released halt.
			while (WatchFox.instance.db.halt) {
				try {
					wfhalt();
				} catch (InterruptedException ex) {
					return;
				}
			}
			killall();
			Util.IOErrorFatal(e);
		}
	}
	
	/**
	 * processed holds the queue size at the start of a run; time holds the start timestamp while
	 * processQueue runs and the elapsed nanoseconds afterwards.
	 */
	private int processed;
	private long time;
	/**
	 * Highest rate of any run; getThroughput returns it until a run of more than 200 events has
	 * produced a sample.
	 */
	private double maxthroughput = 0;
	@NotNull
    private final Queue<Double> throughputs = new LinkedList<Double>();
	
	//Rate of event processing per second
	public synchronized double getEPS() {
		// Events per second from the last run: 1000 events in 500,000,000 ns gives 2000.0; before
		// the first run both fields are zero and the result is NaN.
		return (processed*1000.0*1000.0*1000.0)/time;
	}
	
	/**
	 * Average of up to ten recent samples, each from a run that handled more than 200 events, so
	 * small batches do not skew it.
	 */
	public synchronized double getThroughput() {
		if (throughputs.isEmpty()) {
			return maxthroughput;
		}
		
		double sum = 0;
		for (double throughput: throughputs) {
			sum += throughput;
		}
		return sum/throughputs.size();
	}
	
	public volatile boolean eventprocessoralive;
	public volatile boolean timeprocessoralive;
	
	/**
	 * Three-stage pipeline. eventqueue goes to the datastore, which assigns the event number, then
	 * timequeue goes to the time index, then indexqueue goes to the player and coordinate indexes and
	 * listeners. Each stage exits once its input is empty and the stage before it has finished.
	 */
	synchronized void processQueue() {
		// A snapshot: events added while the pipeline runs may be processed but are not counted.
		processed = eventqueue.size();
		time = System.nanoTime();
		
		final Set<Future> processthreads = Collections.synchronizedSet(new HashSet<Future>());
		final List<Set<Future>> sets = new ArrayList<Set<Future>>();
		sets.add(dbthreads);
		sets.add(processthreads);
		
		// Set before any stage starts, so that a downstream stage polling an empty queue does not
		// exit before its upstream stage has begun.
		eventprocessoralive = true;
		timeprocessoralive = true;
		
		WatchFox.instance.executor.invokeAsynchronously(eventQueueProcessor, sets,
				"Event queue processor failure");
		WatchFox.instance.executor.invokeAsynchronously(timeQueueProcessor, sets,
				"Time queue processor failure");
		// One thread numbers events and one feeds the time index, while the player and coordinate
		// stage gets several: with 8 processors this is 7, and with 1 or 2 it is 2.
		int numprocs = Math.max(2, Runtime.getRuntime().availableProcessors()-1);
		for (int i = 0; i < numprocs; ++i) {
			WatchFox.instance.executor.invokeAsynchronously(indexQueueProcessor, sets,
					"Index queue processor failure");
		}
		
		// Waits for this run's stages only, through the local set; dbthreads also holds other
		// tasks.
		Executor.waitOnSet(processthreads, false, "Error in event processing");

		// Converts the start timestamp into elapsed time; because getEPS is synchronized too, it
		// never sees the start-timestamp form.
		time = System.nanoTime()-time;
		
		if (processed > 200) {
			throughputs.add(getEPS());
			if (throughputs.size() > 10) {
				throughputs.poll();
			}
		}
		maxthroughput = Math.max(maxthroughput, getEPS());
	}
	
	/**
	 * A single thread that drains eventqueue in order and exits as soon as it is empty, since
	 * producers outside the pipeline keep adding and later events wait for the next run.
	 */
	private final Runnable eventQueueProcessor = new Runnable() {
		@Override
		public void run() {
			while (true) {
				final SimpleEvent se = WatchFox.instance.db.eventqueue.poll();
				if (se == null) {
					eventprocessoralive = false;
					return;
				}
				
				try {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					// The helper maps the world, plugin and player to numeric codes; y is shifted
					// by 128 into a signed byte, so 0 becomes -128, 128 becomes 0 and 255 becomes
					// 127.
					timequeue.add(new NumberedSimpleEventImp(WatchFox.instance.db.ds.addEvent(
							WatchFox.instance.db.helper.getWorldCode(se.world), se.x, (byte)(se.y-128), se.z, se.eventtype,
							WatchFox.instance.db.helper.getPluginID(se.plugin), WatchFox.instance.db.helper.getPlayerID(se.player), se.time,
							se.itemtype, se.itemmeta, (short)0, se.miscdata), se));
				} catch (IOException e) {
					// The Datastore is the primary record, so an I/O error or corruption here
					// stops the database instead of rebuilding.
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					killall();
					Util.IOErrorFatal(e);
					return;
				} catch (CorruptFileException e) {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					killall();
					Util.corruptError();
					return;
				}
			}
		}
	};
	
	/**
	 * Adds each numbered event to the time index and passes it on to indexqueue; corruption of the
	 * time index triggers a rebuild, and a failed rebuild is fatal.
	 */
	private final Runnable timeQueueProcessor = new Runnable() {
		@Override
		public void run() {
			while (true) {
				NumberedSimpleEvent nse = WatchFox.instance.db.timequeue.poll();
				if (nse == null) {
					// An empty timequeue is only temporary while the event stage is still feeding it,
					// so this stage polls every 50 ms instead of exiting.
					if (eventprocessoralive) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					// The event stage may have added its last event after the poll above.
					if (!WatchFox.instance.db.timequeue.isEmpty()) {
						continue;
					}
					
					timeprocessoralive = false;
					return;
				}
				
				try {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					// Written to the time index before the event reaches indexqueue, so an event
					// in the later stage is already in the time index.
					WatchFox.instance.db.ti.addEvent(nse.number, nse.time);
					indexqueue.add(nse);
				} catch (IOException e) {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					killall();
					Util.IOErrorFatal(e);
					return;
				} catch (CorruptFileException e) {
					try {
						rebuildTimeIndex();
					} catch (InterruptedException ex) {
						return;
					} catch (IOException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						killall();
						Util.IOErrorFatal(e1);
						return;
					} catch (CorruptFileException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						killall();
						Util.rebuildFail();
						return;
					}
				}
			}
		}
	};
	
	/**
	 * Run by several threads at once; each one adds events to the player index and then the
	 * coordinate map, and then announces them.
	 */
	private final Runnable indexQueueProcessor = new Runnable() {
		@Override
		public void run() {
			while (true) {
				final NumberedSimpleEvent nse = WatchFox.instance.db.indexqueue.poll();
				if (nse == null) {
					// Keeps polling while the time stage may still feed the queue, and checks
					// again after it ends for an event added after the last poll, the same pattern
					// the time stage uses.
					if (timeprocessoralive) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					if (!WatchFox.instance.db.indexqueue.isEmpty()) {
						continue;
					}
					
					return;
				}
				
				try {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					// A corrupt player file is rebuilt for that player alone; the coordinate map
					// step below still runs for this event.
					WatchFox.instance.db.pi.addEvent(nse.number, nse.player);
				} catch (IOException e) {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					killall();
					Util.IOErrorFatal(e);
					return;
				} catch (PlayerIndex.CorruptPlayerException e) {
					try {
						rebuildPlayer(nse.player);
					} catch (InterruptedException ex) {
						return;
					} catch (IOException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						killall();
						Util.IOErrorFatal(e1);
						return;
					} catch (CorruptFileException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						killall();
						Util.rebuildFail();
						return;
					}
				}
				
				try {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					// The same y shift as in the event stage: the coordinate map takes y - 128 as
					// a signed byte.
					WatchFox.instance.db.cmi.addEvent(nse.number, nse.x, (byte)(nse.y-128), nse.z);
				} catch (IOException e) {
					while (WatchFox.instance.db.halt) {
						try {
							wfhalt();
						} catch (InterruptedException ex) {
							return;
						}
					}
					killall();
					Util.IOErrorFatal(e);
					return;
				} catch (CorruptFileException e) {
					try {
						rebuildCoordMapIndex();
					} catch (InterruptedException ex) {
						return;
					} catch (IOException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						killall();
						Util.IOErrorFatal(e1);
						return;
					} catch (CorruptFileException e1) {
						while (WatchFox.instance.db.halt) {
							try {
								wfhalt();
							} catch (InterruptedException ex) {
								return;
							}
						}
						killall();
						Util.rebuildFail();
						return;
					}
				}
				
				// Reached once both index updates for this event are done, or their rebuilds have
				// succeeded.
				WatchFox.instance.creamy.addEvent(nse);
				
				// Announcements run as a separate task, so slow listeners do not hold back the
				// index threads.
				WatchFox.instance.executor.invokeAsynchronously(new Runnable() {
					@Override
					public void run() {
						WatchFox.instance.interfacer.callLogEventEvent(nse);
						
						for (WatchFoxInterface.WatchFoxListener listener: WatchFox.instance.listeners) {
							// Each listener has its own catch for Throwable, so a failing listener
							// is logged and the rest are still called.
							try {
								listener.onLogEvent(nse);
							} catch (Throwable t) {
								WatchFox.instance.logger.log(Level.WARNING,
									"An onLogEvent listener leaked an error", t);
							}
						}
					}
				});
			}
		}
	};
	
	/**
	 * Waits until the next notifyAll, unless halt is already clear once the monitor is held, so a
	 * notifyAll that came after the caller's check is not missed. Callers loop on halt because a
	 * wakeup does not promise that halt is clear.
	 */
	static void wfhalt() throws InterruptedException {
		synchronized (WatchFox.instance.db.monitor) {
			if (WatchFox.instance.db.halt) {
				WatchFox.instance.db.monitor.wait();
			}
		}
	}
	
	/**
	 * notifyAll must be called while holding the monitor; it wakes every thread waiting in wfhalt
	 * so that each one checks halt again.
	 */
	static void wfnotifyall() {
		synchronized (WatchFox.instance.db.monitor) {
			WatchFox.instance.db.monitor.notifyAll();
		}
	}
	
	/**
	 * halt is set and never cleared here, so every halt-aware loop stays blocked in wfhalt until
	 * its task is stopped through the dbthreads set.
	 */
	public static void killall() {
		WatchFox.instance.db.halt = true;
		Executor.killSet(WatchFox.instance.db.dbthreads);
	}
	
	/**
	 * These filters drive crash recovery: .new marks staged files, .old marks the replaced copies
	 * kept until a swap ends, and .flag is handled first in writeOut.
	 */
	@NotNull
    public static final FilenameFilter ffnew = new FilenameFilter() {
		@Override
		public boolean accept(File dir, @NotNull String name) {
			return name.endsWith(".new");
		}
	};
	
	@NotNull
    public static final FilenameFilter ffold = new FilenameFilter() {
		@Override
		public boolean accept(File dir, @NotNull String name) {
			return name.endsWith(".old");
		}
	};
	
	@NotNull
    public static final FilenameFilter ffflag = new FilenameFilter() {
		@Override
		public boolean accept(File dir, @NotNull String name) {
			return name.endsWith(".flag");
		}
	};
}
