/*
 * Runs one /wf command for one commander. run() looks at the first argument: a number asks for
 * that page of the caller's stored search, and any other word is sent to the handler of that name.
 * Each handler checks its own permission node first. It then works through the shared
 * WatchFox.instance services: interfacer for messages and blocks, uimanager for the per-commander
 * session, db for searches and rollback marks, and apisupport for translators and rollback agents.
 * Preview, rollback, undo and replay all follow one order: group agents by event type, run
 * doPreRun synchronously, stop if any handler asked to stop, apply each event, then run tasks and
 * doPostRun.
 */
package net.welsarel.mc.watchfox.userinterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.logging.Level;

import net.welsarel.mc.updater.Updater.UpdateResult;
import net.welsarel.mc.watchfox.RollbackManagerImp;
import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.api.SimpleBlock;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.SearchParameters.DescriptiveEventtype;
import net.welsarel.mc.watchfox.database.SearchParameters.DescriptiveItemtype;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;
import net.welsarel.mc.watchfox.logger.Logger.EnchantedDamagedItem;
import net.welsarel.mc.watchfox.logger.Logger.SimpleInventory;
import net.welsarel.mc.watchfox.util.ChatFormatChars;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Runnable, so all work starts in run(). The agent doPreRun and doPostRun hooks are
 * passed to interfacer.runSynchronously, while the rest of each handler runs on whatever thread
 * invoked run().
 */
public class BaseCommandProcessor implements Runnable {
	/**
	 * Name used for every permission check, chat reply and uimanager session lookup in this
	 * command.
	 */
	@NotNull
	final String commander;
	/**
	 * Arguments after /wf, where index 0 is the subcommand. run(), sort() and share() overwrite
	 * entries in place, so the array handed to the constructor is changed.
	 */
	@NotNull
	final String[] args;
	
	/**
	 * Stores both references as given. Nothing is validated here; each handler checks argument
	 * counts itself.
	 */
	public BaseCommandProcessor(@NotNull final String commander, @NotNull final String[] args) {
		this.commander = commander;
		this.args = args;
	}
	
