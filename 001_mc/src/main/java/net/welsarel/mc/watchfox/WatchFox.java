/*
 * Runs the plugin's lifecycle and public API around one shared static instance. onLoad builds the
 * executor, config, database, API support and tool UI state in that order, because the database
 * directory comes from the loaded config. onEnable then registers command listeners, bucketed
 * usage graphs, the event recorders chosen in config, and the auto-update and auto-save threads.
 * Both threads are started with activethreads as their tracking set, and onDisable and KILL wait
 * on that set before the final save or the release of references. calculateMetrics writes the
 * volatile metric fields through the executor while the plotters read them, and every API entry
 * point refuses work once isKILLED is set.
 */
package net.welsarel.mc.watchfox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.welsarel.mc.metrics.Metrics;
import net.welsarel.mc.updater.Updater;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;
import net.welsarel.mc.watchfox.api.WatchFoxInterface;
import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.database.Creamy;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxDatabase;
import net.welsarel.mc.watchfox.interfacer.Interfacer;
import net.welsarel.mc.watchfox.interfacer.WorldEditInterfacer;
import net.welsarel.mc.watchfox.userinterface.SearchParser;
import net.welsarel.mc.watchfox.userinterface.SearchResult;
import net.welsarel.mc.watchfox.userinterface.UIManager;
import net.welsarel.mc.watchfox.util.ChatFormatChars;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Class implementing WatchFox's core functions. Singleton.
  */

public class WatchFox implements WatchFoxInterface {
	/** The instance of WatchFox
	  */
	public static WatchFox instance;

	/** The WatchFoxCore currently managing WatchFox
	  */
	@NotNull public WatchFoxCore           core;
	/** The java.util.logging.Logger that is used to write WatchFox messages to the console
	  */
	@NotNull public Logger                 logger;
	/** The WatchFox internal logger that handles event recording and logging
	  */
	@NotNull public net.welsarel.mc.watchfox.logger.Logger	wflogger;
	/** The main Interfacer that translates all Bukkit calls
	  */
	@NotNull public Interfacer             interfacer;
	/** The alternate WorldEdit Interfacer, if one exists
	  */
	@NotNull public WorldEditInterfacer    weinterfacer;
	/** The Metrics object that sends usage stats for WatchFox
	  */
	@Nullable public Metrics                metrics;
	/** The Updater that does all update processing
	  */
	@NotNull public Updater                updater;
	/** The Executor through which all threads are run, for diagnostic purposes
	  */
	@NotNull public Executor               executor;
	/** The ConfManager that manages all config/tool files
	  */
	@NotNull public ConfManager            conf;
	/** The database that WatchFox uses to store data
	  */
	@NotNull public WatchFoxDatabase       db;
	/** Global UI state manager
	  */
	@NotNull public UIManager              uimanager;
	/**
	 * Created last in onLoad, after the database and UI, and cleared with the other references
	 * when the KILL thread finishes.
	 */
	@NotNull public Creamy creamy;
	/** API support
	  */
	@NotNull public APISupport             apisupport;

	/** Set of currently active threads
	  */
	public final     Set<Future>                  activethreads = Collections.synchronizedSet(new HashSet<Future>());
	/** Contains any end tasks requested by third-party plugins
	  */
	public final     List<Runnable>               deathcalls = Collections.synchronizedList(new ArrayList<Runnable>());
	/** Registered listeners
	  */
	public final     CopyOnWriteArrayList<WatchFoxListener> listeners = new CopyOnWriteArrayList<>();
	/** Whether WatchFox has been KILLed
	  */
	public volatile  boolean                      isKILLED = false;

	/** The rate at which block updates are to be inset
	  */
	public int                                    blockUpdateRate;

	/** The number of CPUs available (>= 1)
	  */
	public volatile  int                          ncpu;
	/** The ratio of the number of CPUs available to the current number of chunk store instances. Higher is better.
	  */
	public volatile  double                       corechunkratio;
	/** A metric of how much memory should be dedicated to search chunk store management. Higher is more aggressive.
	  */
	public volatile  int                          generosity;
	/** "Events per second" over the last 15 minutes
	  */
	public volatile  double                       EPS;
	/** The throughput of the WatchFox database
	  */
	public volatile  double                       throughput;
	/** The ratio of "events per second" to "throughput". One means that this server is maxing out WatchFox database throughput (bad).
	  */
	public volatile  double                       dbload;
	/** Whether the database directory set is the same as default
	  */
	public volatile  boolean                      usingdefaultdir;
	/** The latest version, if that latest version is the result of an update notification (or null if not an update)
	  */
	@Nullable public volatile  String updatenag = null;

