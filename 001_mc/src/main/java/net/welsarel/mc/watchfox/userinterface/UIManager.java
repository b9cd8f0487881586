/*
 * Keeps per-player interface state in one map guarded by a read/write lock: the selected search
 * tool, the current search result set, a pending session share, and a chest-capture flag with an
 * inventory. Search results are event arrays that the sort methods reorder in place and that page
 * prints to chat nine at a time. Sharing places a copy of one player's results in another player's
 * pending slot. That slot is settled by acceptShare, by rejectShare, or by a background worker
 * that calls timeoutShare after 30 seconds. Only tools are persisted: writeOut and the File
 * constructor write and read a deflate-compressed list of name, item type and meta, followed by an
 * Adler-32 checksum.
 */
package net.welsarel.mc.watchfox.userinterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;
import net.welsarel.mc.watchfox.logger.Logger;
import net.welsarel.mc.watchfox.util.ChatFormatChars;
import net.welsarel.mc.watchfox.util.Hilbert;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UIManager {


	/**
	 * Per-player holder whose fields all start null. Entries are created lazily by the put methods
	 * and requestShare, and no shown code removes them.
	 */
	public static class PlayerSession {
		@Nullable
		public SearchParameters.DescriptiveItemtype tool = null;
		@Nullable
		public SearchSession ssession = null;
		@Nullable
		public PendingShareData sharedata = null;
		@Nullable
		public ChestCrap chestcrap = null;
	}

	/**
	 * Pairs a result array with the parameters that produced it. The sort methods reorder events
	 * in place, and page and getEvents read that same array.
	 */
	public static class SearchSession {
		@Nullable
		public WatchFoxEvent[] events = null;
		@Nullable
		public SearchParameters sparams = null;

		public SearchSession(@Nullable WatchFoxEvent[] tevents, @Nullable SearchParameters tsparams) {
			this.events = tevents;
			this.sparams = tsparams;
		}
	}

	/**
	 * The snapshot offered to a receiver. It also keeps the sharer's name for the reply messages
	 * and the timer worker's Future, so acceptShare and rejectShare can cancel the timeout.
	 */
	public static class PendingShareData {
		@Nullable
		public WatchFoxEvent[] events = null;
		@Nullable
		public SearchParameters sparams = null;
		@Nullable
		public String sharer = null;
		@Nullable
		public ShareWorker worker = null;
		@Nullable
		public Future future = null;
	}

	/**
	 * Timer for one pending share, identified only by the receiver's name.
	 */
	public static class ShareWorker implements Runnable {

		public final String receiver;

		public ShareWorker(String receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// cancel(true) from acceptShare or rejectShare interrupts this sleep, and the worker
			// then returns without timing anything out. Otherwise timeoutShare runs after 30
			// seconds and does nothing if the share is already gone.
			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException ie) {
				return;
			}
			WatchFox.instance.uimanager.timeoutShare(receiver);
		}
	}


	/**
	 * Capture starts off. The inventory instance is fixed for the life of the object, and
	 * getChestCrapInventory hands out this same object.
	 */
	public static class ChestCrap {
		public final Logger.SimpleInventory inv = new Logger.SimpleInventory();
		public boolean captureChests = false;
	}

	/**
	 * Keyed by player name. HashMap is not thread-safe, so every access below happens under the
	 * read or the write lock.
	 */
	@NotNull
	private final HashMap<String, PlayerSession> sessions;


	/**
	 * The lock is reentrant, which page and acceptShare need, because they call getEvents and
	 * putSearchSession while already holding a lock.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock read = rwl.readLock();
	private final Lock write = rwl.writeLock();

	public UIManager() {
		write.lock();
		try {
			sessions = new HashMap<>();
		} finally {
			write.unlock();
		}
	}

	/**
	 * Restores only tools. The format is an int count, then a UTF name, an int item type and a
	 * byte meta for each entry, then an int Adler-32 checksum, all inside one deflate stream.
	 */
	public UIManager(File file) throws IOException, CorruptFileException {
		write.lock();
		try {
			Inflater inf = new Inflater();
			try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inf))){
				int size = in.readInt();
				// A negative count makes the HashMap constructor throw IllegalArgumentException,
				// which is reported as CorruptFileException. Doubling the capacity keeps the map
				// under the default load factor, so it does not rehash while loading.
				sessions = new HashMap<>(size * 2);
				for (int i = 0; i < size; i++) {
					String name = in.readUTF();
					// If a name appears twice, the later entry replaces the earlier one.
					sessions.put(name, new PlayerSession());
					int itemtype = in.readInt();
					sessions.get(name).tool = new SearchParameters.DescriptiveItemtype(itemtype, in.readByte());
				}
				// The left operand is evaluated before readInt. The checksum therefore covers only
				// the entries and not its own four stored bytes, which matches writeOut taking
				// getAdler before writing the checksum.
				if (inf.getAdler() != in.readInt()) {
					throw new CorruptFileException();
				}
			} catch (EOFException | ZipException | IllegalArgumentException ex) {
				throw new CorruptFileException();
			} finally {
				// The stream does not end an Inflater supplied by the caller, so its native
				// resources are released here explicitly.
				inf.end();
			}
		} finally {
			write.unlock();
		}
	}


	/**
	 * Creates the session if needed. Passing null clears the tool, and that player is then left
	 * out of writeOut.
	 */
	public void putTool(String player, SearchParameters.DescriptiveItemtype det) {
		write.lock();
		try {
			if (!sessions.containsKey(player)) {
				sessions.put(player, new PlayerSession());
			}
			sessions.get(player).tool = det;
		} finally {
			write.unlock();
		}
	}

	/**
	 * Returns null both for an unknown player and for a player with no tool set.
	 */
	@Nullable
	public SearchParameters.DescriptiveItemtype getTool(String player) {
		read.lock();
		try {
			if (!sessions.containsKey(player)) {
				return null;
			}
			return sessions.get(player).tool;
		} finally {
			read.unlock();
		}
	}

	/**
	 * Replaces any earlier session whole. The array is stored as given, so later sorts also
	 * reorder the caller's array.
	 */
	public void putSearchSession(String player, @Nullable WatchFoxEvent[] events, @Nullable SearchParameters sparams) {
		write.lock();
		try {
			if (!sessions.containsKey(player)) {
				sessions.put(player, new PlayerSession());
			}
			sessions.get(player).ssession = new SearchSession(events, sparams);
		} finally {
			write.unlock();
		}
	}

	/**
	 * Returns the stored array itself, so its order reflects the last sort. Returns null when
	 * there is no session or the session holds null events.
	 */
	@Nullable
	public WatchFoxEvent[] getEvents(String player) {
		read.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null) {
				return null;
			}
			return sessions.get(player).ssession.events;
		} finally {
			read.unlock();
		}
	}

	@Nullable
	public SearchParameters getSearchParameters(String player) {
		read.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null) {
				return null;
			}
			return sessions.get(player).ssession.sparams;
		} finally {
			read.unlock();
		}
	}


	/**
	 * Prints one 1-based page of at most nine results. Each event takes two chat lines: a header
	 * of number, world, coordinates and timestamp, then a translated description or a raw
	 * fallback.
	 */
	public void page(String player, int page) {
		read.lock();
		try {
			WatchFoxEvent[] array = getEvents(player);
			if (array == null) {
				WatchFox.instance.interfacer.sendMessage(player, ChatFormatChars.RED + "No session to view");
				return;
			}
			if (page < 1) {
				WatchFox.instance.interfacer.sendMessage(player, ChatFormatChars.RED + "Page must be at least 1");
				return;
			}
			// Rounds up. For example, 20 events give 2 + 1 = 3 pages. An empty array gives 0
			// pages, so any page request reports "Only 0 pages".
			int numpages = array.length / 9 + (array.length % 9 == 0 ? 0 : 1);
			if (page > numpages) {
				WatchFox.instance.interfacer.sendMessage(player, ChatFormatChars.RED + "Only " + numpages + " pages available to view");
				return;
			}
			WatchFox.instance.interfacer.sendMessage(player, ChatFormatChars.GRAY + "=========" + ChatFormatChars.GOLD + "WatchFo" + ChatFormatChars.WHITE + 'x' + ChatFormatChars.GOLD + " Search Results" + ChatFormatChars.GRAY + "==========");
			String spacer = "--------------------";
			String numbers = '(' + Integer.toString(page) + '/' + Integer.toString(numpages) + ')';
			// Centers the counter within 40 characters. For "(2/5)", of length 5, the left side
			// keeps 20 - 2 = 18 dashes and the right side keeps 20 - 3 = 17.
			WatchFox.instance.interfacer.sendMessage(player, ChatFormatChars.DARK_GRAY + spacer.substring(numbers.length() / 2) + ChatFormatChars.GRAY + numbers + ChatFormatChars.DARK_GRAY + spacer.substring(numbers.length() / 2 + numbers.length() % 2));

			Calendar cal = Calendar.getInstance();

			String secondline;

			int max = Math.min(array.length, page * 9);
			// Page 3 of 20 events covers indices 18 and 19. Max caps the last page at the array
			// length.
			for (int i = (page - 1) * 9; i < max; i++) {
				NumberedSimpleEvent nsevent = array[i].getNumberedSimpleEvent();
				cal.setTimeInMillis(nsevent.time);
				// Names longer than 8 characters shrink to 8 characters: the first three, "..",
				// and the last three. For example, "world_nether" becomes "wor..her".
				String world = (nsevent.world.length() > 8 ? nsevent.world.substring(0, 3) + ".." + nsevent.world.substring(nsevent.world.length() - 3) : nsevent.world);
				// The tm, td, ty, tH, tM and tS conversions all read argument 1, the calendar, and
				// give month-day-two-digit-year,hour:minute:second.
				WatchFox.instance.interfacer.sendMessage(player, String.format(ChatFormatChars.GRAY.toString() + '[' + ChatFormatChars.AQUA + nsevent.number + ChatFormatChars.GRAY + ']' + '[' + ChatFormatChars.GREEN + world + ChatFormatChars.GRAY + ']' + '[' + ChatFormatChars.RED + nsevent.x + ChatFormatChars.DARK_RED + ',' + ChatFormatChars.RED + nsevent.y + ChatFormatChars.DARK_RED + ',' + ChatFormatChars.RED + nsevent.z + ChatFormatChars.GRAY + ']' + '[' + ChatFormatChars.LIGHT_PURPLE + "%1$tm" + ChatFormatChars.DARK_PURPLE + '-' + ChatFormatChars.LIGHT_PURPLE + "%1$td" + ChatFormatChars.DARK_PURPLE + '-' + ChatFormatChars.LIGHT_PURPLE + "%1$ty" + ChatFormatChars.DARK_PURPLE + ',' + ChatFormatChars.LIGHT_PURPLE + "%1$tH" + ChatFormatChars.DARK_PURPLE + ':' + ChatFormatChars.LIGHT_PURPLE + "%1$tM" + ChatFormatChars.DARK_PURPLE + ':' + ChatFormatChars.LIGHT_PURPLE + "%1$tS" + ChatFormatChars.GRAY + ']', cal));
				try {
					EventTranslator et = WatchFox.instance.apisupport.getTranslator(array[i].getDescriptiveEventtype());
					if (et == null) {
						// A missing translator is turned into an exception so that it takes the
						// same fallback path as a failing translator.
						throw new Exception();
					}
					try {
						String translated = Util.stripColor(et.translate(nsevent));
						// Colors are stripped first, so the length check counts text only.
						// Anything over 50 characters keeps 48 characters and gets a green
						// ellipsis.
						secondline = ChatFormatChars.GRAY + (translated.length() > 50 ? translated.substring(0, 48) + ChatFormatChars.GREEN +"..." : translated);
					} catch (Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING, "Plugin \"" + nsevent.plugin + "\" leaked an error in a " + "translate call", t);
						// Logs the translator's failure with the plugin name, then rethrows so the
						// outer catch builds the fallback line.
						throw t;
					}
				} catch (Throwable t) {
					// The fallback shows player, plugin:eventtype, and the material name, or the
					// numeric item type when getMaterial gives null, followed by the meta.
					secondline = ChatFormatChars.DARK_RED.toString() + '*' + ChatFormatChars.GRAY + nsevent.player + ' ' + nsevent.plugin + ':' + nsevent.eventtype + "'ed with a " + (WatchFox.instance.interfacer.getMaterial(nsevent.itemtype) == null ? Integer.toString(nsevent.itemtype) : WatchFox.instance.interfacer.getMaterial(nsevent.itemtype)) + ':' + nsevent.itemmeta;
				}
				WatchFox.instance.interfacer.sendMessage(player, secondline);
			}
		} finally {
			read.unlock();
		}
	}


	/**
	 * Each receiver can hold only one pending share, and a second request is refused rather than
	 * replacing it. The sharer must have a session, but it may hold null events or parameters.
	 */
	public void requestShare(String sharer, String receiver) {
		write.lock();
		try {
			if (!sessions.containsKey(sharer) || sessions.get(sharer).ssession == null) {
				WatchFox.instance.interfacer.sendMessage(sharer, ChatFormatChars.RED + "You do not have a session to share");
				return;
			}
			if (sessions.containsKey(receiver) && sessions.get(receiver).sharedata != null) {
				WatchFox.instance.interfacer.sendMessage(sharer, ChatFormatChars.RED + "The individual you are trying to share with already has a pending share");
				return;
			}
			if (!sessions.containsKey(receiver)) {
				sessions.put(receiver, new PlayerSession());
			}
			PendingShareData sharedata = new PendingShareData();
			sessions.get(receiver).sharedata = sharedata;
			if (sessions.get(sharer).ssession.events != null) {
				// Copying the array means later sorts by either player do not reorder the other's
				// results. Only the array is copied; the event objects are shared.
				sharedata.events = Arrays.copyOf(sessions.get(sharer).ssession.events, sessions.get(sharer).ssession.events.length);
			}
			if (sessions.get(sharer).ssession.sparams != null) {
				sharedata.sparams = sessions.get(sharer).ssession.sparams.clone();
			}
			sharedata.sharer = sharer;
			WatchFox.instance.interfacer.sendMessage(sharer, ChatFormatChars.GREEN + "You offered to share your session with " + receiver);
			WatchFox.instance.interfacer.sendMessage(receiver, ChatFormatChars.GOLD + sharer + " is attempting to share his WatchFox session with you");
			WatchFox.instance.interfacer.sendMessage(receiver, ChatFormatChars.GOLD + "Use /wf accept or /wf reject to accept or reject");
			ShareWorker worker = new ShareWorker(receiver);
			sharedata.worker = worker;
			// The worker is started while the write lock is held. Its timeoutShare call blocks
			// until this method releases the lock, so it cannot run against a half-built share.
			sharedata.future = WatchFox.instance.executor.invokeAsynchronously(worker, WatchFox.instance.activethreads, "Error in share worker");
		} finally {
			write.unlock();
		}
	}

	/**
	 * Installs the offered results as the receiver's session, replacing any current one, then
	 * notifies both players.
	 */
	public void acceptShare(String receiver) {
		write.lock();
		try {
			if (!sessions.containsKey(receiver) || sessions.get(receiver).sharedata == null) {
				WatchFox.instance.interfacer.sendMessage(receiver, ChatFormatChars.RED + "You do not have a pending share to accept");
				return;
			}
			PendingShareData sharedata = sessions.get(receiver).sharedata;
			// Interrupts the sleeping worker so it returns without a timeout message.
			sharedata.future.cancel(true);
			// Re-enters the write lock, which the reentrant lock allows.
			putSearchSession(receiver, sharedata.events, sharedata.sparams);
			WatchFox.instance.interfacer.sendMessage(receiver, ChatFormatChars.GREEN + "You have accepted " + sharedata.sharer + "'s WatchFox session");
			WatchFox.instance.interfacer.sendMessage(sharedata.sharer, ChatFormatChars.GREEN + receiver + " accepted your WatchFox session");
			// Cleared only after the messages that read sharer, so a later request to this
			// receiver is accepted.
			sessions.get(receiver).sharedata = null;
		} finally {
			write.unlock();
		}
	}


	/**
	 * Like acceptShare but discards the offered results. The receiver's existing session is left
	 * untouched.
	 */
	public void rejectShare(String receiver) {
		write.lock();
		try {
			if (!sessions.containsKey(receiver) || sessions.get(receiver).sharedata == null) {
				WatchFox.instance.interfacer.sendMessage(receiver, ChatFormatChars.RED + "You do not have a pending share to reject");
				return;
			}
			PendingShareData sharedata = sessions.get(receiver).sharedata;
			sharedata.future.cancel(true);
			WatchFox.instance.interfacer.sendMessage(receiver, ChatFormatChars.YELLOW + "You have rejected " + sharedata.sharer + "'s WatchFox session");
			WatchFox.instance.interfacer.sendMessage(sharedata.sharer, ChatFormatChars.YELLOW + receiver + " rejected your WatchFox session");
			sessions.get(receiver).sharedata = null;
		} finally {
			write.unlock();
		}
	}


	/**
	 * Runs on the worker thread. The early return covers a share that was accepted or rejected
	 * before the worker's interrupt took effect.
	 */
	public void timeoutShare(String receiver) {
		write.lock();
		try {
			if (!sessions.containsKey(receiver) || sessions.get(receiver).sharedata == null) {
				return;
			}
			PendingShareData sharedata = sessions.get(receiver).sharedata;
			WatchFox.instance.interfacer.sendMessage(receiver, ChatFormatChars.YELLOW + "Your pending share from " + sharedata.sharer + " timed out");
			WatchFox.instance.interfacer.sendMessage(sharedata.sharer, ChatFormatChars.YELLOW + "Your attempt to share your WatchFox session with " + receiver + " timed out");
			sessions.get(receiver).sharedata = null;
		} finally {
			write.unlock();
		}
	}

	/**
	 * Passing null drops any capture state, after which setChestCrapCapture returns false.
	 */
	public void putChestCrap(String player, @Nullable ChestCrap chestcrap) {
		write.lock();
		try {
			if (!sessions.containsKey(player)) {
				sessions.put(player, new PlayerSession());
			}
			sessions.get(player).chestcrap = chestcrap;
		} finally {
			write.unlock();
		}
	}

	/**
	 * Returns the live inventory held by the session.
	 */
	@Nullable
	public Logger.SimpleInventory getChestCrapInventory(String player) {
		read.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).chestcrap == null) {
				return null;
			}
			return sessions.get(player).chestcrap.inv;
		} finally {
			read.unlock();
		}
	}


	/**
	 * Requires an earlier putChestCrap. Without one, nothing changes and the method returns false
	 * so the caller can report it.
	 */
	public boolean setChestCrapCapture(String player, boolean state) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).chestcrap == null) {
				return false;
			}
			sessions.get(player).chestcrap.captureChests = state;
			return true;
		} finally {
			write.unlock();
		}
	}

	/**
	 * False when the player is unknown, has no chest state, or has capture switched off.
	 */
	public boolean getChestCrapCapture(String player) {
		read.lock();
		try {
			return sessions.containsKey(player) && sessions.get(player).chestcrap != null && sessions.get(player).chestcrap.captureChests;
		} finally {
			read.unlock();
		}
	}


	/**
	 * Counts first because the entry count must come before the entries in the stream. Only
	 * players with a tool are written, and this runs under the read lock so the map cannot change
	 * between the two passes.
	 */
	public void writeOut(File file) throws IOException {
		read.lock();
		try {
			Deflater def = new Deflater(Deflater.BEST_SPEED);
			try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), def))){
				int size = 0;
				for (Map.Entry<String, PlayerSession> temp:sessions.entrySet()) {
					if (temp.getValue().tool != null) {
						size++;
					}
				}
				out.writeInt(size);
				for (Map.Entry<String, PlayerSession> temp:sessions.entrySet()) {
					if (temp.getValue().tool != null) {
						out.writeUTF(temp.getKey());
						out.writeInt(temp.getValue().tool.itemtype);
						out.writeByte(temp.getValue().tool.itemmeta);
					}
				}
				// getAdler returns the checksum of the uncompressed bytes written so far. This is
				// the value the File constructor compares against after reading the same entries.
				out.writeInt(def.getAdler());
			} finally {
				// The stream does not end a Deflater supplied by the caller, so its native
				// resources are released here.
				def.end();
			}
		} finally {
			read.unlock();
		}
	}

	/**
	 * The sort methods below share one pattern: each takes the write lock because Arrays.sort
	 * reorders the stored array in place. The object sort is stable, so sorting by time and then
	 * by world keeps time order within each world.
	 */
	@NotNull
	public String sortByID(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					return Integer.compare(first.event, second.event);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by id";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByWorld(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					// Compares the numeric world field of each event, not the world names that
					// page shows.
					return Byte.compare(first.world, second.world);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by world";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByCoord(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}


			// Bounding box over x and z only; y is ignored by this sort.
			int minx = Integer.MAX_VALUE;
			int minz = Integer.MAX_VALUE;
			int maxx = Integer.MIN_VALUE;
			int maxz = Integer.MIN_VALUE;
			WatchFoxEvent[] data = sessions.get(player).ssession.events;
			for (WatchFoxEvent temp: data) {
				if (temp.x < minx) {
					minx = temp.x;
				}
				if (temp.x > maxx) {
					maxx = temp.x;
				}
				if (temp.z < minz) {
					minz = temp.z;
				}
				if (temp.z > maxz) {
					maxz = temp.z;
				}
			}

			// The Hilbert grid side is the smallest power of two above the larger of the x and z
			// spans, so offsets 0 to span fit. For example, x from 10 to 15 and z from 3 to 4 give
			// a span of 5, so n is 8; a span of 8 gives 16.
			int span = Math.max(maxx - minx, maxz - minz);
			//round up to next power of 2
			int tempn = 1;
			while (tempn <= span) {
				tempn *= 2;
			}
			final int n = tempn;
			final int basex = minx;
			final int basez = minz;

			// Subtracting the minimums keeps offsets in 0 to n - 1. For example, with a base of
			// (10, 3), the point (12, 4) maps to (2, 1) on an 8 by 8 grid.
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					return Integer.compare(Hilbert.xy2d(n, first.x - basex, first.z - basez), Hilbert.xy2d(n, second.x - basex, second.z - basez));
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by coords";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByEventtype(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					// Compares the event type byte, which the success message calls the event id.
					return Byte.compare(first.eventtype, second.eventtype);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by event id";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByPlugin(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					return Integer.compare(first.plugin, second.plugin);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by plugin";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByPlayer(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					return Integer.compare(first.playerid, second.playerid);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by player";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByTimeAsc(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					return Long.compare(first.time, second.time);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by time (ascending)";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByTimeDesc(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					// Negating the comparison reverses the order. Equal times still compare as 0,
					// so stability keeps their previous order.
					return -Long.compare(first.time, second.time);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by time (descending)";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByItemtype(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					return Integer.compare(first.itemtype, second.itemtype);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by item type";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByItemmeta(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					return Byte.compare(first.itemmeta, second.itemmeta);
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by item meta value";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByRollback(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					// Sorts by magnitude, so rollback values -3 and 3 tie and keep their previous
					// relative order.
					return Integer.compare(Math.abs(first.rollback), Math.abs(second.rollback));
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by rollback code";
		} finally {
			write.unlock();
		}
	}

	@NotNull
	public String sortByMisc(String player) {
		write.lock();
		try {
			if (!sessions.containsKey(player) || sessions.get(player).ssession == null || sessions.get(player).ssession.events == null) {
				return ChatFormatChars.RED + "No session to sort";
			}
			Arrays.sort(sessions.get(player).ssession.events, new Comparator<WatchFoxEvent>() {
				@Override
				public int compare(@NotNull WatchFoxEvent first, @NotNull WatchFoxEvent second) {
					// Compares case-insensitively, so "Stone" and "stone" tie.
					return first.getMiscAsString().compareToIgnoreCase(second.getMiscAsString());
				}
			});
			return ChatFormatChars.GREEN + "Session sorted by string data";
		} finally {
			write.unlock();
		}
	}
}