	@Override
	public void run() {
		// A bare /wf shows help. help() still applies the watchfox.search permission check.
		if(args.length == 0) {
			help();
			return;
		}
		try {
			// A numeric first argument is a page request. For example, "/wf 3" parses to 3 and
			// asks uimanager for page 3 of the session. Any range check on the page is left to
			// uimanager. A non-number throws NumberFormatException, and the catch then treats the
			// word as a subcommand.
			final int page = Integer.parseInt(args[0]);
			// The page path has no handler method of its own, so the watchfox.search check is done
			// inline here.
			if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "You do not have permission to run this command");
				return;
			}
			WatchFox.instance.uimanager.page(commander, page);
		} catch(NumberFormatException e) {
			// Lowercases in place so that "/wf Search" and "/wf search" reach the same case. Later
			// handlers see the lowercased args[0].
			args[0] = args[0].toLowerCase();
			switch(args[0]) {
			case "help":
				help();
				break;
			case "search":
				search();
				break;
			case "searchn":
				searchn();
				break;
			case "sort":
				sort();
				break;
			case "lookup":
				lookup();
				break;
			case "preview":
				preview();
				break;
			case "cancel":
				cancel();
				break;
			case "rollback":
				rollback();
				break;
			case "undo":
				undo();
				break;
			case "replay":
				replay();
				break;
			case "chest":
				chest();
				break;
			case "share":
				share();
				break;
			case "accept":
				accept();
				break;
			case "reject":
				reject();
				break;
			case "tool":
				tool();
				break;
			case "stats":
				stats();
				break;
			case "save":
				save();
				break;
			case "update":
				update();
				break;
			// Reached for any word not listed, including a non-numeric value that merely looks
			// like a page.
			default:
				WatchFox.instance.interfacer
						.sendMessage(commander,
								ChatFormatChars.RED + "Unrecognized command. Try /wf help if you need help.");
				break;
			}
		}
	}
	
	/**
	 * Prints the command list. It needs watchfox.search, the same node as searching, so players
	 * who cannot search see no help.
	 */
	public void help() {
		// /wf or /wf help
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// Header line. The 'x' is coloured white apart from the rest of the name.
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GRAY + "==============" + ChatFormatChars.GOLD
				+ "WatchFo" + ChatFormatChars.WHITE + 'x' + ChatFormatChars.GOLD + " Help" + ChatFormatChars.GRAY
				+ "==============");
		// Util.sendColoredMessages is given GOLD as the base colour. Each entry switches to gray,
		// red or dark gray inline for the subcommand, the placeholder and the separator.
		Util.sendColoredMessages(commander, ChatFormatChars.GOLD, new String[] {
				"/wf" + ChatFormatChars.GRAY + " help" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "View this help page",
				"/wf" + ChatFormatChars.GRAY + " search " + ChatFormatChars.RED + "ARGS" + ChatFormatChars.DARK_GRAY + " -- "
						+ ChatFormatChars.GRAY + "Search the database",
				"/wf" + ChatFormatChars.GRAY + " sort " + ChatFormatChars.RED + "ARGS" + ChatFormatChars.DARK_GRAY + " -- "
						+ ChatFormatChars.GRAY + "Sorts your search",
				"/wf " + ChatFormatChars.RED + "NUM" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "View a page from your search",
				"/wf" + ChatFormatChars.GRAY + " lookup " + ChatFormatChars.RED + "NUM" + ChatFormatChars.DARK_GRAY + " -- "
						+ ChatFormatChars.GRAY + "View a single event",
				"/wf" + ChatFormatChars.GRAY + " preview" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "Preview your search",
				"/wf" + ChatFormatChars.GRAY + " cancel" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "Cancels your preview",
				"/wf" + ChatFormatChars.GRAY + " rollback" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "Rollback your search",
				"/wf" + ChatFormatChars.GRAY + " undo " + ChatFormatChars.RED + "NUM" + ChatFormatChars.DARK_GRAY + " -- "
						+ ChatFormatChars.GRAY + "Undoes the # rollback",
				"/wf" + ChatFormatChars.GRAY + " replay" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "Replay your search",
				"/wf" + ChatFormatChars.GRAY + " chest " + ChatFormatChars.DARK_GRAY + '[' + ChatFormatChars.RED + "ARG"
						+ ChatFormatChars.DARK_GRAY + "] -- " + ChatFormatChars.GRAY + "Finish chest rollbacks",
				"/wf" + ChatFormatChars.GRAY + " share " + ChatFormatChars.RED + "USER" + ChatFormatChars.DARK_GRAY + " -- "
						+ ChatFormatChars.GRAY + "Share your search",
				"/wf" + ChatFormatChars.GRAY + " tool " + ChatFormatChars.DARK_GRAY + '[' + ChatFormatChars.RED + "ITEM"
						+ ChatFormatChars.DARK_GRAY + "] -- " + ChatFormatChars.GRAY + "Configures your tool",
				"/wf" + ChatFormatChars.GRAY + " stats" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "Displays some statistics",
				"/wf" + ChatFormatChars.GRAY + " save" + ChatFormatChars.DARK_GRAY + " -- " + ChatFormatChars.GRAY
						+ "Forces the db to save",
				"/wf" + ChatFormatChars.GRAY + " update " + ChatFormatChars.DARK_GRAY + '[' + ChatFormatChars.RED + "ARG"
						+ ChatFormatChars.DARK_GRAY + "] -- " + ChatFormatChars.GRAY + "Check for updates" });
	}
	
	/**
	 * Runs a new search and replaces the commander's session with the results.
	 */
	public void search() {
		// /wf search ...
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// Length 1 means only the word "search" was typed, so there is nothing to parse.
		if(args.length == 1) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No arguments supplied");
			return;
		}
		// Passes everything after the subcommand to the parser. For example, "/wf search a b"
		// sends ["a", "b"].
		final SearchResult searchresult = SearchParser.performSearch(commander, Arrays.copyOfRange(args, 1, args.length));
		// A null errors array marks success. On failure the existing session is left untouched and
		// each error line is shown in red.
		if(searchresult.errors == null) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.GREEN + "Search succeeded. " + searchresult.results.length + " events found.");
			// The new results and their parameters replace the session before sorting. Sorting by
			// id right away gives later page views a fixed order.
			WatchFox.instance.uimanager.putSearchSession(commander, searchresult.results, searchresult.params);
			WatchFox.instance.uimanager.sortByID(commander);
		} else {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Search failed. Error(s):");
			Util.sendColoredMessages(commander, ChatFormatChars.RED, searchresult.errors);
		}
	}
	
	/**
	 * Like search(), but args[1] is a number N that is handed to SearchParser.performSearchN
	 * together with the parameters.
	 */
	public void searchn() {
		// /wf searchn #...
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// Needs at least the subcommand, N and one parameter. For example, "/wf searchn 50 x" has
		// length 3 and passes; "/wf searchn 50" is refused.
		if(args.length < 3) {
			WatchFox.instance.interfacer.sendMessage(
					commander,
					ChatFormatChars.RED + "Insufficient number of " + "arguments supplied. Require N and parameters");
			return;
		}
		final int N;
		try {
			// Any non-integer N, such as "ten", is reported without searching. Negative values are
			// not checked here.
			N = Integer.parseInt(args[1]);
		} catch(final NumberFormatException e) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Number to search for wasn't a "
					+ "valid number");
			return;
		}
		// Parameters start at index 2 because index 1 holds N.
		final SearchResult searchresult = SearchParser.performSearchN(commander, Arrays.copyOfRange(args, 2, args.length), N);
		if(searchresult.errors == null) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.GREEN + "Search succeeded. " + searchresult.results.length + " events found.");
			// On success the session is replaced and then sorted by id, just as in search().
			WatchFox.instance.uimanager.putSearchSession(commander, searchresult.results, searchresult.params);
			WatchFox.instance.uimanager.sortByID(commander);
		} else {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Search failed. Error(s):");
			Util.sendColoredMessages(commander, ChatFormatChars.RED, searchresult.errors);
		}
	}
	
	/**
	 * Applies one or more sorts to the session, in the order the modes are typed. The status text
	 * returned by each uimanager sort call is sent to the commander.
	 */
	public void sort() {
		// /wf sort ...
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		if(args.length == 1) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No arguments supplied");
			return;
		}
		// Starts at index 1 to skip the subcommand. Each mode triggers its own sort call, so "/wf
		// sort world time" sorts by world and then by time.
		for(int i = 1; i < args.length; i++) {
			// Lowercases in place so that mode names are matched without regard to case.
			args[i] = args[i].toLowerCase();
			switch(args[i]) {
			case "id":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByID(commander));
				break;
			case "world":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByWorld(commander));
				break;
			case "coord":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByCoord(commander));
				break;
			case "eventtype":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByEventtype(commander));
				break;
			case "plugin":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByPlugin(commander));
				break;
			case "player":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByPlayer(commander));
				break;
			case "time":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByTimeAsc(commander));
				break;
			case "rtime":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByTimeDesc(commander));
				break;
			case "itemtype":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByItemtype(commander));
				break;
			case "itemmeta":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByItemmeta(commander));
				break;
			case "rollback":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByRollback(commander));
				break;
			case "misc":
			// "misc" and "string" are aliases for the same sort.
			case "string":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByMisc(commander));
				break;
			// The compound modes run two sorts in a row. "item" sorts by item meta and then by
			// item type, and every call's message is shown.
			case "item":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByItemmeta(commander));
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByItemtype(commander));
				break;
			// "loc" and "location" sort by coordinate and then by world.
			case "loc":
			case "location":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByCoord(commander));
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByWorld(commander));
				break;
			// "event" and "action" sort by event type and then by plugin.
			case "event":
			case "action":
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByEventtype(commander));
				WatchFox.instance.interfacer.sendMessage(commander, WatchFox.instance.uimanager.sortByPlugin(commander));
				break;
			// An unknown mode returns at once. Sorts from earlier modes in the same command have
			// already been applied, and "Done sorting" is not sent.
			default:
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Search mode \"" + args[i] + "\" is "
						+ "invalid");
				return;
			}
		}
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Done sorting");
		// Done with /wf sort
	}
	
	/**
	 * Shows one event by its number, fetched straight from the database. The stored session is
	 * neither used nor changed.
	 */
	public void lookup() {
		// /wf lookup ()
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		if(args.length == 1) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No arguments supplied");
			return;
		}
		try {
			// args[1] must be an integer. Text such as "abc" ends in the outer catch with
			// "Specified eventid is invalid".
			final int eventnum = Integer.parseInt(args[1]);
			// Event numbers below 1 are refused before any query. For example, 0 and -5 both stop
			// here.
			if(eventnum < 1) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Eventid must be at least 1");
				return;
			}
			// SearchParameters takes 24 positional arguments. Only the first is set here, to a
			// one-element array holding the event number; every other criterion is null.
			final SearchResult searchresult = WatchFox.instance.db.isolatedSearch(new SearchParameters(
					new int[] { eventnum }, null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null, null, null, null));
			if(searchresult.errors != null) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
						+ "Lookup failed due to database errors:");
				Util.sendColoredMessages(commander, ChatFormatChars.RED, searchresult.errors);
				return;
			}
			// A valid query that returns nothing is reported as an internal error, not as a
			// missing event.
			if(searchresult.results == null || searchresult.results.length == 0) {
				WatchFox.instance.interfacer
						.sendMessage(
								commander,
								ChatFormatChars.RED + "Lookup failed due to a bug within WatchFox. Please report seeing error 'top' to the author of "
										+ "WatchFox");
				return;
			}
			// Only the first result is shown, even if the query returned more than one.
			final NumberedSimpleEvent sevent = searchresult.results[0].getNumberedSimpleEvent();
			// Calendar.getInstance uses the JVM's default time zone and locale, so the printed
			// time is in the server's zone.
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(sevent.time);
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GOLD + "Details for event #" + eventnum);
			// Line one is [number][world][x,y,z][MM-dd-yy,HH:mm:ss]. Every %1$t... conversion
			// reads the same Calendar argument, and %ty gives a two-digit year.
			WatchFox.instance.interfacer.sendMessage(commander,
					String.format(ChatFormatChars.GRAY.toString() + '[' + ChatFormatChars.AQUA + sevent.number
							+ ChatFormatChars.GRAY + "][" + ChatFormatChars.GREEN + sevent.world
							+ ChatFormatChars.GRAY + "][" + ChatFormatChars.RED + sevent.x + ChatFormatChars.DARK_RED + ','
							+ ChatFormatChars.RED + sevent.y + ChatFormatChars.DARK_RED + ',' + ChatFormatChars.RED + sevent.z
							+ ChatFormatChars.GRAY + "][" + ChatFormatChars.LIGHT_PURPLE + "%1$tm" + ChatFormatChars.DARK_PURPLE
							+ '-' + ChatFormatChars.LIGHT_PURPLE + "%1$td" + ChatFormatChars.DARK_PURPLE + '-'
							+ ChatFormatChars.LIGHT_PURPLE + "%1$ty" + ChatFormatChars.DARK_PURPLE + ',' + ChatFormatChars.LIGHT_PURPLE
							+ "%1$tH" + ChatFormatChars.DARK_PURPLE + ':' + ChatFormatChars.LIGHT_PURPLE + "%1$tM"
							+ ChatFormatChars.DARK_PURPLE + ':' + ChatFormatChars.LIGHT_PURPLE + "%1$tS" + ChatFormatChars.GRAY
							+ ']', cal));
			// Set either from the event type's translator or from the fallback in the outer catch.
			// The compiler's definite-assignment check guarantees one of them runs.
			String secondline;
			try {
				final EventTranslator et = WatchFox.instance.apisupport
						.getTranslator(searchresult.results[0].getDescriptiveEventtype());
				// A missing translator throws a bare Exception. This sends control to the outer
				// catch, which builds the fallback line.
				if(et == null) throw new Exception();
				try {
					// Colour codes from the translated text are removed so the whole line shows in
					// gray.
					final String translated = Util.stripColor(et.translate(sevent));
					secondline = ChatFormatChars.GRAY + translated;
				} catch(final Throwable t) {
					WatchFox.instance.logger.log(Level.WARNING,
							"Plugin \"" + sevent.plugin + "\" leaked an error in a " + "translate call", t);
					// Rethrown after logging so the outer catch still builds a fallback line. An
					// exception thrown by the translator is therefore both logged and replaced.
					throw t;
				}
			} catch(final Throwable t) {
				// Fallback text: a dark red '*', then "player plugin:eventtype'ed with a" followed
				// by the item. getMaterial is called twice. When it returns null, the raw item
				// number is printed instead, for example "... with a 35:2".
				secondline = ChatFormatChars.DARK_RED.toString() + '*' + ChatFormatChars.GRAY + sevent.player + ' '
						+ sevent.plugin + ':' + sevent.eventtype + "'ed with a "
						+ (WatchFox.instance.interfacer.getMaterial(sevent.itemtype) == null ? Integer.toString(sevent.itemtype)
								: WatchFox.instance.interfacer.getMaterial(sevent.itemtype)) + ':' + sevent.itemmeta;
			}
			WatchFox.instance.interfacer.sendMessage(commander, secondline);
		} catch(final NumberFormatException e) {
			// Catches only the parse of args[1]. Lookup and translator failures are handled by the
			// inner catches.
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Specified eventid is invalid");
		}
		// Done with /wf lookup
	}
	
	/**
	 * Shows what a rollback of the session would do, by sending block changes to the commander
	 * alone through playerSendBlockChange. No database marks are written and no world blocks are
	 * queued.
	 */
	public void preview() {
		// /wf preview
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.preview")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// A null array means the commander has no session.
		WatchFoxEvent[] array = WatchFox.instance.uimanager.getEvents(commander);
		if(array == null) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No session to preview");
			return;
		}
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Starting preview process");
		// Sorts a copy so the session's own order, as set by /wf sort, is kept.
		array = Arrays.copyOf(array, array.length);
		// Sorts by descending event number, so the highest-numbered event is processed first.
		// Negating Integer.compare reverses the order; it would misbehave only for
		// Integer.MIN_VALUE, which compare never returns.
		Arrays.sort(array, new Comparator<WatchFoxEvent>() {
			@Override
			public int compare(@NotNull final WatchFoxEvent first, @NotNull final WatchFoxEvent second) {
				return -Integer.compare(first.event, second.event);
			}
		});
		// Every session event number, in descending order. It is passed to each blacklist query
		// below.
		final int[] foundevents = new int[array.length];
		for(int i = 0; i < array.length; i++) {
			foundevents[i] = array[i].event;
		}
		// Three counters: notrollback counts events whose type has no rollback agent, superseded
		// counts events hit by a blacklisted later event, and errored counts previewRollback calls
		// that threw.
		int notrollback = 0;
		int superseded = 0;
		// Events that will be previewed, kept in sorted order. It is drained from the front later.
		final LinkedList<WatchFoxEvent> accumulator = new LinkedList<>();
		// One agent per event type. doPreRun and doPostRun therefore run once per type, however
		// many events share it.
		final HashMap<DescriptiveEventtype, RollbackAgent> runOps = new HashMap<>();
		for(final WatchFoxEvent event : array) {
			final RollbackAgent agent = WatchFox.instance.apisupport.getRollbackAgent(event.getDescriptiveEventtype());
			if(agent == null) {
				notrollback++;
				continue;
			} else {
				final String[] blacklist;
				try {
					// getBlacklist is plugin code. If it throws, the whole preview is abandoned
					// before any hook or block change runs.
					blacklist = agent.getBlacklist();
				} catch(final Throwable t) {
					WatchFox.instance.logger.log(Level.WARNING, "Plugin \""
							+ WatchFox.instance.db.helper.getPluginName(event.plugin) + "\" leaked an error in a getBlacklist call",
							t);
					WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
							+ "Rollback preview failed due to a plugin error");
					return;
				}
				// A null blacklist skips the superseded check, and the event is previewed
				// directly.
				if(blacklist != null) {
					final ArrayList<DescriptiveEventtype> baddets = new ArrayList<>();
					for(final String badname : blacklist) {
						// Blacklist entries are event names. Names that apisupport does not know
						// are silently dropped.
						final DescriptiveEventtype temptype = WatchFox.instance.apisupport.getEvent(badname);
						if(temptype != null) baddets.add(temptype);
					}
					// Looks for blacklisted event types in the same world at the same x,y,z, with
					// a time range from this event's time up to Long.MAX_VALUE. The session event
					// numbers fill a further slot. For example, an event at (10,64,-3) that is
					// followed at that block by a blacklisted event type counts as superseded and
					// is not previewed.
					final SearchResult searchresult = WatchFox.instance.db.isolatedSearch(new SearchParameters(null,
							new byte[] { event.world }, null,
							new SearchParameters.ThreeDimCoord[] { new SearchParameters.ThreeDimCoord(event.x, event.y, event.z) },
							baddets.toArray(new DescriptiveEventtype[baddets.size()]), null, null, new long[] { event.time, Long.MAX_VALUE },
							null, null, null, null, foundevents, null, null, null, null, null, null, null, null, null, null,
							null));
					if(searchresult.errors != null) {
						WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
								+ "Rollback preview failed due to database errors:");
						Util.sendColoredMessages(commander, ChatFormatChars.RED, searchresult.errors);
						return;
					}
					// Any matching result marks the event as superseded and leaves it out of both
					// the accumulator and runOps.
					if(searchresult.results.length > 0) {
						superseded++;
						continue;
					}
				}
				accumulator.add(event);
				// Registers the agent by event type. A repeated type overwrites the entry with the
				// agent for the same type.
				runOps.put(event.getDescriptiveEventtype(), agent);
			}
		}
		int errored = 0;
		// One manager is shared by every agent. It collects stop requests in stoperrors and tasks
		// for runTasks.
		final RollbackManagerImp manager = new RollbackManagerImp(commander);
		// doPreRun runs for each event type on the synchronous side. currentevent is set first so
		// that a stopRollback call is recorded against that type. A throwing hook is logged and
		// treated as a stop request.
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					manager.currentevent = entry.getKey();
					try {
						entry.getValue().doPreRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPreRun call", t);
						manager.stopRollback("it experienced a fatal error and was cancelled by WatchFox");
					}
				}
			}
		}, "WatchFox experienced an error preparing for a rollback preivew");
		// If any type asked to stop, each reason is reported and the preview ends before any block
		// is sent.
		if(!manager.stoperrors.isEmpty()) {
			for(final Entry<DescriptiveEventtype, String> entry : manager.stoperrors.entrySet()) {
				WatchFox.instance.interfacer.sendMessage(
						commander,
						ChatFormatChars.RED + "Rollback was cancelled by the event handler for "
								+ WatchFox.instance.apisupport.getEventName(entry.getKey()) + " because " + entry.getValue());
			}
			return;
		}
		// i counts the events processed. After every 200 events the loop sleeps 200 ms, at i =
		// 200, 400 and so on, so 1000 events give four pauses. An interrupt only cuts the current
		// pause short.
		for(int i = 0; !accumulator.isEmpty(); i++) {
			if(i % 200 == 0 && i != 0) try {
				Thread.sleep(200);
			} catch(final InterruptedException e) {}
			// Reads the head and then removes it in the next call, so each event is taken exactly
			// once. The agent is looked up again for the removed event's type.
			final SimpleEvent sevent = accumulator.getFirst().getNumberedSimpleEvent();
			final RollbackAgent agent = WatchFox.instance.apisupport.getRollbackAgent(accumulator.removeFirst()
					.getDescriptiveEventtype());
			// The agent was non-null when this event was accumulated, so null here means the
			// registry changed. The remaining events are not previewed, and neither runTasks nor
			// doPostRun runs.
			if(agent == null) {
				WatchFox.instance
						.interfacer
						.sendMessage(
								commander,
								ChatFormatChars.RED
										+ "Rollback preview failed due to a bug within WatchFox. Please report seeing error 'bottom' to the "
										+ "author of WatchFox");
				return;
			}
			final SimpleBlock block;
			try {
				// The agent returns the block to show, or null to show nothing. A throw counts the
				// event in errored and moves on.
				block = agent.previewRollback(sevent, manager);
			} catch(final Throwable t) {
				WatchFox.instance.logger.log(Level.WARNING, "Plugin \"" + sevent.plugin
						+ "\" leaked an error in a previewRollback call", t);
				errored++;
				continue;
			}
			// The block is sent only to the commander's client, at the event's own world and
			// coordinates.
			if(block != null) WatchFox.instance.interfacer.playerSendBlockChange(commander, sevent.world, sevent.x, sevent.y,
					sevent.z, block);
		}
		// Tasks queued in the manager by agents during the loop run after all events, before
		// doPostRun.
		manager.runTasks();
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				// doPostRun runs once per event type. A throw is only logged, and the other types
				// still get their hook.
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					manager.currentevent = entry.getKey();
					try {
						entry.getValue().doPostRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPostRun call", t);
					}
				}
			}
		}, "WatchFox experienced an error finishing a rollback preivew");
		// previewed = total - notrollback - superseded - errored. For example, 100 events with 10
		// skipped, 5 superseded and 2 errored gives "83 events previewed". This count includes
		// events whose agent returned a null block.
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN.toString() + (array.length - notrollback
				- superseded - errored)
				+ " events previewed. "
				+ notrollback
				+ " events skipped. "
				+ superseded
				+ " events superseded.");
		if(errored != 0) WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW.toString() + errored
				+ " events failed due to a plugin error");
		// Done with /wf preview
	}
	
	/**
	 * Undoes a preview by asking interfacer to refresh the commander's blocks at every event in
	 * the session. No agent or database call is involved.
	 */
	public void cancel() {
		// /wf cancel
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.preview")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		final WatchFoxEvent[] array = WatchFox.instance.uimanager.getEvents(commander);
		// Needs the same session that preview used. If the session was replaced after previewing,
		// the newer session's positions are refreshed instead.
		if(array == null) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No session to cancel (refresh)");
			return;
		}
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Starting refresh process");
		WatchFox.instance.interfacer.refreshPlayerBlocks(commander, array);
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "All blocks in your session were refreshed");
		// Done with /wf cancel
	}
	
	/**
	 * Rolls the session back in the real world. It filters events exactly as preview() does, then
	 * assigns a rollback number, marks every accepted event in the database, and only then changes
	 * blocks.
	 */
	public void rollback() {
		// /wf rollback
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.rollback")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		WatchFoxEvent[] array = WatchFox.instance.uimanager.getEvents(commander);
		if(array == null) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No session to rollback");
			return;
		}
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Starting rollback process");
		// Sorts a copy, in descending event number, so the session order stays as the commander
		// left it.
		array = Arrays.copyOf(array, array.length);
		Arrays.sort(array, new Comparator<WatchFoxEvent>() {
			@Override
			public int compare(@NotNull final WatchFoxEvent first, @NotNull final WatchFoxEvent second) {
				return -Integer.compare(first.event, second.event);
			}
		});
		final int[] foundevents = new int[array.length];
		for(int i = 0; i < array.length; i++) {
			foundevents[i] = array[i].event;
		}
		int notrollback = 0;
		int superseded = 0;
		final LinkedList<WatchFoxEvent> accumulator = new LinkedList<>();
		final HashMap<DescriptiveEventtype, RollbackAgent> runOps = new HashMap<>();
		// Events are split three ways: no agent (notrollback), blacklisted event type found later
		// at the same block (superseded), or accepted into accumulator and runOps.
		for(final WatchFoxEvent event : array) {
			final RollbackAgent agent = WatchFox.instance.apisupport.getRollbackAgent(event.getDescriptiveEventtype());
			if(agent == null) {
				notrollback++;
				continue;
			} else {
				final String[] blacklist;
				try {
					// A throwing getBlacklist aborts the whole rollback before any database mark
					// or block change.
					blacklist = agent.getBlacklist();
				} catch(final Throwable t) {
					WatchFox.instance.logger.log(Level.WARNING, "Plugin \""
							+ WatchFox.instance.db.helper.getPluginName(event.plugin) + "\" leaked an error in a getBlacklist call",
							t);
					WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
							+ "Rollback failed due to a plugin error");
					return;
				}
				if(blacklist != null) {
					final ArrayList<DescriptiveEventtype> baddets = new ArrayList<>();
					for(final String badname : blacklist) {
						final DescriptiveEventtype temptype = WatchFox.instance.apisupport.getEvent(badname);
						if(temptype != null) baddets.add(temptype);
					}
					// Same query as in preview(): same world and coordinates, blacklisted types, a
					// time range from the event's time onward, and the session event numbers.
					final SearchResult searchresult = WatchFox.instance.db.isolatedSearch(new SearchParameters(null,
							new byte[] { event.world }, null,
							new SearchParameters.ThreeDimCoord[] { new SearchParameters.ThreeDimCoord(event.x, event.y, event.z) },
							baddets.toArray(new DescriptiveEventtype[baddets.size()]), null, null, new long[] { event.time, Long.MAX_VALUE },
							null, null, null, null, foundevents, null, null, null, null, null, null, null, null, null, null,
							null));
					if(searchresult.errors != null) {
						WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
								+ "Rollback failed due to database errors:");
						Util.sendColoredMessages(commander, ChatFormatChars.RED, searchresult.errors);
						return;
					}
					if(searchresult.results.length > 0) {
						superseded++;
						continue;
					}
				}
				accumulator.add(event);
				// Keyed by event type, so each agent's hooks run once per type.
				runOps.put(event.getDescriptiveEventtype(), agent);
			}
		}
		int errored = 0;
		final RollbackManagerImp manager = new RollbackManagerImp(commander);
		// Pre-run hooks run synchronously. A throwing hook becomes a stop request on the shared
		// manager.
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					manager.currentevent = entry.getKey();
					try {
						entry.getValue().doPreRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPreRun call", t);
						manager.stopRollback("it experienced a fatal error and was cancelled by WatchFox");
					}
				}
			}
		}, "WatchFox experienced an error preparing for a rollback");
		// Stop requests cancel the rollback before a rollback number is taken or any event is
		// marked.
		if(!manager.stoperrors.isEmpty()) {
			for(final Entry<DescriptiveEventtype, String> entry : manager.stoperrors.entrySet()) {
				WatchFox.instance.interfacer.sendMessage(
						commander,
						ChatFormatChars.RED + "Rollback was cancelled by the event handler for "
								+ WatchFox.instance.apisupport.getEventName(entry.getKey()) + " because " + entry.getValue());
			}
			return;
		}
		// Takes the next rollback number from the database helper. It is taken only after every
		// pre-run hook has agreed to continue.
		final int rollbacknumber = WatchFox.instance.db.helper.getAndIncrementRC();
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Beginning rollback ID " + ChatFormatChars.GOLD
				+ rollbacknumber);
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW
				+ "This number will not be recorded by WatchFox, please record it manually to preserve it");
		// Marks every accepted event with the rollback number, cast to short, before any block
		// changes. The first failed mark stops the command: earlier marks stay in place, no blocks
		// change, and no post-run hooks run.
		for(final WatchFoxEvent wfe : accumulator) {
			if(!WatchFox.instance.db.isolatedApplyRollback(wfe.event, (short) rollbacknumber)) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
						+ "Rollback failed due to database errors");
				return;
			}
		}
		// Drains the accumulator from the front in descending event order. Unlike preview, there
		// is no throttling sleep.
		for(; !accumulator.isEmpty();) {
			final SimpleEvent sevent = accumulator.getFirst().getNumberedSimpleEvent();
			final RollbackAgent agent = WatchFox.instance.apisupport.getRollbackAgent(accumulator.removeFirst()
					.getDescriptiveEventtype());
			if(agent == null) {
				WatchFox.instance
						.interfacer
						.sendMessage(
								commander,
								ChatFormatChars.RED
										+ "Rollback failed due to a bug within WatchFox. Please report seeing error 'bottom' to the author of "
										+ "WatchFox");
				return;
			}
			final SimpleBlock block;
			try {
				// A throwing agent counts the event in errored. Its database mark written above is
				// kept.
				block = agent.rollback(sevent, manager);
			} catch(final Throwable t) {
				WatchFox.instance.logger.log(Level.WARNING, "Plugin \"" + sevent.plugin
						+ "\" leaked an error in a rollback call", t);
				errored++;
				continue;
			}
			// A null block means no block change is queued for this event.
			if(block == null) continue;
			// Changes are queued per event and sent together by flushBlockChanges after the loop.
			WatchFox.instance.interfacer.queueBlockChange(sevent.world, sevent.x, sevent.y, sevent.z, block);
		}
		// Sends all queued changes once, then runs the manager's tasks, then the post-run hooks,
		// in that order.
		WatchFox.instance.interfacer.flushBlockChanges();
		manager.runTasks();
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				// doPostRun runs once per event type. Exceptions are logged and the remaining
				// hooks still run.
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					try {
						entry.getValue().doPostRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPostRun call", t);
					}
				}
			}
		}, "WatchFox experienced an error finishing a rollback");
		// rolled back = total - notrollback - superseded - errored. For example, 40 events with 4
		// skipped and 1 superseded gives "35 events rolled back".
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN.toString() + (array.length - notrollback
				- superseded - errored)
				+ " events rolled back. "
				+ notrollback
				+ " events skipped. "
				+ superseded
				+ " events superseded.");
		if(errored != 0) WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW.toString() + errored
				+ " events failed due to a plugin error");
		// Done with /wf rollback
	}
	
	/**
	 * Reverses a numbered rollback. It finds the events carrying that number, marks them with the
	 * negated number, and replays each through its agent.
	 */
	public void undo() {
		// /wf undo
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.rollback")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		if(args.length == 1) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No arguments supplied");
			return;
		}
		final short rollback;
		try {
			// Short.parseShort limits the code to -32768..32767. For example, "40000" is refused
			// as invalid.
			rollback = Short.parseShort(args[1]);
		} catch(final NumberFormatException e) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
					+ "Specified rollback code is invalid");
			return;
		}
		// Codes below 1 are refused. This includes 0, the code that stats() searches for when it
		// counts events.
		if(rollback < 1) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Rollback code must be at least 1");
			return;
		}
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Starting undo process");
		// Searches the database by rollback code alone, in the eleventh parameter, not the
		// session.
		final SearchResult searchresult = WatchFox.instance.db.isolatedSearch(new SearchParameters(null, null, null, null, null,
				null, null, null, null, null, new short[] { rollback }, null, null, null, null, null, null, null, null, null, null,
				null, null, null));
		if(searchresult.errors != null) {
			WatchFox.instance
					.interfacer
					.sendMessage(commander, ChatFormatChars.RED + "Undo failed due to database errors:");
			Util.sendColoredMessages(commander, ChatFormatChars.RED, searchresult.errors);
			return;
		}
		int skipped = 0;
		int failcount = 0;
		// Collects agents by event type. Events without an agent add nothing here and are counted
		// in the replay loop.
		final HashMap<DescriptiveEventtype, RollbackAgent> runOps = new HashMap<>();
		for(final WatchFoxEvent wfe : searchresult.results) {
			final RollbackAgent agent = WatchFox.instance.apisupport.getRollbackAgent(wfe.getDescriptiveEventtype());
			if(agent == null) {
				continue;
			}
			runOps.put(wfe.getDescriptiveEventtype(), agent);
		}
		final RollbackManagerImp manager = new RollbackManagerImp(commander);
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					manager.currentevent = entry.getKey();
					try {
						entry.getValue().doPreRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPreRun call", t);
						manager.stopRollback("it experienced a fatal error and was cancelled by WatchFox");
					}
				}
			}
		}, "WatchFox experienced an error preparing for a rollback undo");
		// A stop request from any pre-run hook ends the undo before any event is re-marked.
		if(!manager.stoperrors.isEmpty()) {
			for(final Entry<DescriptiveEventtype, String> entry : manager.stoperrors.entrySet()) {
				WatchFox.instance.interfacer.sendMessage(
						commander,
						ChatFormatChars.RED + "Rollback was cancelled by the event handler for "
								+ WatchFox.instance.apisupport.getEventName(entry.getKey()) + " because " + entry.getValue());
			}
			return;
		}
		// Marks every found event with the negated code, including events whose type has no agent.
		// For example, code 7 becomes -7. The first failure stops before any block changes.
		for(final WatchFoxEvent wfe : searchresult.results) {
			if(!WatchFox.instance.db.isolatedApplyRollback(wfe.event, (short) -rollback)) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
						+ "Undo failed due to database errors");
				return;
			}
		}
		// Replays events in the order the search returned them; no sort is applied here.
		for(int i = 0; i < searchresult.results.length; i++) {
			final RollbackAgent agent = WatchFox.instance.apisupport
					.getRollbackAgent(searchresult.results[i].getDescriptiveEventtype());
			if(agent == null) {
				// skipped is for events that no agent handles, and failcount is for agents that
				// threw. The four messages below cover each combination of zero and non-zero.
				skipped++;
				continue;
			} else {
				final SimpleEvent sevent = searchresult.results[i].getNumberedSimpleEvent();
				final SimpleBlock block;
				try {
					// Undo uses the agent's replay method, not rollback, to restore each event's
					// effect.
					block = agent.replay(sevent, manager);
				} catch(final Throwable t) {
					WatchFox.instance.logger.log(Level.WARNING, "Plugin \"" + sevent.plugin
							+ "\" leaked an error in a replay call", t);
					failcount++;
					continue;
				}
				if(block == null) continue;
				WatchFox.instance.interfacer.queueBlockChange(sevent.world, sevent.x, sevent.y, sevent.z, block);
			}
		}
		// Flushes the queued changes, runs the manager's tasks, and then calls doPostRun once per
		// type.
		WatchFox.instance.interfacer.flushBlockChanges();
		manager.runTasks();
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					manager.currentevent = entry.getKey();
					try {
						entry.getValue().doPostRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPostRun call", t);
					}
				}
			}
		}, "WatchFox experienced an error finishing a rollback undo");
		// For example, 50 events with 3 skipped and no failures prints "47 events undone. 3 events
		// skipped." plus the note about the missing plugin.
		if(skipped == 0 && failcount == 0) WatchFox.instance.interfacer.sendMessage(commander,
				ChatFormatChars.GREEN.toString() + searchresult.results.length + " events undone");
		else if(skipped != 0 && failcount == 0) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW.toString()
					+ (searchresult.results.length - skipped) + " events undone. " + skipped + " events skipped.");
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW
					+ "(The plugin that created the skipped events was not available to undo them)");
		} else if(skipped == 0 && failcount != 0) WatchFox.instance.interfacer.sendMessage(commander,
				ChatFormatChars.YELLOW.toString() + (searchresult.results.length - failcount) + " events undone. " + failcount
						+ " events failed due to a plugin error.");
		else {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW.toString()
					+ (searchresult.results.length - skipped - failcount) + " events undone. " + skipped
					+ " events skipped. " + failcount + " events failed due to a plugin error.");
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW
					+ "(The plugin that created the skipped events was not available to undo them)");
		}
		// Done with /wf undo
	}
	
	/**
	 * Re-applies the session's events through each agent's replay. It neither reads nor writes
	 * rollback marks in the database.
	 */
	public void replay() {
		// /wf replay
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.rollback")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		WatchFoxEvent[] array = WatchFox.instance.uimanager.getEvents(commander);
		if(array == null) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No session to replay");
			return;
		}
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Starting replay process");
		array = Arrays.copyOf(array, array.length);
		// Sorts a copy in ascending event number, the reverse of rollback. Lower-numbered events
		// are replayed first.
		Arrays.sort(array, new Comparator<WatchFoxEvent>() {
			@Override
			public int compare(@NotNull final WatchFoxEvent first, @NotNull final WatchFoxEvent second) {
				return Integer.compare(first.event, second.event);
			}
		});
		int skipped = 0;
		int failcount = 0;
		final HashMap<DescriptiveEventtype, RollbackAgent> runOps = new HashMap<>();
		// Collects one agent per event type for the pre-run and post-run hooks. Types without an
		// agent are counted later in the replay loop.
		for(final WatchFoxEvent wfe : array) {
			final RollbackAgent agent = WatchFox.instance.apisupport.getRollbackAgent(wfe.getDescriptiveEventtype());
			if(agent == null) {
				continue;
			}
			runOps.put(wfe.getDescriptiveEventtype(), agent);
		}
		final RollbackManagerImp manager = new RollbackManagerImp(commander);
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					manager.currentevent = entry.getKey();
					try {
						entry.getValue().doPreRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPreRun call", t);
						manager.stopRollback("it experienced a fatal error and was cancelled by WatchFox");
					}
				}
			}
		}, "WatchFox experienced an error preparing for a replay");
		// Any stop request aborts the replay before a single event is applied.
		if(!manager.stoperrors.isEmpty()) {
			for(final Entry<DescriptiveEventtype, String> entry : manager.stoperrors.entrySet()) {
				WatchFox.instance.interfacer.sendMessage(
						commander,
						ChatFormatChars.RED + "Rollback was cancelled by the event handler for "
								+ WatchFox.instance.apisupport.getEventName(entry.getKey()) + " because " + entry.getValue());
			}
			return;
		}
		// Each event either has no agent (skipped), has an agent that throws (failcount), or has
		// its returned block queued. A null block queues nothing.
		for(final WatchFoxEvent event : array) {
			final RollbackAgent agent = WatchFox.instance.apisupport.getRollbackAgent(event.getDescriptiveEventtype());
			if(agent == null) {
				skipped++;
				continue;
			} else {
				final SimpleEvent sevent = event.getNumberedSimpleEvent();
				final SimpleBlock block;
				try {
					block = agent.replay(sevent, manager);
				} catch(final Throwable t) {
					WatchFox.instance.logger.log(Level.WARNING, "Plugin \"" + sevent.plugin
							+ "\" leaked an error in a replay call", t);
					failcount++;
					continue;
				}
				if(block == null) continue;
				WatchFox.instance.interfacer.queueBlockChange(sevent.world, sevent.x, sevent.y, sevent.z, block);
			}
		}
		// Flushes once after the loop, then runs the manager's tasks, then the post-run hooks.
		WatchFox.instance.interfacer.flushBlockChanges();
		manager.runTasks();
		WatchFox.instance.interfacer.runSynchronously(new Runnable() {
			@Override
			public void run() {
				for(final Entry<DescriptiveEventtype, RollbackAgent> entry : runOps.entrySet()) {
					manager.currentevent = entry.getKey();
					try {
						entry.getValue().doPostRun(manager);
					} catch(final Throwable t) {
						WatchFox.instance.logger.log(Level.WARNING,
								"Plugin \"" + WatchFox.instance.db.helper.getPluginName(entry.getKey().plugin)
										+ "\" leaked an error in a doPostRun call", t);
					}
				}
			}
		}, "WatchFox experienced an error finishing a replay");
		// With no failures, replayed = total - skipped. For example, 30 events with 2 skipped
		// gives "28 events replayed. 2 events skipped."
		if(failcount == 0) WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN.toString()
				+ (array.length - skipped) + " events replayed. " + skipped + " events skipped.");
		else WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW.toString()
				+ (array.length - skipped - failcount) + " events replayed. " + skipped + " events skipped. " + failcount
				+ " events failed due to a plugin error.");
		// Done with /wf replay
	}
	
	/**
	 * Handles leftover container items held per commander by uimanager: it reports their status,
	 * pages through a list of them, clears them, or turns on chest-placing capture.
	 */
	public void chest() {
		// /wf chest
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// With no argument, only says whether leftover data exists.
		if(args.length == 1) {
			if(WatchFox.instance.uimanager.getChestCrapInventory(commander) == null) WatchFox.instance.interfacer.sendMessage(
					commander, ChatFormatChars.RED + "You do not have any chest rollback data");
			else WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW
					+ "You have chest rollback data needing your attention");
			return;
		}
		try {
			// A numeric argument is a page of the item list. Any other word goes to the catch,
			// which handles "clear" and "chest".
			final int page = Integer.parseInt(args[1]);
			final SimpleInventory chestcrap = WatchFox.instance.uimanager.getChestCrapInventory(commander);
			if(chestcrap == null) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
						+ "You do not have any chest rollback data");
				return;
			}
			// The page is range-checked only after the data is known to exist, so with no data
			// every page number gives the same "no data" reply.
			if(page < 1) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Page must be at least 1");
				return;
			}
			final String headernotadd = ChatFormatChars.RED + "The following items could not be added to containers";
			final String headernotrem = ChatFormatChars.RED + "The following items could not be removed from containers";
			final SimpleInventory notreminv = new SimpleInventory();
			final SimpleInventory notaddinv = new SimpleInventory();
			// The sign of each count picks the list. A positive count means items that could not
			// be removed, a negative count means items that could not be added, and zero is
			// dropped.
			for(final Entry<EnchantedDamagedItem, Integer> entry : chestcrap.stacks.entrySet()) {
				if(entry.getValue() > 0) notreminv.add(entry.getKey(), entry.getValue());
				else if(entry.getValue() < 0) notaddinv.add(entry.getKey(), entry.getValue());
			}
			final ArrayList<String> log = new ArrayList<>();
			if(!notreminv.isEmpty()) {
				log.add(headernotrem);
				int counter = 1;
				final StringBuilder enchants = new StringBuilder();
				for(final Entry<EnchantedDamagedItem, Integer> entry : notreminv.stacks.entrySet()) {
					// Empties the builder for the next item. StringBuilder.delete limits the end
					// index to the current length, so Integer.MAX_VALUE is accepted.
					enchants.delete(0, Integer.MAX_VALUE);
					// enchants is a flat list of id and level pairs, read two at a time. For
					// example, [16, 3, 34, 2] produces " name16:3 name34:2", with each id shown by
					// its enchantment name.
					for(int i = 0; i < entry.getKey().enchants.length; i += 2) {
						enchants.append(' ');
						enchants.append(WatchFox.instance.interfacer.getEnchantmentName(entry.getKey().enchants[i]));
						enchants.append(':');
						enchants.append(entry.getKey().enchants[i + 1]);
					}
					// %1$4d pads the counter to width four, so item 7 prints as "   7.". It is
					// followed by the count, the material name, and ":damage".
					log.add(ChatFormatChars.GOLD + String.format("%1$4d", counter++) + '.' + ChatFormatChars.GRAY + ' '
							+ entry.getValue() + ' ' + WatchFox.instance.interfacer.getMaterial(entry.getKey().id) + ':'
							+ entry.getKey().damage + enchants);
				}
			}
			if(!notaddinv.isEmpty()) {
				log.add(headernotadd);
				int counter = 1;
				final StringBuilder enchants = new StringBuilder();
				for(final Entry<EnchantedDamagedItem, Integer> entry : notaddinv.stacks.entrySet()) {
					enchants.delete(0, Integer.MAX_VALUE);
					for(int i = 0; i < entry.getKey().enchants.length; i += 2) {
						enchants.append(' ');
						enchants.append(WatchFox.instance.interfacer.getEnchantmentName(entry.getKey().enchants[i]));
						enchants.append(':');
						enchants.append(entry.getKey().enchants[i + 1]);
					}
					// The count is negated so that negative counts print as positive amounts.
					log.add(ChatFormatChars.GOLD + String.format("%1$4d", counter++) + '.' + ChatFormatChars.GRAY + ' '
							+ -entry.getValue() + ' ' + WatchFox.instance.interfacer.getMaterial(entry.getKey().id) + ':'
							+ entry.getKey().damage + enchants);
				}
			}
			// 18 log lines per page, with each section's header line counted. For example, 40
			// lines gives 2 + 1 = 3 pages, and 36 lines gives exactly 2.
			final int numpages = log.size() / 18 + (log.size() % 18 == 0 ? 0 : 1);
			// An empty log cannot occur here, because the stored data had at least one non-zero
			// entry.
			if(page > numpages) {
				WatchFox.instance.interfacer
						.sendMessage(commander, ChatFormatChars.RED + "Only " + numpages + " pages available to view");
				return;
			}
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GRAY + "====" + ChatFormatChars.GOLD
					+ "Residual Container Transaction Items" + ChatFormatChars.GRAY + "=====");
			final String spacer = "--------------------";
			// Centres the page label between two runs of dashes. For "(1/3)", of length 5, the
			// left run is 20 - 2 = 18 dashes and the right run is 20 - 3 = 17.
			final String numbers = '(' + Integer.toString(page) + '/' + Integer.toString(numpages) + ')';
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.DARK_GRAY
					+ spacer.substring(numbers.length() / 2) + ChatFormatChars.GRAY + numbers + ChatFormatChars.DARK_GRAY
					+ spacer.substring(numbers.length() / 2 + numbers.length() % 2));
			// Takes lines from (page-1)*18 up to the smaller of the log size and page*18. For
			// example, page 3 of 40 lines covers indices 36 to 39.
			WatchFox.instance.interfacer.sendMessages(commander, Arrays.copyOfRange(
					log.toArray(new String[log.size()]), (page - 1) * 18, Math.min(log.size(), page * 18)));
			// Done with part 1 of /wf chest
		} catch(final NumberFormatException e) {
			// These words are matched ignoring case, since args[1] was not lowercased by run().
			if(args[1].equalsIgnoreCase("clear")) {
				final SimpleInventory chestcrap = WatchFox.instance.uimanager.getChestCrapInventory(commander);
				if(chestcrap == null) {
					WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
							+ "You do not have any chest rollback data");
					return;
				}
				// Storing null drops the leftover data. A later /wf chest then reports that there
				// is none.
				WatchFox.instance.uimanager.putChestCrap(commander, null);
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN
						+ "Residual container transcation data was cleared");
			} else if(args[1].equalsIgnoreCase("chest")) {
				final SimpleInventory chestcrap = WatchFox.instance.uimanager.getChestCrapInventory(commander);
				if(chestcrap == null) {
					WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
							+ "You do not have any chest rollback data");
					return;
				}
				// Turns on the commander's capture mode in uimanager. The placing itself is
				// handled outside this class.
				WatchFox.instance.uimanager.setChestCrapCapture(commander, true);
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GOLD
						+ "You are now in chest-place interactive mode." + " Place chest(s) as necessary until you receive the "
						+ "notification that there are no more items.");
			} else WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
					+ "An invalid argument was supplied for use in /wf " + "chest");
			// Done with part 2 of /wf chest
		}
	}
	
	/**
	 * Offers the commander's search session to another player through uimanager.requestShare.
	 */
	public void share() {
		// /wf share
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.share")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		if(args.length == 1) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "No arguments supplied");
			return;
		}
		// Replaces args[1] with the result of onlinePlayerResolution before the checks below,
		// which use that resolved name.
		args[1] = WatchFox.instance.interfacer.onlinePlayerResolution(args[1]);
		// The target must be a player, and must also hold watchfox.search, before a share request
		// is made.
		if(WatchFox.instance.interfacer.isNotPlayer(args[1])) WatchFox.instance.interfacer.sendMessage(commander,
				ChatFormatChars.RED + "Specified user not found");
		else if(!WatchFox.instance.interfacer.hasPermission(args[1], "watchfox.search")) WatchFox.instance.interfacer.sendMessage(
				commander, ChatFormatChars.RED + "The specified user does not have permission to use WatchFox search");
		else WatchFox.instance.uimanager.requestShare(commander, args[1]);
		// Done with /wf share
	}
	
	public void accept() {
		// /wf accept
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// Accepting, and any messages about it, are handled by uimanager.acceptShare for this
		// commander.
		WatchFox.instance.uimanager.acceptShare(commander);
		// Done with /wf accept
	}
	
	public void reject() {
		// /wf reject
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// Rejecting, and any messages about it, are handled by uimanager.rejectShare.
		WatchFox.instance.uimanager.rejectShare(commander);
		// Done with /wf reject
	}
	
	/**
	 * Sets, shows or disables the commander's tool. The tool is stored in uimanager as an item
	 * type plus a one-byte meta value.
	 */
	@SuppressWarnings("deprecation")
	public void tool() {
		// /wf tool
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.search")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// With no argument, shows the current tool as material name and meta, or says that none is
		// set.
		if(args.length == 1) {
			final DescriptiveItemtype tool = WatchFox.instance.uimanager.getTool(commander);
			if(tool == null) WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW
					+ "You do not have a WatchFox tool set");
			else WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GOLD + "Your WatchFox tool is set to "
					+ WatchFox.instance.interfacer.getMaterial(tool.itemtype) + ':' + tool.itemmeta);
			return;
		}
		// Splits the argument at colons. The first part names the item and the optional second
		// part is the meta.
		final String[] itemdump = Util.COLON_PATTERN.split(args[1]);
		if(itemdump.length == 0) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Specified item \"" + args[1]
					+ "\" is not in a valid format");
			return;
		}
		int tempitem;
		try {
			// A numeric item id must be one that isNotMaterial accepts. Otherwise the command
			// stops with an error.
			tempitem = Integer.parseInt(itemdump[0]);
			if(WatchFox.instance.interfacer.isNotMaterial(tempitem)) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Specified item number \""
						+ itemdump[0] + "\" does not correspond with an " + "item");
				return;
			}
		} catch(final NumberFormatException e) {
			// The words "hand" and "paw" take the item held in the commander's hand. The
			// confirmation prints its raw item number, not a material name.
			if(itemdump[0].equalsIgnoreCase("hand") || itemdump[0].equalsIgnoreCase("paw")) {
				final DescriptiveItemtype handitem = WatchFox.instance.interfacer.getItemInHand(commander);
				if(handitem == null) {
					WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "There was no item in your "
							+ itemdump[0].toLowerCase());
					return;
				}
				WatchFox.instance.uimanager.putTool(commander, handitem);
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Your WatchFox tool was set to "
						+ handitem.itemtype + ':' + handitem.itemmeta);
				return;
			} else if(itemdump[0].equalsIgnoreCase("off") || itemdump[0].equalsIgnoreCase("disable")) {
				WatchFox.instance.uimanager.putTool(commander, null);
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN
						+ "Your WatchFox tool has been disabled");
				return;
			}
			// Any other word is looked up as a material name. When it is found, its numeric id
			// continues to the meta handling below.
			final Integer tempmatid = WatchFox.instance.interfacer.getMaterialID(itemdump[0]);
			if(tempmatid == null) {
				WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Specified item \"" + itemdump[0]
						+ "\" does not exist");
				return;
			}
			tempitem = tempmatid;
		}
		// A meta part must parse as a byte, -128..127. For example, "35:14" stores meta 14, while
		// "35:300" is refused and no tool is stored.
		if(itemdump.length > 1) try {
			WatchFox.instance.uimanager.putTool(commander, new DescriptiveItemtype(tempitem, Byte.parseByte(itemdump[1])));
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Your WatchFox tool was set to "
					+ WatchFox.instance.interfacer.getMaterial(tempitem) + ':' + itemdump[1]);
		} catch(final NumberFormatException e) {
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Specified meta code \"" + itemdump[1]
					+ "\" was invalid");
		}
		else {
			// Without a meta part, meta 0 is stored, and the note warns that only meta 0 items
			// will trigger the tool.
			WatchFox.instance.uimanager.putTool(commander, new DescriptiveItemtype(tempitem, (byte) 0));
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "Your WatchFox tool was set to "
					+ WatchFox.instance.interfacer.getMaterial(tempitem) + ":0");
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.GREEN
							+ "Note: You will still have to use the block/item with metadata 0 for the tool to function");
		}
		// Done with /wf tool
	}
	
	/**
	 * Shows event rates, database chunk states, throughput figures and thread pool numbers. It
	 * requires watchfox.admin.
	 */
	public void stats() {
		// /wf stats
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.admin")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// Counts events with rollback code 0 whose time lies between now minus 60 000 ms and
		// Long.MAX_VALUE, then divides by 60 seconds. For example, 120 events gives 2.00 per
		// second. A null result gives -1.
		SearchResult searchresult = WatchFox.instance.db.isolatedSearch(new SearchParameters(null, null, null, null, null, null, null,
				new long[] { System.currentTimeMillis() - 60000, Long.MAX_VALUE }, null, null, new short[] { 0 }, null, null, null,
				null, null, null, null, null, null, null, null, null, null));
		final double one;
		if(searchresult.results != null) one = searchresult.results.length / 60.0;
		else one = -1;
		// Same query over 300 000 ms, divided by 300 seconds.
		searchresult = WatchFox.instance.db.isolatedSearch(new SearchParameters(null, null, null, null, null, null, null, new long[] {
				System.currentTimeMillis() - 300000, Long.MAX_VALUE }, null, null, new short[] { 0 }, null, null, null, null,
				null, null, null, null, null, null, null, null, null));
		final double five;
		if(searchresult.results != null) five = searchresult.results.length / 300.0;
		else five = -1;
		// Same query over 900 000 ms, divided by 900 seconds.
		searchresult = WatchFox.instance.db.isolatedSearch(new SearchParameters(null, null, null, null, null, null, null,
				new long[] { System.currentTimeMillis() - 900000, Long.MAX_VALUE }, null, null, new short[] { 0 }, null, null,
				null, null, null, null, null, null, null, null, null, null, null));
		final double fifteen;
		if(searchresult.results != null) fifteen = searchresult.results.length / 900.0;
		else fifteen = -1;
		// Read once and used as the divisor for all three load figures below.
		final double throughput = WatchFox.instance.db.getThroughput();
		// The three values are printed in array order on the thread pool line.
		final int[] threaddata = WatchFox.instance.executor.getThreadData();
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GRAY + "============" + ChatFormatChars.GOLD
				+ "WatchFo" + ChatFormatChars.WHITE + 'x' + ChatFormatChars.GOLD + " Statistics" + ChatFormatChars.GRAY
				+ "============");
		Util.sendColoredMessages(
				commander,
				ChatFormatChars.GRAY,
				new String[] {
						"Logged events"
								+ ChatFormatChars.DARK_GRAY
								+ ": "
								+ ChatFormatChars.GOLD
								+ WatchFox.instance.db.ds.index.getEvent(),
						"Datastore chunks" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ WatchFox.instance.db.ds.getState(),
						"Coord. I. chunks" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ WatchFox.instance.db.cmi.getState(),
						"Player I. chunks" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ WatchFox.instance.db.pi.getState(),
						"Time I. chunks" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ WatchFox.instance.db.ti.getState(),
						"EPS" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD + String.format("%.2f", one)
								+ ChatFormatChars.DARK_GRAY + ", " + ChatFormatChars.GOLD + String.format("%.2f", five)
								+ ChatFormatChars.DARK_GRAY + ", " + ChatFormatChars.GOLD + String.format("%.2f", fifteen),
						"Load" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ String.format("%.2f", one / throughput) + ChatFormatChars.DARK_GRAY + ", "
								+ ChatFormatChars.GOLD + String.format("%.2f", five / throughput) + ChatFormatChars.DARK_GRAY
								+ ", " + ChatFormatChars.GOLD + String.format("%.2f", fifteen / throughput),
						"Current sys throughput" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ String.format("%.2f", WatchFox.instance.db.getEPS()),
						"Effective sys throughput" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ String.format("%.2f", WatchFox.instance.db.getThroughput()),
						"Thread pool status" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD + threaddata[0]
								+ ChatFormatChars.DARK_GRAY + ", " + ChatFormatChars.GOLD + threaddata[1]
								+ ChatFormatChars.DARK_GRAY + ", " + ChatFormatChars.GOLD + threaddata[2],
						"Queries per second" + ChatFormatChars.DARK_GRAY + ": " + ChatFormatChars.GOLD
								+ String.format("%.2f", WatchFox.instance.db.scount / 5.0) });
		// Done with /wf stats
	}
	
	/**
	 * Triggers WatchFox.instance.save(). The reply states only that the call returned, not whether
	 * saving worked.
	 */
	public void save() {
		// /wf save
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.admin")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		WatchFox.instance.save();
		WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW
				+ "Save operation completed. Note that this doesn't " + "mean it was necessarily successful");
	}
	
	/**
	 * Checks for or downloads a new version through the updater, then turns the result code into
	 * chat messages and log lines.
	 */
	public void update() {
		// /wf update
		if(!WatchFox.instance.interfacer.hasPermission(commander, "watchfox.admin")) {
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "You do not have permission to run this command");
			return;
		}
		// "beta" as the first or second argument allows non-release versions. For example, "/wf
		// update check beta" sets both flags.
		boolean releaseonly = true;
		if(args.length > 1 && (args[1].equalsIgnoreCase("beta") || args.length > 2 && args[2].equalsIgnoreCase("beta"))) releaseonly = false;
		boolean onlycheck = false;
		// "check" in either position asks the updater only to check, not to download.
		if(args.length > 1 && (args[1].equalsIgnoreCase("check") || args.length > 2 && args[2].equalsIgnoreCase("check")))
			onlycheck = true;
		boolean outputtoconsole = false;
		// Console output is turned on when the update-notifications setting is exactly true, on or
		// console.
		if(WatchFox.instance.conf.data.getProperty("update-notifications").equals("true")
				|| WatchFox.instance.conf.data.getProperty("update-notifications").equals("on")
				|| WatchFox.instance.conf.data.getProperty("update-notifications").equals("console")) outputtoconsole = true;
		// The version kept in updatenag is passed in, and it is replaced when a newer version is
		// reported.
		final UpdateResult result = WatchFox.instance.updater.update(releaseonly, onlycheck, outputtoconsole,
				WatchFox.instance.updatenag);
		// Each failure code is sent to the commander in red and also logged at WARNING. The two
		// success codes only send green chat text.
		switch(result.code) {
		case FAIL_BAD_CONFIG:
			WatchFox.instance.interfacer
					.sendMessage(commander,
							ChatFormatChars.RED + "The updater is configured incorrectly. Submit a bug report and yell "
									+ "at plugin_dev.");
			WatchFox.instance.logger.log(Level.WARNING, "The updater is configured incorrectly. Submit a bug report "
					+ "and yell at plugin_dev.");
			break;
		case FAIL_BAD_FORMAT:
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED
					+ "WatchFox encountered an error determining which version to update to. Submit a bug report if you see this"
					+ " message multiple times.");
			WatchFox.instance.logger.log(Level.WARNING, "WatchFox encountered an error determining which version to update to. Submit "
					+ "a bug report if you see this message multiple times.");
			break;
		case FAIL_DOWNLOAD:
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "Downloading the update file failed. If you "
					+ "see this message multiple times, try checking the permissions of the plugin folder.");
			WatchFox.instance.logger.log(Level.WARNING,
					"Downloading the update file failed. If you see this message multiple "
							+ "times, try checking the permissions of the plugin folder.");
			break;
		case FAIL_IO_ERROR:
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "The updater encountered an IO error. Try " + "not to be so unlucky next time.");
			WatchFox.instance.logger.log(Level.WARNING, "The updater encountered an IO error. Try not to be so unlucky next time.");
			break;
		case FAIL_NAMING_CONFLICT:
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "The updater cancelled the process because the current jar and " + "new jar's names don't match. If you renamed your jar (or you downloaded it from plugins.example), rename it back to watchfox.jar.");
			WatchFox.instance.logger.log(Level.WARNING, "The updater cancelled the process because the current jar and " + "new jar's names don't match. If you renamed your jar (or you downloaded it from plugins.example), rename it back to watchfox.jar.");
			break;
		case FAIL_SERVICE:
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.RED + "WatchFox encountered an error scraping BukkitDev. If BukkitDev is working "
							+ "in a web browser and you get this message multiple times, submit a bug report");
			WatchFox.instance.logger.log(Level.WARNING, "WatchFox encountered an error scraping BukkitDev. If BukkitDev is working "
					+ "in a web browser and you get this message multiple times, submit a bug report");
			break;
		case NO_UPDATE:
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "WatchFox successfully checked for an update. There " + "wasn't one :(");
			break;
		case SUCCESS:
			WatchFox.instance.interfacer.sendMessage(commander,
					ChatFormatChars.GREEN + "WatchFox successfully downloaded an update. Reload or restart the server to "
							+ "complete the update process.");
			break;
		// This is the only case that logs at INFO. It stores the reported version string in
		// updatenag for later calls.
		case UPDATE_AVAILABLE:
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "An update to WatchFox is available!!!! What glorious bugs " + "have been fixed recently?!?!");
			WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.GREEN + "If you have auto-downloading enabled, reload to complete the update process. Otherwise, there's a file with your name on it at BukkitDev.");
			WatchFox.instance.logger.log(Level.INFO, "An update to WatchFox is available!!!! What glorious bugs have been fixed recently?!?!");
			WatchFox.instance.logger.log(Level.INFO, "If you have auto-downloading enabled, reload to complete the update process. Otherwise, there's a file with your name on it at BukkitDev.");
			WatchFox.instance.updatenag = result.versionString;
			break;
		}
		// Done with /wf update
	}
}