	/** Creates, but does not start, the WatchFox plugin.
	  */
	public void onLoad() {
		// set up utility dispatcher
		executor = new Executor();
		// set up config manager
		try {
			// ConfManager reads from the directory core provides. An IOException here is fatal,
			// and the return skips the database, API and UI setup, so those fields stay unset.
			conf = new ConfManager(core.getConfDir());
		} catch (IOException e) {
			Util.IOErrorFatal(e);
			return;
		}
		// set up database
		try {
			// The database directory is the database-dir config property, so the config must
			// already be loaded. A CorruptFileException goes to Util.corruptError rather than the
			// IO path, and either failure stops onLoad before API support and the UI are created.
			db = new WatchFoxDatabase(conf.data.getProperty("database-dir"));
		} catch (IOException e) {
			Util.IOErrorFatal(e);
			return;
		} catch (CorruptFileException e) {
			Util.corruptError();
			return;
		}
		// set up API support
		apisupport = new APISupport();
		// set up UI
		File fui = new File(core.getConfDir(), "tools.wfui");
		// Tool settings live in tools.wfui in the config directory, the same file saveUI writes. A
		// missing file gives a fresh UIManager. A file that exists but can't be read becomes an
		// IOException, so it takes the fatal IO path instead of being silently replaced.
		try {
			if (fui.exists()) {
				if (!fui.canRead())
					throw new IOException(fui.getName() + " exists but cannot be read");
				instance.uimanager = new UIManager(fui);
			} else
				uimanager = new UIManager();
		} catch (IOException e) {
			// Unlike the earlier failures there is no return here, so creamy is still created
			// after a fatal IO error on the tool file.
			Util.IOErrorFatal(e);
		} catch (CorruptFileException e) {
			// Corrupt tool data is not fatal: it is logged as a warning and replaced by an empty
			// UIManager, and loading continues.
			logger.log(Level.WARNING, "User tool data was corrupted, the data will be reset");
			uimanager = new UIManager();
		}
		creamy = new Creamy();
	}

	/** Registers event listeners and initializes some immediately dependent classes.
	  */
	public void onEnable() {
		// register events
		core.registerBaseCommandListener();
		// Command and tool listeners are registered on every enable, before the optional metrics
		// and event logging setup.
		core.registerSaveCommandListener();
		core.registerToolListener();
		// initialize metrics
		if (metrics != null) {
			// Metrics is nullable, and without it no graph is built and start is never called. In
			// each graph every plotter returns 1 only when the current value falls in its bucket
			// and 0 otherwise, so a value counts in at most one bucket. Example: with ncpu 6 only
			// the 6-7 plotter returns 1. Values are read when the plotters are polled, so they
			// reflect whatever calculateMetrics last wrote.
			Metrics.Graph cpugraph = metrics.createGraph("Available processors");
			cpugraph.addPlotter(new Metrics.Plotter("1") {
				@Override public int getValue() {return ncpu == 1 ? 1 : 0;}
			});
			cpugraph.addPlotter(new Metrics.Plotter("2-3") {
				@Override public int getValue() {return ncpu >= 2 && ncpu <= 3 ? 1 : 0;}
			});
			cpugraph.addPlotter(new Metrics.Plotter("4-5") {
				@Override public int getValue() {return ncpu >= 4 && ncpu <= 5 ? 1 : 0;}
			});
			cpugraph.addPlotter(new Metrics.Plotter("6-7") {
				@Override public int getValue() {return ncpu >= 6 && ncpu <= 7 ? 1 : 0;}
			});
			cpugraph.addPlotter(new Metrics.Plotter("8-11") {
				@Override public int getValue() {return ncpu >= 8 && ncpu <= 11 ? 1 : 0;}
			});
			cpugraph.addPlotter(new Metrics.Plotter("12-15") {
				@Override public int getValue() {return ncpu >= 12 && ncpu <= 15 ? 1 : 0;}
			});
			cpugraph.addPlotter(new Metrics.Plotter("16+") {
				@Override public int getValue() {return ncpu >= 16 ? 1 : 0;}
			});
			// Bounds include the lower value and exclude the upper one, so a ratio of exactly 1.0
			// lands in 1-1.2, not 0.5-1. A NaN ratio matches no bucket, because every comparison
			// with NaN is false.
			Metrics.Graph ccratiograph = metrics.createGraph("Core/chunk ratio");
			ccratiograph.addPlotter(new Metrics.Plotter("0-0.1") {
				@Override public int getValue() {return corechunkratio < 0.1 ? 1 : 0;}
			});
			ccratiograph.addPlotter(new Metrics.Plotter("0.1-0.2") {
				@Override public int getValue() {return corechunkratio >= 0.1 && corechunkratio < 0.2 ? 1 : 0;}
			});
			ccratiograph.addPlotter(new Metrics.Plotter("0.2-0.5") {
				@Override public int getValue() {return corechunkratio >= 0.2 && corechunkratio < 0.5 ? 1 : 0;}
			});
			ccratiograph.addPlotter(new Metrics.Plotter("0.5-1") {
				@Override public int getValue() {return corechunkratio >= 0.5 && corechunkratio < 1 ? 1 : 0;}
			});
			ccratiograph.addPlotter(new Metrics.Plotter("1-1.2") {
				@Override public int getValue() {return corechunkratio >= 1 && corechunkratio < 1.2 ? 1 : 0;}
			});
			ccratiograph.addPlotter(new Metrics.Plotter("1.2-1.5") {
				@Override public int getValue() {return corechunkratio >= 1.2 && corechunkratio < 1.5 ? 1 : 0;}
			});
			ccratiograph.addPlotter(new Metrics.Plotter("1.5+") {
				@Override public int getValue() {return corechunkratio >= 1.5 ? 1 : 0;}
			});
			// generosity is set in calculateMetrics to db.ds.getState() minus 3, so it can be
			// negative. A negative value matches none of these integer buckets.
			Metrics.Graph mempressuregraph = metrics.createGraph("Memory pressure metric");
			mempressuregraph.addPlotter(new Metrics.Plotter("0") {
				@Override public int getValue() {return generosity == 0 ? 1 : 0;}
			});
			mempressuregraph.addPlotter(new Metrics.Plotter("1-2") {
				@Override public int getValue() {return generosity >= 1 && generosity <= 2 ? 1 : 0;}
			});
			mempressuregraph.addPlotter(new Metrics.Plotter("3-5") {
				@Override public int getValue() {return generosity >= 3 && generosity <= 5 ? 1 : 0;}
			});
			mempressuregraph.addPlotter(new Metrics.Plotter("6-10") {
				@Override public int getValue() {return generosity >= 6 && generosity <= 10 ? 1 : 0;}
			});
			mempressuregraph.addPlotter(new Metrics.Plotter("11-20") {
				@Override public int getValue() {return generosity >= 11 && generosity <= 20 ? 1 : 0;}
			});
			mempressuregraph.addPlotter(new Metrics.Plotter("21-40") {
				@Override public int getValue() {return generosity >= 21 && generosity <= 40 ? 1 : 0;}
			});
			mempressuregraph.addPlotter(new Metrics.Plotter("41+") {
				@Override public int getValue() {return generosity >= 41 ? 1 : 0;}
			});
			// EPS is -1 when the recent-events search returned no result array, and that value
			// lands in the 0-5 bucket, the same as a quiet server.
			Metrics.Graph epsgraph = metrics.createGraph("15 Minute EPS");
			epsgraph.addPlotter(new Metrics.Plotter("0-5") {
				@Override public int getValue() {return EPS < 5 ? 1 : 0;}
			});
			epsgraph.addPlotter(new Metrics.Plotter("5-10") {
				@Override public int getValue() {return EPS >= 5 && EPS < 10 ? 1 : 0;}
			});
			epsgraph.addPlotter(new Metrics.Plotter("10-20") {
				@Override public int getValue() {return EPS >= 10 && EPS < 20 ? 1 : 0;}
			});
			epsgraph.addPlotter(new Metrics.Plotter("20-50") {
				@Override public int getValue() {return EPS >= 20 && EPS < 50 ? 1 : 0;}
			});
			epsgraph.addPlotter(new Metrics.Plotter("50-100") {
				@Override public int getValue() {return EPS >= 50 && EPS < 100 ? 1 : 0;}
			});
			epsgraph.addPlotter(new Metrics.Plotter("100-200") {
				@Override public int getValue() {return EPS >= 100 && EPS < 200 ? 1 : 0;}
			});
			epsgraph.addPlotter(new Metrics.Plotter("200+") {
				@Override public int getValue() {return EPS >= 200 ? 1 : 0;}
			});
			// throughput is copied straight from db.getThroughput() in calculateMetrics. The
			// buckets widen as values grow, so busy servers are grouped coarsely.
			Metrics.Graph tpgraph = metrics.createGraph("Effective server throughput");
			tpgraph.addPlotter(new Metrics.Plotter("0-50") {
				@Override public int getValue() {return throughput < 50 ? 1 : 0;}
			});
			tpgraph.addPlotter(new Metrics.Plotter("50-100") {
				@Override public int getValue() {return throughput >= 50 && throughput < 100 ? 1 : 0;}
			});
			tpgraph.addPlotter(new Metrics.Plotter("100-200") {
				@Override public int getValue() {return throughput >= 100 && throughput < 200 ? 1 : 0;}
			});
			tpgraph.addPlotter(new Metrics.Plotter("200-500") {
				@Override public int getValue() {return throughput >= 200 && throughput < 500 ? 1 : 0;}
			});
			tpgraph.addPlotter(new Metrics.Plotter("500-1000") {
				@Override public int getValue() {return throughput >= 500 && throughput < 1000 ? 1 : 0;}
			});
			tpgraph.addPlotter(new Metrics.Plotter("1000-5000") {
				@Override public int getValue() {return throughput >= 1000 && throughput < 5000 ? 1 : 0;}
			});
			tpgraph.addPlotter(new Metrics.Plotter("5000+") {
				@Override public int getValue() {return throughput >= 5000 ? 1 : 0;}
			});
			// dbload is a percentage, so 50+ means events arrive at half or more of database
			// throughput. A zero throughput with positive EPS gives Infinity, which lands in 50+,
			// while zero over zero gives NaN, which lands in none.
			Metrics.Graph loadgraph = metrics.createGraph("DB load percentage");
			loadgraph.addPlotter(new Metrics.Plotter("0-5") {
				@Override public int getValue() {return dbload < 5 ? 1 : 0;}
			});
			loadgraph.addPlotter(new Metrics.Plotter("5-10") {
				@Override public int getValue() {return dbload >= 5 && dbload < 10 ? 1 : 0;}
			});
			loadgraph.addPlotter(new Metrics.Plotter("10-15") {
				@Override public int getValue() {return dbload >= 10 && dbload < 15 ? 1 : 0;}
			});
			loadgraph.addPlotter(new Metrics.Plotter("15-20") {
				@Override public int getValue() {return dbload >= 15 && dbload < 20 ? 1 : 0;}
			});
			loadgraph.addPlotter(new Metrics.Plotter("20-30") {
				@Override public int getValue() {return dbload >= 20 && dbload < 30 ? 1 : 0;}
			});
			loadgraph.addPlotter(new Metrics.Plotter("30-50") {
				@Override public int getValue() {return dbload >= 30 && dbload < 50 ? 1 : 0;}
			});
			loadgraph.addPlotter(new Metrics.Plotter("50+") {
				@Override public int getValue() {return dbload >= 50 ? 1 : 0;}
			});
			// The two plotters are exact complements, so exactly one of them reports 1.
			Metrics.Graph defaultdirgraph = metrics.createGraph("Using default database directory");
			defaultdirgraph.addPlotter(new Metrics.Plotter("true") {
				@Override public int getValue() {return usingdefaultdir ? 1 : 0;}
			});
			defaultdirgraph.addPlotter(new Metrics.Plotter("false") {
				@Override public int getValue() {return usingdefaultdir ? 0 : 1;}
			});
			// Reporting starts only after every graph is attached.
			metrics.start();
		}
		// set up the logger; array indices are the event type ids
		if (conf.data.getProperty("basic-logging").equals("true")) {
			// When basic-logging is not exactly "true", none of this runs and setLoggingParameters
			// is never called. The array is indexed by event type id. The ids used are 0-13,
			// 20-28, 30 and 40-42, so the remaining slots stay false, and any slot also stays
			// false unless its property equals "true" exactly.
			boolean[] logging = new boolean[50];
			if (conf.data.getProperty("block-break-logging").equals("true")) {
				logging[0] = true;
				// Each enabled type sets its slot and registers its recorder together, which keeps
				// the flags passed below in step with the registered recorders.
				wflogger.registerBlockBreak();
			}
			if (conf.data.getProperty("block-place-logging").equals("true")) {
				logging[1] = true;
				wflogger.registerBlockPlace();
			}
			if (conf.data.getProperty("block-form-logging").equals("true")) {
				logging[2] = true;
				wflogger.registerBlockForm();
			}
			if (conf.data.getProperty("block-grow-logging").equals("true")) {
				logging[3] = true;
				wflogger.registerBlockGrow();
			}
			if (conf.data.getProperty("block-burn-logging").equals("true")) {
				logging[4] = true;
				wflogger.registerBlockBurn();
			}
			if (conf.data.getProperty("block-explode-logging").equals("true")) {
				logging[5] = true;
				wflogger.registerBlockExplode();
			}
			if (conf.data.getProperty("block-fade-logging").equals("true")) {
				logging[6] = true;
				wflogger.registerBlockFade();
			}
			if (conf.data.getProperty("bucket-fill-logging").equals("true")) {
				logging[7] = true;
				wflogger.registerBucketFill();
			}
			if (conf.data.getProperty("bucket-empty-logging").equals("true")) {
				logging[8] = true;
				wflogger.registerBucketEmpty();
			}
			if (conf.data.getProperty("liquid-flow-logging").equals("true")) {
				logging[9] = true;
				wflogger.registerLiquidFlow();
			}
			if (conf.data.getProperty("entity-break-logging").equals("true")) {
				logging[10] = true;
				wflogger.registerEntityBreak();
			}
			if (conf.data.getProperty("entity-place-logging").equals("true")) {
				logging[11] = true;
				wflogger.registerEntityPlace();
			}
			if (conf.data.getProperty("sign-change-logging").equals("true")) {
				logging[12] = true;
				wflogger.registerSignChange();
			}
			if (conf.data.getProperty("player-interact-logging").equals("true")) {
				logging[13] = true;
				wflogger.registerPlayerInteract();
			}
			if (conf.data.getProperty("player-join-logging").equals("true")) {
				// Player events start at id 20 rather than continuing on from 13.
				logging[20] = true;
				wflogger.registerPlayerJoin();
			}
			if (conf.data.getProperty("player-quit-logging").equals("true")) {
				logging[21] = true;
				wflogger.registerPlayerQuit();
			}
			if (conf.data.getProperty("player-chat-logging").equals("true")) {
				logging[22] = true;
				wflogger.registerPlayerChat();
			}
			if (conf.data.getProperty("player-command-logging").equals("true")) {
				logging[23] = true;
				wflogger.registerPlayerCommand();
			}
			if (conf.data.getProperty("player-teleport-logging").equals("true")) {
				logging[24] = true;
				wflogger.registerPlayerTeleport();
			}
			if (conf.data.getProperty("item-drop-logging").equals("true")) {
				logging[25] = true;
				wflogger.registerItemDrop();
			}
			if (conf.data.getProperty("item-pickup-logging").equals("true")) {
				logging[26] = true;
				wflogger.registerItemPickup();
			}
			if (conf.data.getProperty("player-kill-logging").equals("true")) {
				logging[27] = true;
				wflogger.registerPlayerKill();
			}
			if (conf.data.getProperty("player-slain-logging").equals("true")) {
				logging[28] = true;
				wflogger.registerPlayerSlain();
			}
			if (conf.data.getProperty("container-transaction-logging").equals("true")) {
				// Container transactions take id 30 on their own.
				logging[30] = true;
				wflogger.registerContainerTransaction();
			}
			if (conf.data.getProperty("piston-extend-logging").equals("true")) {
				// Piston and push events take ids 40 to 42.
				logging[40] = true;
				wflogger.registerPistonExtend();
			}
			if (conf.data.getProperty("piston-retract-logging").equals("true")) {
				logging[41] = true;
				wflogger.registerPistonRetract();
			}
			if (conf.data.getProperty("block-push-logging").equals("true")) {
				logging[42] = true;
				wflogger.registerBlockPush();
			}
			// The flags are handed over once, after every registration, so the logger receives the
			// final set in a single call.
			wflogger.setLoggingParameters(logging);
		}
		// get the block update rate
		blockUpdateRate = Integer.parseInt(conf.data.getProperty("block-update-rate"));
		// start the autoupdater
		String autoupdate = conf.data.getProperty("auto-update");
		// "true" or "on" starts a full updater and "check" starts one that only checks; any other
		// value starts none. Either task goes through the executor with activethreads, the set
		// that onDisable and KILL wait on.
		if (autoupdate.equals("true") || autoupdate.equals("on"))
			instance.executor.invokeAsynchronously(new AutoUpdater(false), instance.activethreads, "Error in autoupdater");
		else if (autoupdate.equals("check"))
			instance.executor.invokeAsynchronously(new AutoUpdater(true), instance.activethreads, "Error in autoupdater");
		// check for updates mid-runtime
		if (conf.data.getProperty("update-notifications").equals("true") || conf.data.getProperty("update-notifications").equals("on"))
			core.registerUpdateNagger();
		// start auto-saver
		int interval = Integer.parseInt(conf.data.getProperty("auto-save-interval"));
		// The interval is in seconds, and AutoSaver converts it to milliseconds. A negative value
		// is treated like zero.
		if (interval > 0) { // a zero interval means no auto saving
			instance.executor.invokeAsynchronously(new AutoSaver(interval), instance.activethreads, "Error in autosaver");
		}
	}

	/** Stops the WatchFox plugin
	  */
	public void onDisable() {
		// warn admins
		for (String player : Util.getPlayersWithPermission("watchfox.admin"))
			interfacer.sendMessage(player, ChatFormatChars.YELLOW + "WatchFox is being disabled. Database activity will occur in the main thread. Expect EXTREME LAG.");
		// wait for running threads to finish
		wflogger.flush();
		// Pending events are flushed before the wait and the save comes after it, so the final
		// write happens only once no tracked task is still running.
		Executor.waitOnSet(activethreads, true, "Error shutting down");
		// save
		save();
	}

	/** Save all open data. Don't use unless you really know what you're doing.
	  */
	public void save() {
		// The UI file is written before the database. saveUI only logs an IOException, so a failed
		// UI write does not stop the database write.
		saveUI();
		// Also called every interval by AutoSaver from a background thread, not only at shutdown.
		db.isolatedWriteOut();
	}

	/** Terminate ALL WatchFox processes from a separate thread. Don't use unless
	  * you really know what you're doing.
	  */
	public void KILL() {
		// Repeat calls return at once, so only the first call starts a killer thread. The flag is
		// set before that thread starts, so the API methods begin refusing calls immediately.
		if (isKILLED) return;
		isKILLED = true;
		// KILL
		new Thread(new Runnable() {
			// Everything below runs on the separate "WatchFox killer" thread, so the caller of
			// KILL returns right away.
			@Override
			public void run() {
				for (String player : Util.getPlayersWithPermission("watchfox.admin"))
					instance.interfacer.sendMessage(player, ChatFormatChars.RED + "WatchFox experienced a fatal error and is halting! Check the console for more info.");
				instance.logger.log(Level.SEVERE, "WatchFox experienced a fatal error and is halting!");
				// Both guards are needed because KILL can run after onLoad returned early, before
				// the UI was built, and because metrics is nullable.
				if (instance.uimanager != null) saveUI();
				if (instance.metrics != null)
					instance.metrics.stop();
				// core.HALT() runs before the stop handlers. The handlers registered through
				// registerStopHandler then run one at a time on this thread, and a throwing
				// handler is only logged, so the rest still run.
				instance.core.HALT();
				// execute deathcalls asynchronously
				for (Runnable task : instance.deathcalls)
					try {
						task.run();
					} catch (Throwable t) {
						instance.logger.log(Level.WARNING, "A stop handler task leaked an error", t);
					}
				// Only after the handlers finish does this wait on the tracked threads. Every
				// reference is then nulled, so any later access through these fields throws a
				// NullPointerException.
				Executor.waitOnSet(instance.activethreads, true, "Error killing self");
				// release all references
				instance.core = null;
				instance.logger = null;
				instance.wflogger = null;
				instance.interfacer = null;
				instance.weinterfacer = null;
				instance.metrics = null;
				instance.updater = null;
				instance.conf = null;
				instance.db = null;
				instance.apisupport = null;
				instance.uimanager = null;
				instance.creamy = null;
				instance.executor = null;
			}
		}, "WatchFox killer").start();
	}

	/** Saves the UI settings to the tools.wfui file
	  */
	void saveUI() {
		// Uses the same tools.wfui path that onLoad reads. An existing file that can't be written
		// becomes an IOException, and that, like a failed write, is only logged as a warning,
		// never treated as fatal.
		File fui = new File(core.getConfDir(), "tools.wfui");
		try {
			if (fui.exists())
				if (!fui.canWrite())
					throw new IOException(fui.getName() + " exists but cannot be written to");
			uimanager.writeOut(fui);
		} catch (IOException e) {
			Util.IOErrorWarning(e);
			logger.log(Level.WARNING, "WatchFox could not record tool settings, they may be lost on shutdown");
		}
	}

	/** Periodically saves WatchFox data
	  */
	private static class AutoSaver implements Runnable {
		/** The number of milliseconds between saves */
		final long millis;

		/** Create an AutoSaver that saves the WatchFox data every seconds seconds
		  **/
		public AutoSaver(int seconds) {
			// Multiplying by a long literal widens before the product is formed, so large second
			// counts can't overflow an int. Example: 300 seconds gives 300000 ms.
			millis = seconds * 1000L;
		}

		@Override public void run() {
			// Sleeps first, so the first save comes one full interval after enabling. An interrupt
			// during the sleep is the only way this loop returns.
			while (true) {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					return;
				}
				instance.save();
			}
		}
	}

	/** Auto-updates WatchFox hourly
	  */
	private static class AutoUpdater implements Runnable {

		/** Set to true to only check, not update, interval will be hardcoded as 60 minutes
		  */
		final boolean onlycheck;
		/** Set to true to run autoupdater silently
		  */
		final boolean silent;

		/**
		 * silent depends only on update-notifications, not on auto-update. "true", "on" and
		 * "console" make the updater announce, and any other value makes it silent.
		 */
		public AutoUpdater(boolean onlycheck) {
			switch (instance.conf.data.getProperty("update-notifications")) {
				case "true":
				case "on":
				case "console":
					silent = false;
					break;
				default:
					silent = true;
			}
			this.onlycheck = onlycheck;
		}

		/**
		 * Runs one pass immediately and then one every hour. Failure codes are logged as warnings
		 * whether or not silent is set; silent only suppresses the availability announcement and
		 * the updatenag change.
		 */
		@Override public void run() {
			while (true) {
				Updater.UpdateResult result = instance.updater.update(true, onlycheck, !silent, instance.updatenag);
				switch (result.code) {
					case FAIL_DOWNLOAD:
						instance.logger.log(Level.WARNING, "Downloading the update file failed. If you see this message multiple times, try checking the permissions of the plugin folder.");
						break;
					case FAIL_SERVICE:
						instance.logger.log(Level.WARNING, "WatchFox encountered an error scraping BukkitDev. If BukkitDev is working in a web browser and you get this message multiple times, submit a bug report");
						break;
					case FAIL_BAD_FORMAT:
						instance.logger.log(Level.WARNING, "WatchFox encountered an error determining which version to update to. Submit a bug report if you see this message multiple times.");
						break;
					case FAIL_BAD_CONFIG:
						instance.logger.log(Level.WARNING, "The auto-updater is configured incorrectly. Submit a bug report and yell at plugin_dev.");
						break;
					case FAIL_NAMING_CONFLICT:
						instance.logger.log(Level.WARNING, "The auto-updater cancelled the process because the current jar and new jar's names don't match. If you renamed your jar (or you downloaded it from plugin-site.example), rename it back to watchfox.jar.");
						break;
					case FAIL_IO_ERROR:
						instance.logger.log(Level.WARNING, "The auto-updater encountered an IO error. Try not to be so unlucky next time.");
						break;
					// SUCCESS shares the UPDATE_AVAILABLE branch, so both announce the update and
					// store result.versionString in updatenag. The next hourly pass hands that
					// value back to update().
					case SUCCESS:
						// falls through
					case UPDATE_AVAILABLE:
						if (!silent) {
							instance.logger.log(Level.INFO, "An update to WatchFox is available!!!! What glorious bugs have been fixed recently?!?!");
							instance.logger.log(Level.INFO, "If you have auto-downloading enabled, reload to complete the update process. Otherwise, there's a file with your name on it at BukkitDev.");
							instance.updatenag = result.versionString;
						}
				}
				// wait an hour
				try {
					// 3600000 ms is one hour. An interrupt during this sleep ends the updater.
					Thread.sleep(3600000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Reports metrics about WatchFox
	  */
	@NotNull public static final Runnable calculateMetrics = new Runnable() {
		// The Runnable itself only hands the calculation to executor.runAsynchronously, with a
		// failure message. The work below reads the database and the config.
		@Override public void run() {
			instance.executor.runAsynchronously(new Runnable() {
				@Override public void run() {
					// Refreshed on each run, since the processor count the JVM reports can change
					// while it runs.
					instance.ncpu = Runtime.getRuntime().availableProcessors();
					// The cast forces floating-point division. Example: 8 processors and a cmi
					// state of 4 give 2.0, which lands in the 1.5+ bucket. A state of 0 gives
					// Infinity, which also lands in 1.5+.
					instance.corechunkratio = (double) instance.ncpu / instance.db.cmi.getState();
					// Example: a ds state of 7 gives generosity 4, which lands in the 3-5 bucket.
					instance.generosity = instance.db.ds.getState() - 3;
					// Counts recent events. The time range runs from now minus 900000 ms, which is
					// 15 minutes, to Long.MAX_VALUE, and a one-element short array holding 0 is
					// the only other non-null criterion.
					SearchResult recent = instance.db.isolatedSearch(new SearchParameters(
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						new long[] {System.currentTimeMillis() - 15 * 60 * 1000, Long.MAX_VALUE},
						null,
						null,
						new short[] {0},
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null
					));
					// EPS is the event count over 900 seconds; for example, 1800 events give 2.0.
					// A null result array sets the -1 marker instead.
					if (recent.results != null)
						instance.EPS = (double) recent.results.length / (15 * 60);
					else
						instance.EPS = -1;
					// Read after EPS because both values feed dbload on the next line.
					instance.throughput = instance.db.getThroughput();
					// dbload is EPS over throughput in percent, so 100 means events arrive as fast
					// as the database can take them. Example: EPS 20 and throughput 400 give 5. When
					// EPS is -1 this becomes negative and lands in the lowest graph bucket; a zero
					// throughput gives Infinity or NaN.
					instance.dbload = 100 * instance.EPS / instance.throughput;
					// The default is detected by exact string comparison with the config directory
					// plus "/database", so an equivalent path written differently counts as
					// non-default.
					instance.usingdefaultdir = (instance.conf.data.getProperty("database-dir").equals(instance.core.getConfDir() + "/database"));
				}
			}, "Isolated calculate metrics failure");
		}
	};

	// API
	public @NotNull PluginToken registerPlugin(final @Nullable String name) {
		// The name is lower-cased before both the plugin id lookup and the token, so names
		// differing only in case share one registration.
		if (name == null) throw new NullPointerException();
		if (isKILLED) throw new IllegalStateException();
		final String fullname = name.toLowerCase();
		db.helper.getPluginID(fullname);
		return new PluginTokenImp(fullname);
	}
	/**
	 * Stop handlers run only on the KILL path, after core.HALT(); onDisable does not run them. The
	 * list allows duplicates, so a task added twice runs twice.
	 */
	public void registerStopHandler(final @Nullable Runnable task) {
		if (task == null) throw new NullPointerException();
		if (isKILLED) throw new IllegalStateException();
		deathcalls.add(task);
	}
	@NotNull public SimpleSearchResult search(final @Nullable String parameters) {
		return search(parameters, null);
	}
	/**
	 * Searches are refused on the main server thread with a plain RuntimeException. The parameters
	 * are split on Util.SPACE_PATTERN into tokens for SearchParser, and the player, which may be
	 * null, is passed along unchanged.
	 */
	@NotNull public SimpleSearchResult search(final @Nullable String parameters, final @Nullable String player) {
		if (parameters == null) throw new NullPointerException();
		if (isKILLED) throw new IllegalStateException();
		if (interfacer.isRunningInMainThread()) throw new RuntimeException();
		return SearchParser.performSearch(player, Util.SPACE_PATTERN.split(parameters)).getSSR();
	}
	@NotNull public SimpleSearchResult searchN(int N, final @Nullable String parameters) {
		return searchN(N, parameters, null);
	}
	/**
	 * Same checks as search, with N forwarded to performSearchN.
	 */
	@NotNull public SimpleSearchResult searchN(int N, final @Nullable String parameters, final @Nullable String player) {
		if (parameters == null) throw new NullPointerException();
		if (isKILLED) throw new IllegalStateException();
		if (interfacer.isRunningInMainThread()) throw new RuntimeException();
		return SearchParser.performSearchN(player, Util.SPACE_PATTERN.split(parameters), N).getSSR();
	}
	/**
	 * These getters read through the static instance rather than this, and each one throws
	 * IllegalStateException once KILL has begun.
	 */
	@NotNull public String[] getBlockEvents() {
		if (instance.isKILLED) throw new IllegalStateException();
		return instance.wflogger.getBlockEvents();
	}
	public String[] getPrimaryEvents() throws IllegalStateException {
		if (instance.isKILLED) throw new IllegalStateException();
		return instance.apisupport.getPrimaryEvents();
	}
	public String[] getPlugins() throws IllegalStateException {
		if (instance.isKILLED) throw new IllegalStateException();
		return instance.db.helper.getPlugins();
	}
	public String[] getPlayers() throws IllegalStateException {
		if (instance.isKILLED) throw new IllegalStateException();
		return instance.db.helper.getPlayers();
	}
	public void registerWatchFoxListener(final @Nullable WatchFoxListener listener) throws NullPointerException, IllegalStateException {
		if (listener == null) throw new NullPointerException();
		if (isKILLED) throw new IllegalStateException();
		// listeners is a CopyOnWriteArrayList, so registering while another thread iterates it is
		// allowed. Adding the same listener twice stores it twice.
		listeners.add(listener);
	}
	public boolean unregisterWatchFoxListener(final @Nullable WatchFoxListener listener) throws NullPointerException, IllegalStateException {
		if (listener == null) throw new NullPointerException();
		if (isKILLED) throw new IllegalStateException();
		// Removes only the first matching occurrence and returns whether one was found.
		return listeners.remove(listener);
	}
}
