/*
 * Runs a block-protection layer on top of the WatchFox logging plugin. Each place, break, bucket,
 * growth and interact handler checks the newest logged events at the target block and at nearby
 * offsets, and refuses the action if another player's permissions there exclude the actor. An
 * allowed action is logged with a permission string built from the actor's stored flags.
 * Per-player flags (#all, #public and guest names) and friend lists live in two concurrent maps,
 * which onLoad reads from properties files and which are rewritten in full on a scheduler worker
 * after each /myblock change. The /myblock command dispatches through execute to one method per
 * subcommand, and override re-enters execute as another player. World reads in the break path go
 * to the server thread through callSyncMethod or through a task queue that a per-tick loop drains.
 */
package net.welsarel.mc.myblock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.welsarel.mc.asyncblockevents.api.BlockEvent;
import net.welsarel.mc.asyncblockevents.api.BlockPlaceEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockBreakEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockInteractEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockPlaceEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBucketEmptyEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBucketFillEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncStructureGrowEvent;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;
import net.welsarel.mc.watchfox.api.WatchFoxInterface;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry-point for Bukkit
 */
public class MyBlock extends JavaPlugin implements Listener {

    /**
     * Separator for every stored list and permission string: flags and friends are comma-joined in
     * the properties files, getDBFlags joins with commas, and parseResults splits logged
     * permission text on this pattern.
     */
    static final Pattern COMMA_PATTERN = Pattern.compile(",");
    /**
     * Names typed into addfriend, delfriend, addguest and delguest lose every '#' and ',' before
     * use, so a name can never split into two entries or equal the special tokens #all and
     * #public, which start with '#'.
     */
    static final Pattern OCTO_PATTERN = Pattern.compile("#");

    /**
     * Tasks waiting to be moved to the execution queue
     */
    static final LinkedBlockingQueue<Runnable> futuretasks = new LinkedBlockingQueue<>();
    /**
     * Tasks being executed
     */
    static final LinkedBlockingQueue<Runnable> executingtasks = new LinkedBlockingQueue<>();

    /**
     * Database search radius relative coordinates
     */
    static int[] x;
    /**
     * x, y and z are parallel arrays of one length, filled only by crunchRadius. Index i across
     * all three gives one offset around a block, and (0,0,0) is never included, so callers check
     * the origin separately when they need it.
     */
    static int[] y;
    static int[] z;

    /**
     * Cleared by the stop handler registered in onLoad, and nothing in this class sets it back.
     * Each event handler reads it first and returns without checking or logging once it is false.
     * It is volatile because the stop handler and the event handlers may run on different threads.
     */
    volatile static boolean DBActive = true;

    /**
     * Flag list
     */
    static ConcurrentHashMap<String, Set<String>> flagCache;

    /**
     * Friend list
     */
    static ConcurrentHashMap<String, Set<String>> friendCache;

    /**
     * Do not protect these blocks when breaking
     */
    static HashSet<Integer> noProtectBreak;

    /**
     * Do not protect these blocks when placing
     */
    static HashSet<Integer> noProtectPlace;


    /**
     * The WatchFox to use
     */
    static WatchFoxInterface wf;
    static Logger logger;
    /**
     * Plugin instance that the scheduler calls need as their owner; it is set in onLoad before
     * anything schedules work.
     */
    static MyBlock reference;
    /**
     * Handle returned by registering with WatchFox; every permission event this class writes goes
     * through token.logEvent.
     */
    static PluginToken token;
    /**
     * Holds the config keys search-radius, no-protect-break, no-protect-place, protection-erasure
     * and protect-natural-breaks. The comparisons call equals on the result of getProperty, so
     * each key must be present.
     */
    static ConfManager conf;

    @Override
    public void onLoad() {
        // Everything else in onLoad uses this reference, so it is fetched first. The cast requires
        // that a plugin named WatchFox is loaded and implements WatchFoxInterface.
        wf = (WatchFoxInterface) Bukkit.getPluginManager().getPlugin("WatchFox");
        logger = getLogger();
        reference = this;

        // Runs when WatchFox signals shutdown. It logs once and turns DBActive off, after which no
        // block is checked or logged until the plugin is loaded again.
        wf.registerStopHandler(new Runnable() {
            @Override
            public void run() {
                logger.log(Level.SEVERE, "WatchFox is reporting it is shutting down. MyBlock functionality will no " +
                        "longer be active!");
                DBActive = false;
            }
        });

        token = wf.registerPlugin("myblock");
        // Registers the permission event under a full name and two aliases. The name
        // myblock_permission_event is the one every search in this class filters on and the one
        // parseResults compares against.
        token.registerAction(new String[] { "myblock_permission_event", "mb_permission_event", "mb_perm" }, (byte) 0,
            false, new EventTranslator() {
                @Override
                public String translate(SimpleEvent event) {
                    // Turns a stored permission string back into text. '#all' gives the everyone
                    // message, and '#public' alone (length 7) gives the public message.
                    // '#public,bob,amy' skips the 8 characters of '#public,' and names 'bob,amy'.
                    // Anything else, such as 'bob,amy' or the empty string from a flagless mark,
                    // is listed as names.
                    String string = event.getMiscAsString();
                    if (string.equals("#all")) return "Block permission given to everyone";
                    if (string.startsWith("#public")) {
                        if (string.length() == 7) return "Public use permission set";
                        return "Public use permission set, block permission given to " + string.substring(8);
                    }
                    return "Block permission given to " + string;
                }
        }, RollbackAgent.emptyAgent);

        // writeFlags and writeFriends open files inside this directory without creating it, so it
        // is made here; mkdirs leaves an existing directory alone.
        File dir = new File("plugins/MyBlock");
        dir.mkdirs();

        // Both loaders assign their cache on every path, including a missing file or a read error,
        // so later code uses the caches without null checks.
        loadFlags();
        loadFriends();

        conf = new ConfManager("plugins/MyBlock");
        // Precomputes the offsets used by every radius check. The value is parsed as a double, so
        // a radius such as 1.5 is allowed.
        crunchRadius(Double.parseDouble(conf.data.getProperty("search-radius")));
        noProtectBreak = new HashSet<>();
        // Block type ids, split on ConfManager.NOT_DIGIT. A leading separator makes String.split
        // yield an empty first piece, which the isEmpty test drops before Integer.parseInt. The
        // break handlers log #all for old types listed here.
        for (String val : ConfManager.NOT_DIGIT.split(conf.data.getProperty("no-protect-break")))
            if (!val.isEmpty()) noProtectBreak.add(Integer.parseInt(val));
        noProtectPlace = new HashSet<>();
        // Same format for placement: a placed block whose future id is listed is logged with #all
        // instead of the placer's flags, which leaves it open to everyone.
        for (String val : ConfManager.NOT_DIGIT.split(conf.data.getProperty("no-protect-place")))
            if (!val.isEmpty()) noProtectPlace.add(Integer.parseInt(val));
    }

    @Override
    public void onEnable() {
        // Registers this class's static handlers and wires the /myblock command to executor.
        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("myblock").setExecutor(executor);

        // Runs on the server thread once per tick, starting one tick after enable. Code running
        // elsewhere gets world work done here by adding to futuretasks.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                // First runs everything in executingtasks, then moves whatever waits in
                // futuretasks into it and stops, so a moved task runs on a later tick. A task
                // added while this loop drains is moved at the end and runs on the next tick. The
                // world therefore gets at least one tick to change before a queued check compares
                // it.
                while (true) {
                    Runnable task = executingtasks.poll();
                    if (task != null) task.run();
                    else {
                        while (true) {
                            task = futuretasks.poll();
                            if (task != null) executingtasks.add(task);
                            else break;
                        }
                        break;
                    }
                }
            }
        }, 1L, 1L);
    }

    @Override
    public void onDisable() { }


    /**
     * Length of the last string built by getBlockEvents, reused as the starting capacity of the
     * next builder. Races between threads only affect this size hint.
     */
    public volatile static int lastBufferLength = 0;

    /**
     * Gets list of search-able block events
     */
    public static String getBlockEvents() {
        // Builds one string with a space before each name WatchFox lists; names a and b give ' a
        // b'. It can then be appended right after '-e myblock_permission_event'. With no names the
        // string is empty, which clear tests for.
        StringBuilder sb = new StringBuilder(lastBufferLength);
        for (String eventName : wf.getBlockEvents())
            sb.append(' ').append(eventName);
        lastBufferLength = sb.length();
        return sb.toString();
    }

    public volatile static boolean positive = false;

    /**
     * Reports whether WatchFox knows a player named environment. A true answer is cached in
     * positive and never rechecked, so queries add ' -p !environment' from then on. A false answer
     * is not cached, so each call repeats the player-list lookup until the name appears.
     */
    public static boolean environment() {
        if (positive) return true;
        if (Arrays.asList(wf.getPlayers()).contains("environment")) {
            positive = true;
            return true;
        }
        return false;
    }



    /**
     * Reads in flag list from file
     */
    private static void loadFlags() {
        // Each key is a lowercased player name and each value a comma-joined list. Here it is
        // split into a synchronized set with empty pieces dropped, so an empty value loads as an
        // empty set. getDBFlags turns that set into an empty permission string rather than null.
        Properties props = new Properties();
        File file = new File("plugins/MyBlock/flags.properties");

        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
                flagCache = new ConcurrentHashMap<>();

                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    Set<String> values = Collections.synchronizedSet(new HashSet<String>());
                    flagCache.put((String) entry.getKey(), values);
                    for (String flag : COMMA_PATTERN.split((String) entry.getValue()))
                        if (!flag.isEmpty()) values.add(flag);
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Unable to load flags list", e);
                flagCache = new ConcurrentHashMap<>();
            }
        } else {
            flagCache = new ConcurrentHashMap<>();
        }
    }

    /**
     * Snapshots flagCache and rewrites the whole flags file on a scheduler worker thread, so
     * command handlers return without waiting for disk. Each call writes the full current state,
     * not a change.
     */
    private static void writeFlags() {
        Bukkit.getScheduler().runTaskAsynchronously(reference, new Runnable() {
            @Override
            public void run() {
                Properties props = new Properties();
                StringBuilder sb = new StringBuilder();

                for (Map.Entry<String, Set<String>> entry : flagCache.entrySet()) {
                    // Holding the set's own lock keeps command threads from changing it while it
                    // is joined. A set from Collections.synchronizedSet uses this same object as
                    // the lock for its own methods.
                    synchronized (entry.getValue()) {
                        for (String flag : entry.getValue())
                            sb.append(flag).append(',');

                        // delete offending comma
                        if (sb.length() > 0) sb.delete(sb.length() - 1, Integer.MAX_VALUE);
                        // An empty set is still written, as a key with an empty value.
                        props.setProperty(entry.getKey(), sb.toString());
                        // Clears the builder so the next entry starts empty.
                        sb.delete(0, Integer.MAX_VALUE);
                    }
                }

                try (FileOutputStream out = new FileOutputStream("plugins/MyBlock/flags.properties")) {
                    props.store(out, "MyBlock flags list");
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Unable to save flags list", e);
                }
            }
        });
    }

    /**
     * @param userLower username
     * @return one of three:<br>
     * #all = "#all"<br>
     * #public or nothing = "#public,..."<br>
     * anything else = "NAME1,NAME2..."
     */
    @Nullable
    private static String getDBFlags(String userLower) {
        Set<String> flags = flagCache.get(userLower); // one read: private or delguest may remove it
        if (flags == null) return null;
        synchronized (flags) { // the set is iterated while building the string
            if (flags.contains("#all")) return "#all";
            StringBuilder sb;
            // With {#public, bob, amy} the result is '#public,bob,amy', with names in set order.
            // {bob} gives 'bob' and an empty set gives ''. #public is put first so that the
            // translator's startsWith test sees it.
            if (flags.contains("#public")) sb = new StringBuilder("#public,");
            else sb = new StringBuilder();
            for (String flag : flags)
                if (!flag.equals("#public"))
                    sb.append(flag).append(',');
            if (sb.length() > 0) sb.delete(sb.length() - 1, Integer.MAX_VALUE);
            return sb.toString();
        }
    }



    /**
     * Reads in friends list from file
     */
    private static void loadFriends() {
        // Same file format and error handling as loadFlags, applied to friends. After a read error
        // the map starts empty and the file stays as it was until the next writeFriends replaces
        // it.
        Properties props = new Properties();
        File file = new File("plugins/MyBlock/friends.properties");

        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
                friendCache = new ConcurrentHashMap<>();

                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    Set<String> values = Collections.synchronizedSet(new HashSet<String>());
                    friendCache.put((String) entry.getKey(), values);
                    for (String friend : COMMA_PATTERN.split(((String) entry.getValue())))
                        if (!friend.isEmpty()) values.add(friend);
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Unable to load friends list", e);
                friendCache = new ConcurrentHashMap<>();
            }
        }
        else {
            friendCache = new ConcurrentHashMap<>();
        }
    }

    /**
     * Mirror of writeFlags for friendCache: it writes friends.properties in full on a scheduler
     * worker thread.
     */
    private static void writeFriends() {
        Bukkit.getScheduler().runTaskAsynchronously(reference, new Runnable() {
            @Override
            public void run() {
                Properties props = new Properties();
                StringBuilder sb = new StringBuilder();

                for (Map.Entry<String, Set<String>> entry : friendCache.entrySet()) {
                    synchronized (entry.getValue()) {
                        for (String friend : entry.getValue())
                            sb.append(friend).append(',');

                        if (sb.length() > 0) sb.delete(sb.length() - 1, Integer.MAX_VALUE);
                        props.setProperty(entry.getKey(), sb.toString());
                        sb.delete(0, Integer.MAX_VALUE);
                    }
                }

                try (FileOutputStream out = new FileOutputStream("plugins/MyBlock/friends.properties")) {
                    props.store(out, "MyBlock friends list");
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Unable to save friends list", e);
                }
            }
        });
    }



    /**
     * Players may run any subcommand. The console gets through only when the first argument is
     * override, and player then stays null; override is the one path that never reads it.
     */
    private static final CommandExecutor executor = new CommandExecutor() {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String s, String[] args) {
            Player player = null;

            if (sender instanceof Player) player = (Player) sender;
            else if (args.length == 0 || !args[0].equalsIgnoreCase("override")) {
                sender.sendMessage(ChatColor.RED + "The console only supports the override command");
                return false;
            }

            execute(player, sender, args);
            return true;
        }
    };

    /**
     * Dispatches on the first argument. user is the player whose data changes, and output receives
     * the messages and is the sender whose permissions most subcommands test. The two differ only
     * under override.
     */
    private static void execute(Player user, CommandSender output, String[] args) {
        if (args.length == 0) {
            help(user, output);
        } else {
            // Lowercased in place, so the caller's array changes too; the switch then matches
            // regardless of case.
            args[0] = args[0].toLowerCase();
            // The remaining arguments, empty when nothing follows. For '/mb addguest bob amy'
            // addGuest receives {bob, amy}.
            String[] cut = Arrays.copyOfRange(args, 1, args.length);
            switch (args[0]) {
                case "override": override(output, cut); break;
                case "mark": mark(user, output, cut); break;
                case "clear": clear(user, output, cut); break;
                case "help": help(user, output); break;
                case "list": list(user, output, true); break;
                case "all": all(user, output); break;
                case "public": publicF(user, output); break;
                case "private": privateF(user, output); break;
                case "addfriend": addFriend(user, output, cut); break;
                case "delfriend": delFriend(user, output, cut); break;
                case "clearfriends": clearFriends(user, output); break;
                case "addguest": addGuest(user, output, cut); break;
                case "delguest": delGuest(user, output, cut); break;
                case "clearguests": clearGuests(user, output); break;
                default: output.sendMessage(ChatColor.RED
                        + "Unrecognized command. Try /mb help if you need help"); break;
            }
        }
    }

    /**
     * One-shot override of permissions
     */
    private static void override(CommandSender user, String[] args) {
        // Checks the sender's permission, resolves the named player and recurses into execute with
        // the rest of the arguments. '/mb override bob list' therefore shows bob's flags to the
        // sender. The sender stays as output, so its permissions gate the inner command.
        if (!user.hasPermission("myblock.override")) {
            user.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        if (args.length == 0) {
            user.sendMessage(ChatColor.RED + "Must have player as an argument");
            return;
        }

        // Bukkit.getPlayer matches only online players, so the target must be online.
        Player player = Bukkit.getPlayer(args[0]);
        if (player == null) {
            user.sendMessage(ChatColor.RED + "Specified player is invalid");
        } else {
            execute(player, user, Arrays.copyOfRange(args, 1, args.length));
        }
    }

    /**
     * Marks blocks selected as a player's
     */
    private static void mark(final Player user, final CommandSender output, final String[] args) {
        // The selection is read on the calling thread. The WatchFox queries, the logging and the
        // final reply then run on a scheduler worker thread.
        if (!output.hasPermission("myblock.mark")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        // The selection comes from the sender, so the console cannot mark even under override. The
        // logged owner is still the target user.
        if (!(output instanceof Player)) {
            output.sendMessage(ChatColor.RED + "You must be a player to run this command");
            return;
        }
        final WorldEditInterfacer.WEIResult result = WorldEditInterfacer.getVectors((Player) output);
        if (result.error != null) {
            output.sendMessage(ChatColor.RED + result.error);
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(reference, new Runnable() {
            @Override
            public void run() {
                String playerLower = user.getName().toLowerCase();
                String perm;

                // With no argument or 'private', marking uses the user's current flag string;
                // 'public' and 'all' use the bare tokens. An unknown word aborts before any block
                // is touched.
                if (args.length == 0 || args[0].equalsIgnoreCase("private")) {
                    perm = getDBFlags(playerLower);
                    perm = perm == null ? "" : perm; // if there's no flags in the DB, default to no permission
                } else if (args[0].equalsIgnoreCase("public")) {
                    perm = "#public";
                } else if (args[0].equalsIgnoreCase("all")) {
                    perm = "#all";
                } else {
                    output.sendMessage(ChatColor.RED + "An incorrect flag type was specified");
                    return;
                }

                String world = user.getWorld().getName();
                int count = 0;

                // One WatchFox query per selected block asks for the single newest matching event.
                // Blocks with no history are skipped and not counted.
                for (Block block : result.vectors) {
                    SimpleSearchResult ssr = wf.searchN(1, "-w " + world + " -l "
                        + Integer.toString(block.getX()) + ','
                        + Integer.toString(block.getY()) + ','
                        + Integer.toString(block.getZ())
                        + (environment() ? " -p !environment" : "")
                        + " -e myblock_permission_event" + getBlockEvents());

                    if (ssr.errors != null) {
                        logger.log(Level.SEVERE, "There was an error querying WatchFox for block data");
                        for (String error : ssr.errors)
                            logger.log(Level.SEVERE, error);
                    } else {
                        // only log blocks that have existing data
                        if (ssr.results.length > 0) {
                            // The new permission event copies the found event's item type and
                            // meta. The block's logged identity stays the same, while the author
                            // becomes this user and the permission becomes perm.
                            NumberedSimpleEvent event = ssr.results[0];
                            token.logEvent(event.world, event.x, event.y, event.z, (byte) 0,
                                    playerLower, event.itemtype, event.itemmeta, perm);
                            ++count;
                        }
                    }
                }
                output.sendMessage(ChatColor.GREEN.toString() + count + " blocks successfully marked");
            }
        });
    }

    /**
     * Releases protection on the blocks a player logged
     */
    private static void clear(final Player user, final CommandSender output, final String[] args) {
        // Releases a player's blocks. It finds every logged block event by that player, and
        // wherever that player still holds the newest event at the spot and it is not already
        // #all, it logs an #all permission under the issuing user's name.
        if (!output.hasPermission("myblock.clear")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(reference, new Runnable() {
            @Override
            public void run() {
                if (args.length == 0) {
                    output.sendMessage(ChatColor.RED + "Must have player as an argument");
                    return;
                } else {
                    // Player names are compared in lowercase, the form in which the rest of this
                    // class stores them.
                    args[0] = args[0].toLowerCase();
                }

                if (!Arrays.asList(wf.getPlayers()).contains(args[0])) {
                    output.sendMessage(ChatColor.RED + "Invalid player specified");
                    return;
                }

                // Fetched once and reused for every per-block query below.
                String blockEvents = getBlockEvents();
                if (blockEvents.isEmpty()) {
                    output.sendMessage(ChatColor.RED + "WatchFox isn't configured to log any block events, there " +
                            "isn't any data to act on");
                    return;
                }

                // The leading space in blockEvents separates the event names from '-e'.
                SimpleSearchResult ssr = wf.search("-p " + args[0] + " -e" + blockEvents);
                if (ssr.errors != null) {
                    logger.log(Level.SEVERE, "There was an error querying WatchFox for block data");
                    for (String error : ssr.errors)
                        logger.log(Level.SEVERE, error);
                    output.sendMessage(ChatColor.RED + "There was a DB error fetching player's blocks");
                } else {
                    String username = user.getName();
                    int count = 0;

                    for (NumberedSimpleEvent event : ssr.results) {
                        SimpleSearchResult temp = wf.searchN(1, "-w " + event.world + " -l "
                                + Integer.toString(event.x) + ',' + Integer.toString(event.y) + ','
                                + Integer.toString(event.z) + " -e myblock_permission_event" + blockEvents);

                        if (temp.errors != null) {
                            logger.log(Level.SEVERE, "There was an error querying WatchFox for block data");
                            for (String error : temp.errors)
                                logger.log(Level.SEVERE, error);
                        } else {
                            // Acts only when the target still holds the newest event at that spot
                            // and it does not already read #all. A spot taken over by someone else
                            // is left alone.
                            if (temp.results[0].player.equals(args[0])
                                    && !temp.results[0].getMiscAsString().equals("#all")) {
                                // Logged under the issuing user's name with the old event's item
                                // data. From then on parseResults sees a permission event whose
                                // list contains #all and lets everyone through.
                                token.logEvent(event.world, event.x, event.y, event.z, (byte) 0,
                                        username, event.itemtype, event.itemmeta, "#all");
                                ++count;
                            }
                        }
                    }

                    output.sendMessage(ChatColor.GREEN.toString() + count + " blocks successfully cleared");
                }
            }
        });
    }

    /**
     * The top check tests the sender, while each line is shown only if user holds that permission.
     * Under override the sender therefore sees the target's commands.
     */
    private static void help(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.help")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        output.sendMessage(ChatColor.GRAY + "===============" + ChatColor.DARK_BLUE + "My" + ChatColor.DARK_GRAY
                + "Block" + ChatColor.DARK_BLUE + " Help" + ChatColor.GRAY + "===============");
        if (user.hasPermission("myblock.help"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "help " + ChatColor.DARK_GRAY
                    + "-- " + ChatColor.GRAY + "View this help dialog");
        if (user.hasPermission("myblock.list"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "list " + ChatColor.DARK_GRAY
                    + "-- " + ChatColor.GRAY + "List your current flag settings");
        if (user.hasPermission("myblock.all"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "all " + ChatColor.DARK_GRAY
                    + "-- " + ChatColor.GRAY + "Flag blocks as no-protect");
        if (user.hasPermission("myblock.public"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "public " + ChatColor.DARK_GRAY
                    + "-- " + ChatColor.GRAY + "Flag blocks as public access");
        if (user.hasPermission("myblock.private"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "private " + ChatColor.DARK_GRAY
                    + "-- " + ChatColor.GRAY + "Flag blocks as private");
        if (user.hasPermission("myblock.addfriend"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "addfriend " + ChatColor.BLUE
                    + "USER... " + ChatColor.DARK_GRAY + "-- " + ChatColor.GRAY + "Add a friend");
        if (user.hasPermission("myblock.delfriend"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "delfriend " + ChatColor.BLUE
                    + "USER... " + ChatColor.DARK_GRAY + "-- " + ChatColor.GRAY + "Remove a friend");
        if (user.hasPermission("myblock.clearfriends"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "clearfriends " + ChatColor.DARK_GRAY
                    + "-- " + ChatColor.GRAY + "Clear all friends");
        if (user.hasPermission("myblock.addguest"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "addguest " + ChatColor.BLUE
                    + "USER... " + ChatColor.DARK_GRAY + "-- " + ChatColor.GRAY + "Add a guest");
        if (user.hasPermission("myblock.delguest"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "delguest " + ChatColor.BLUE
                    + "USER... " + ChatColor.DARK_GRAY + "-- " + ChatColor.GRAY + "Remove a guest");
        if (user.hasPermission("myblock.clearguests"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "clearguests " + ChatColor.DARK_GRAY
                    + "-- " + ChatColor.GRAY + "Clear all guests");
        if (user.hasPermission("myblock.override"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "override "
                    + ChatColor.BLUE + "USER " + ChatColor.DARK_GRAY + '[' + ChatColor.BLUE + "ARGS"
                    + ChatColor.DARK_GRAY + "] -- " + ChatColor.GRAY + "Execute " + "as USER");
        if (user.hasPermission("myblock.mark"))
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "mark " + ChatColor.DARK_GRAY
                    + '[' + ChatColor.BLUE + "ARG" + ChatColor.DARK_GRAY + "] -- " + ChatColor.GRAY
                    + "Mark blocks with WorldEdit");
    }



    /**
     * Prints the user's protection mode, guests and friends to output. check is false when another
     * subcommand calls it after testing its own permission.
     */
    private static void list(Player user, CommandSender output, boolean check) {
        if (check && !output.hasPermission("myblock.list")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userStringSubVerb, userStringPos;
        // Under override the text names the target instead of 'You'.
        if (user.equals(output)) {
            userStringSubVerb = "You have";
            userStringPos = "Your";
        } else {
            userStringSubVerb = user.getName() + " has";
            userStringPos = user.getName() + "'s";
        }

        String userLower = user.getName().toLowerCase();

        // print flags
        if (!flagCache.containsKey(userLower)) {
            // A user with no flag entry is reported as private with no guests.
            output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked "
                    + ChatColor.BLUE + "private");
            output.sendMessage(ChatColor.GRAY + userStringSubVerb + ' ' + ChatColor.BLUE
                    + '0' + ChatColor.GRAY + " guests defined");
        } else {
            Set<String> flags = flagCache.get(userLower);

            // count is how many entries of the set are mode tokens rather than guest names. all
            // and publicF each remove the other token, so after either call the set holds at most
            // one of them.
            int count;
            if (flags.contains("#all")) {
                output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked "
                        + ChatColor.BLUE + "no-protection");
                count = 1;
            } else if (flags.contains("#public")) {
                output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked "
                        + ChatColor.BLUE + "public");
                count = 1;
            } else {
                output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked "
                        + ChatColor.BLUE + "private");
                count = 0;
            }


            StringBuilder sb = new StringBuilder(ChatColor.GRAY.toString()).append(userStringSubVerb);
            // For {#public, bob} this prints '1 guests defined: bob'.
            sb.append(' ').append(ChatColor.BLUE).append(flags.size() - count)
                    .append(ChatColor.GRAY).append(" guests defined: ");
            for (String flag : flags)
                if (!flag.equals("#all") && !flag.equals("#public"))
                    sb.append(ChatColor.BLUE).append(flag).append(ChatColor.GRAY).append(", ");
            // Drops the trailing ', ' after the last name. With no guests it instead removes the
            // ': ' that ends ' guests defined: ', so the line ends at 'defined'.
            sb.delete(sb.length() - 2, Integer.MAX_VALUE);
            output.sendMessage(ChatColor.GRAY + sb.toString());
        }

        // print friends
        if (!friendCache.containsKey(userLower)) {
            output.sendMessage(ChatColor.GRAY + userStringSubVerb + ' ' + ChatColor.BLUE + '0'
                    + ChatColor.GRAY + " friends defined");
        } else {
            StringBuilder sb = new StringBuilder(ChatColor.GRAY.toString()).append(userStringSubVerb);
            sb.append(' ').append(ChatColor.BLUE).append(friendCache.get(userLower).size()).append(ChatColor.GRAY)
                    .append(" friends defined: ");
            for (String friend : friendCache.get(userLower))
                sb.append(ChatColor.BLUE).append(friend).append(ChatColor.GRAY).append(", ");
            // Same trimming as for guests, applied to the friend names.
            sb.delete(sb.length() - 2, Integer.MAX_VALUE);
            output.sendMessage(ChatColor.GRAY + sb.toString());
        }
    }

    /**
     * Switches the user to no-protection. #public is removed first so the set holds only one mode
     * token afterwards, guest names are kept, and the whole flag file is rewritten.
     */
    private static void all(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.all")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userLower = user.getName().toLowerCase();
        // Creates a synchronized set on first use so that writeFlags and getDBFlags can lock it.
        if (!flagCache.containsKey(userLower))
            flagCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        Set<String> flags = flagCache.get(userLower);
        flags.remove("#public");
        flags.add("#all");
        writeFlags();

        output.sendMessage(ChatColor.GREEN + "No-protection flag set");
        list(user, output, false);
    }

    /**
     * Same as all but for #public. parseResults honours #public only when includePublic is true,
     * so the token lets others interact with the user's blocks but not build around or break them.
     */
    private static void publicF(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.public")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userLower = user.getName().toLowerCase();
        if (!flagCache.containsKey(userLower))
            flagCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        Set<String> flags = flagCache.get(userLower);
        flags.remove("#all");
        flags.add("#public");
        writeFlags();

        output.sendMessage(ChatColor.GREEN + "Public flag set");
        list(user, output, false);
    }

    /**
     * Removes both mode tokens and drops the entry once no guests remain. getDBFlags then returns
     * null, so the user's later placements and breaks write no permission event at all. The file
     * is rewritten only if an entry existed.
     */
    private static void privateF(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.private")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userLower = user.getName().toLowerCase();
        if (flagCache.containsKey(userLower)) {
            Set<String> flags = flagCache.get(userLower);
            flags.remove("#all");
            flags.remove("#public");
            if (flags.isEmpty()) flagCache.remove(userLower);
            writeFlags();
        }

        output.sendMessage(ChatColor.GREEN + "Private flag set");
        list(user, output, false);
    }



    /**
     * Adds each named player to the user's friend set. Friends pass every radius and interact
     * check against blocks owned by the user, whatever the flags say.
     */
    private static void addFriend(Player user, CommandSender output, String[] args) {
        if (!output.hasPermission("myblock.addfriend")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        if (args.length == 0) {
            output.sendMessage(ChatColor.RED + "You did not specify anyone to add");
            return;
        }

        String userLower = user.getName().toLowerCase();
        if (!friendCache.containsKey(userLower))
            friendCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        Set<String> friends = friendCache.get(userLower);
        int count = 0;
        for (String arg : args) {
            arg = COMMA_PATTERN.matcher(arg).replaceAll("");
            arg = OCTO_PATTERN.matcher(arg).replaceAll("");
            if (!arg.isEmpty()) {
                // A name that matches an online player is replaced by the first match's full name,
                // so 'bo' typed while Bob is online stores 'bob'. Otherwise the typed text is
                // stored lowercased, which lets offline players be added.
                List<Player> temp = Bukkit.matchPlayer(arg);
                if (temp.isEmpty()) {
                    // Set.add returns false for a name already present, so duplicates are not
                    // counted.
                    if (friends.add(arg.toLowerCase()))
                        ++count;
                } else {
                    if (friends.add(temp.get(0).getName().toLowerCase()))
                        ++count;
                }
            }
        }
        // Written even when nothing was added.
        writeFriends();

        output.sendMessage(ChatColor.GREEN + "" + count + " friend(s) added");
        list(user, output, false);
    }

    /**
     * Removes names after the same cleaning and online-name matching as addFriend. A set that
     * becomes empty is dropped from the map.
     */
    private static void delFriend(Player user, CommandSender output, String[] args) {
        if (!output.hasPermission("myblock.delfriend")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        if (args.length == 0) {
            output.sendMessage(ChatColor.RED + "You did not specify anyone to remove");
            return;
        }

        String userLower = user.getName().toLowerCase();
        int count = 0;
        if (friendCache.containsKey(userLower)) {
            Set<String> friends = friendCache.get(userLower);
            for (String arg : args) {
                arg = COMMA_PATTERN.matcher(arg).replaceAll("");
                arg = OCTO_PATTERN.matcher(arg).replaceAll("");
                if (!arg.isEmpty()) {
                    List<Player> temp = Bukkit.matchPlayer(arg);
                    if (temp.isEmpty()) {
                        if (friends.remove(arg.toLowerCase()))
                            ++count;
                    } else {
                        if (friends.remove(temp.get(0).getName().toLowerCase()))
                            ++count;
                    }
                }
            }
            // Dropping the empty entry lets list report '0 friends defined'.
            if (friends.isEmpty()) friendCache.remove(userLower);
            writeFriends();
        }

        output.sendMessage(ChatColor.GREEN + "" + count + " friend(s) removed");
        list(user, output, false);
    }

    /**
     * Counts and removes the whole friend entry. Nothing is written when the user had no entry.
     */
    private static void clearFriends(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.clearfriends")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userLower = user.getName().toLowerCase();
        int count = 0;
        if (friendCache.containsKey(userLower)) {
            count = friendCache.get(userLower).size();
            friendCache.remove(userLower);
            writeFriends();
        }

        output.sendMessage(ChatColor.GREEN + "" + count + " friend(s) removed");
        list(user, output, false);
    }



    /**
     * Guests go into the same set as the mode tokens, and getDBFlags puts their names into the
     * permission string. They are therefore allowed on blocks logged or marked after this call,
     * not on blocks logged earlier.
     */
    private static void addGuest(Player user, CommandSender output, String[] args) {
        if (!output.hasPermission("myblock.addguest")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        if (args.length == 0) {
            output.sendMessage(ChatColor.RED + "You did not specify anyone to add");
            return;
        }

        String userLower = user.getName().toLowerCase();
        if (!flagCache.containsKey(userLower))
            flagCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        Set<String> flags = flagCache.get(userLower);
        int count = 0;
        for (String arg : args) {
            arg = COMMA_PATTERN.matcher(arg).replaceAll("");
            arg = OCTO_PATTERN.matcher(arg).replaceAll("");
            if (!arg.isEmpty()) {
                List<Player> temp = Bukkit.matchPlayer(arg);
                if (temp.isEmpty()) {
                    if (flags.add(arg.toLowerCase()))
                        ++count;
                } else {
                    if (flags.add(temp.get(0).getName().toLowerCase()))
                        ++count;
                }
            }
        }
        writeFlags();

        output.sendMessage(ChatColor.GREEN + "" + count + " guest(s) added");
        list(user, output, false);
    }

    static void delGuest(Player user, CommandSender output, String[] args) {
        if (!output.hasPermission("myblock.delguest")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        if (args.length == 0) {
            output.sendMessage(ChatColor.RED + "You did not specify anyone to remove");
            return;
        }

        String userLower = user.getName().toLowerCase();
        int count = 0;
        if (flagCache.containsKey(userLower)) {
            Set<String> flags = flagCache.get(userLower);
            for (String arg : args) {
                arg = COMMA_PATTERN.matcher(arg).replaceAll("");
                arg = OCTO_PATTERN.matcher(arg).replaceAll("");
                if (!arg.isEmpty()) {
                    List<Player> temp = Bukkit.matchPlayer(arg);
                    if (temp.isEmpty()) {
                        if (flags.remove(arg.toLowerCase()))
                            ++count;
                    } else {
                        if (flags.remove(temp.get(0).getName().toLowerCase()))
                            ++count;
                    }
                }
            }
            // An entry that still holds #all or #public is not empty here, so the mode survives
            // the removal of every guest.
            if (flags.isEmpty()) flagCache.remove(userLower);
            writeFlags();
        }

        output.sendMessage(ChatColor.GREEN + "" + count + " guest(s) removed");
        list(user, output, false);
    }

    /**
     * Removes every guest but keeps the mode token.
     */
    private static void clearGuests(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.clearguests")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userLower = user.getName().toLowerCase();
        int count = 0;
        if (flagCache.containsKey(userLower)) {
            String readd = null;
            Set<String> flags = flagCache.get(userLower);
            if (flags.contains("#all")) readd = "#all";
            else if (flags.contains("#public")) readd = "#public";

            // {#public, bob, amy} gives a count of 2 and leaves {#public}; {bob} gives a count of
            // 1 and removes the entry.
            count = flagCache.get(userLower).size() - (readd == null ? 0 : 1);
            if (readd == null) flagCache.remove(userLower);
            else {
                flags.clear();
                flags.add(readd);
            }
            writeFlags();
        }

        output.sendMessage(ChatColor.GREEN + "" + count + " guests(s) removed");
        list(user, output, false);
    }



    /**
     * Checks the placed position and its radius for protection by others, cancels the event if any
     * check fails, and otherwise logs the placer's permission string. Doors and beds occupy two
     * positions, so both positions are checked together and both are logged.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public static void onBlockPlace(AsyncBlockPlaceEvent event) {
        if (!DBActive) return;

        Block block = event.block;
        String world = block.getWorld().getName();
        String playerName = event.player.getName().toLowerCase();
        // Ids listed in no-protect-place get #all. Otherwise the placer's flags apply, or null
        // when the placer has no flag entry, in which case nothing is logged.
        String perm = noProtectPlace.contains(event.getFutureData().id) ? "#all" : getDBFlags(playerName);

        // determine if this is a special-case (door, bed, etc.)
        Coord[] blocks;
        ValidityResult vr;
        switch (Material.getMaterial(event.getFutureData().id)) {
            case WOODEN_DOOR:
            case IRON_DOOR_BLOCK:
                // The door's second position is directly above the placed one.
                blocks = new Coord[2];
                blocks[0] = new Coord(block.getX(), block.getY(), block.getZ());
                blocks[1] = new Coord(block.getX(), block.getY() + 1, block.getZ());
                vr = checkBlocksRadius(world, blocks, event.player, playerName);
                if (vr.fail) {
                    event.setCancelled(true);
                    event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, a block is protected by " + vr.owner);
                } else {
                    if (perm != null) {
                        token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                                (byte) 0, playerName, event.getFutureData().id,
                                event.getFutureData().data, perm);
                        // The upper half is logged with data 0 rather than the placed data.
                        token.logEvent(block.getWorld().getName(), block.getX(), block.getY() + 1, block.getZ(),
                                (byte) 0, playerName, event.getFutureData().id, (byte) 0, perm);
                    }
                }
                return;
            case BED_BLOCK:
                blocks = new Coord[2];
                blocks[0] = new Coord(block.getX(), block.getY(), block.getZ());
                // The data value picks the partner position: 0 gives z+1, 1 gives x-1, 2 gives z-1
                // and any other value x+1. A bed placed at (10,64,10) with data 1 therefore also
                // covers (9,64,10).
                switch (event.getFutureData().data) {
                    case 0: blocks[1] = new Coord(block.getX(), block.getY(), block.getZ() + 1); break;
                    case 1: blocks[1] = new Coord(block.getX() - 1, block.getY(), block.getZ()); break;
                    case 2: blocks[1] = new Coord(block.getX(), block.getY(), block.getZ() - 1); break;
                    default: blocks[1] = new Coord(block.getX() + 1, block.getY(), block.getZ()); break;
                }
                vr = checkBlocksRadius(world, blocks, event.player, playerName);
                if (vr.fail) {
                    event.setCancelled(true);
                    event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, a block is protected by " + vr.owner);
                } else {
                    if (perm != null) {
                        token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                                (byte) 0, playerName, event.getFutureData().id, event.getFutureData().data, perm);
                        token.logEvent(block.getWorld().getName(), blocks[1].x, blocks[1].y, blocks[1].z, (byte) 0,
                                playerName, event.getFutureData().id, (byte) 0, perm);
                    }
                }
                return;
            // Every other material checks the position itself plus the radius.
            default: handleBlockPlace(world, playerName, perm, event); break;
        }
    }

    /**
     * Shared by block placement and bucket emptying. includeOrigin is true, so the target is
     * checked as well as the radius. A failure cancels the event and tells the player the owner;
     * otherwise a non-null perm is logged at the target with the future block id and data.
     */
    private static void handleBlockPlace(String world, String playerName, @Nullable String perm, BlockPlaceEvent event) {
        ValidityResult vr = checkBlockRadius(world, event.block.getX(), event.block.getY(), event.block.getZ(),
                event.player, playerName, true);
        if (vr.fail) {
            event.setCancelled(true);
            event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, this block is protected by " + vr.owner);
        } else if (perm != null) {
            token.logEvent(event.block.getWorld().getName(), event.block.getX(), event.block.getY(),
                    event.block.getZ(), (byte) 0, playerName,
                    event.getFutureData().id, event.getFutureData().data, perm);
        }
    }

    /**
     * Breaking goes through handleBlockBreak only while WatchFox is active.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public static void onBlockBreak(AsyncBlockBreakEvent event) {
        if (DBActive) handleBlockBreak(event);
    }

    /**
     * Used by block breaks and bucket fills. With protection-erasure on, it checks the broken
     * block to learn its owner, checks the ring around it, logs a permission event, and gives #all
     * to each of the six neighbours that changed after the break. With erasure off, only a radius
     * check that includes the origin runs before logging.
     */
    private static void handleBlockBreak(final BlockEvent event) {
        final Block block = event.block;
        final String playerName = event.player.getName().toLowerCase();
        String world = block.getWorld().getName();
        final int x = block.getX();
        final int y = block.getY();
        final int z = block.getZ();

        // Any value other than 'true' takes the else branch.
        if (conf.data.getProperty("protection-erasure").equals("true")) {
            // forceName true makes checkBlock query even for players with myblock.ignore, so
            // vr.owner holds the real owner. checkBlock still never fails for those players.
            ValidityResult vr = checkBlock(world, x, y, z, event.player, playerName, true);
            if (vr.fail) {
                event.setCancelled(true);
                event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, this block is protected by " + vr.owner);
                return;
            }

            // includeOrigin is false because the origin was just checked.
            ValidityResult vr2 = checkBlockRadius(world, x, y, z, event.player, playerName, false);
            if (vr2.fail) {
                event.setCancelled(true);
                event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, this block is protected by " + vr2.owner);
                return;
            }

            // A block with an owner is logged #all, which releases it. A block with no owner is
            // logged #all when protect-natural-breaks is not 'true'. Otherwise it gets #all if its
            // old type is in no-protect-break, or else the breaker's flags. A null result means
            // the breaker has no flag entry, and nothing is logged.
            String perm = vr.owner == null && conf.data.getProperty("protect-natural-breaks").equals("true")
                    ? noProtectBreak.contains(event.oldState.getTypeId()) ? "#all" : getDBFlags(playerName)
                    : "#all";
            if (perm != null)
                token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                        (byte) 0, playerName, event.getFutureData().id, event.getFutureData().data, perm);

            // Neighbour type ids in the order up, down, north, east, south, west. They stay 0 if
            // the read below fails, and then every neighbour whose id is not 0 later counts as
            // changed.
            final int[] ids = new int[6];
            try {
                // Bukkit.callSyncMethod runs the reads on the server thread, and get() blocks this
                // thread until they finish. The ids therefore come from before the break is
                // applied.
                Bukkit.getScheduler().callSyncMethod(reference, new Callable<Object>() {
                    @Override
                    @Nullable
                    public Object call() throws Exception {
                        ids[0] = block.getRelative(BlockFace.UP).getTypeId();
                        ids[1] = block.getRelative(BlockFace.DOWN).getTypeId();
                        ids[2] = block.getRelative(BlockFace.NORTH).getTypeId();
                        ids[3] = block.getRelative(BlockFace.EAST).getTypeId();
                        ids[4] = block.getRelative(BlockFace.SOUTH).getTypeId();
                        ids[5] = block.getRelative(BlockFace.WEST).getTypeId();
                        return null;
                    }
                }).get();
            } catch (InterruptedException|ExecutionException e) {
                logger.log(Level.SEVERE, "Error detecting sympathetic block breaks", e);
            }

            // Queued rather than run now, so the comparison happens on the server thread on a
            // later tick, after the world has had time to change. Each neighbour whose id differs
            // gets an #all event under the breaker's name.
            futuretasks.add(new Runnable() {
                @Override
                public void run() {
                    // release protection on neighbours that changed after the break
                    if (block.getRelative(BlockFace.UP).getTypeId() != ids[0])
                        markBlock(block.getRelative(BlockFace.UP));
                    if (block.getRelative(BlockFace.DOWN).getTypeId() != ids[1])
                        markBlock(block.getRelative(BlockFace.DOWN));
                    if (block.getRelative(BlockFace.NORTH).getTypeId() != ids[2])
                        markBlock(block.getRelative(BlockFace.NORTH));
                    if (block.getRelative(BlockFace.EAST).getTypeId() != ids[3])
                        markBlock(block.getRelative(BlockFace.EAST));
                    if (block.getRelative(BlockFace.SOUTH).getTypeId() != ids[4])
                        markBlock(block.getRelative(BlockFace.SOUTH));
                    if (block.getRelative(BlockFace.WEST).getTypeId() != ids[5])
                        markBlock(block.getRelative(BlockFace.WEST));
                }

                // Logs the neighbour's current type and data with #all, so parseResults treats it
                // as unprotected until a newer event is logged there.
                void markBlock(Block tomark) {
                    token.logEvent(tomark.getWorld().getName(), tomark.getX(), tomark.getY(), tomark.getZ(),
                            (byte) 0, playerName, tomark.getTypeId(), tomark.getData(), "#all");
                }
            });
        } else {
            // In this branch vr comes from checkBlockRadius, which passes back the owner of the
            // last position it checked rather than the owner of the broken block.
            ValidityResult vr = checkBlockRadius(world, x, y, z, event.player, playerName, true);
            if (vr.fail) {
                event.setCancelled(true);
                event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, this block is protected by " + vr.owner);
            } else {
                // An unowned block gets #all when protect-natural-breaks is not 'true'. In every
                // other case ids in no-protect-break get #all and anything else gets the breaker's
                // flags. Unlike the erasure branch, an owned block is not automatically released.
                String perm = vr.owner == null && !(conf.data.getProperty("protect-natural-breaks").equals("true"))
                        ? "#all" : noProtectBreak.contains(event.oldState.getTypeId()) ? "#all" : getDBFlags(playerName);
                if (perm != null) {
                    token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), (byte) 0,
                            playerName, event.getFutureData().id, event.getFutureData().data, perm);
                }
            }
        }
    }

    /**
     * Emptying a bucket is handled as a placement, and the event's future id is the one checked
     * against no-protect-place.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public static void onBucketEmpty(AsyncBucketEmptyEvent event) {
        if (!DBActive) return;
        String playerLower = event.player.getName().toLowerCase();
        handleBlockPlace(event.block.getWorld().getName(), playerLower,
                noProtectPlace.contains(event.getFutureData().id) ? "#all" : getDBFlags(playerLower), event);
    }


    /**
     * Filling a bucket removes a block, so it follows the break path.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public static void onBucketFill(AsyncBucketFillEvent event) {
        if (DBActive) handleBlockBreak(event);
    }

    /**
     * Growth is allowed only if no block of the structure, and no position within the radius of
     * one, is protected from the grower. Each block is then logged with its own permission: #all
     * for ids in no-protect-place, otherwise the grower's flags.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public static void onStructureGrow(AsyncStructureGrowEvent event) {
        if (!DBActive) return;

        String playerName = event.player.getName().toLowerCase();
        Coord[] temp = new Coord[event.getBlocks().size()];
        int counter = 0;
        for (BlockState bs : event.getBlocks())
            temp[counter++] = new Coord(bs.getX(), bs.getY(), bs.getZ());

        // The world is taken from the first block of the structure.
        ValidityResult vr = checkBlocksRadius(event.getBlocks().get(0).getWorld().getName(), temp,
                event.player, playerName);
        if (vr.fail) {
            event.setCancelled(true);
            event.player.sendMessage(ChatColor.RED
                    + "[MyBlock] Sorry, a block of the attempted structure is protected by " + vr.owner);
        } else {
            for (BlockState bs : event.getBlocks()) {
                String perm = noProtectPlace.contains(bs.getTypeId()) ? "#all" : getDBFlags(playerName);
                if (perm != null) {
                    token.logEvent(bs.getWorld().getName(), bs.getX(), bs.getY(), bs.getZ(), (byte) 0,
                            playerName, bs.getTypeId(), bs.getRawData(), perm);
                }
            }
        }
    }


    /**
     * Only the block itself is checked, with includePublic true so that #public lets anyone use
     * it. Friends of the owner pass and everyone else is cancelled. Players with myblock.ignore
     * skip the lookup entirely.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public static void onPlayerInteract(AsyncBlockInteractEvent event) {
        if (!DBActive) return;
        if (event.player.hasPermission("myblock.ignore")) return;

        Block block = event.block;
        String playerName = event.player.getName().toLowerCase();

        // Asks for the two newest matching events at the block. parseResults needs the second one
        // when the newest is a block event preceded by a permission event.
        SimpleSearchResult ssr = wf.searchN(2, "-w " + block.getWorld().getName() + " -l "
                + Integer.toString(block.getX()) + ','
                + Integer.toString(block.getY()) + ','
                + Integer.toString(block.getZ())
                + (environment() ? " -p !environment" : "")
                + " -e myblock_permission_event" + getBlockEvents());
        ValidityResult vr = parseResults(ssr, playerName, true);

        if (vr.fail) {
            if (friendCache.containsKey(vr.owner) && friendCache.get(vr.owner).contains(playerName))
                return; // friends of the owner may interact
            event.setCancelled(true);
            event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, this block is protected by " + vr.owner);
        }
    }


    /**
     * Check if blocks are valid based on radius-based algorithm
     */
    private static ValidityResult checkBlocksRadius(String world, Coord[] coords, Player player, String playerName) {
        // Collects every position to check: each coordinate plus each radius offset around it,
        // deduplicated so overlapping neighbourhoods are queried once. For a door at radius 1 each
        // half gives 7 positions, but each half lies in the other's set, so 12 distinct positions
        // are queried.
        if (player.hasPermission("myblock.ignore")) return new ValidityResult(false, null); // ignore quickly

        Set<Coord> distillation = new HashSet<>();
        for (Coord coord : coords) {
            distillation.add(coord);
            for (int i = 0; i < x.length; i++)
                distillation.add(new Coord(coord.x + x[i], coord.y + y[i], coord.z + z[i]));
        }

        ValidityResult vr = null;
        for (Coord coord : distillation) {
            vr = checkBlock(world, coord.x, coord.y, coord.z, player, playerName, false);
            if (vr.fail) {
                if (friendCache.containsKey(vr.owner) && friendCache.get(vr.owner).contains(playerName))
                    continue;
                return vr;
            }
        }
        // Reports a pass carrying the owner of the last position checked; HashSet iteration order
        // decides which position that is.
        return new ValidityResult(false, vr.owner);
    }

    /**
     * Checks the radius offsets around one position, and the position itself when includeOrigin is
     * true, and returns the first failing result. checkBlock already lets friends of the owner
     * pass.
     */
    private static ValidityResult checkBlockRadius(String world, int bx, int by, int bz, Player player,
                                                   String playerName, boolean includeOrigin) {
        if (player.hasPermission("myblock.ignore")) return new ValidityResult(false, null); // ignore quickly

        ValidityResult vr = null;
        if (includeOrigin) {
            vr = checkBlock(world, bx, by, bz, player, playerName, false);
            if (vr.fail) {
                if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName))
                    return vr;
            }
        }
        for (int i = 0; i < x.length; i++) {
            vr = checkBlock(world, bx + x[i], by + y[i], bz + z[i], player, playerName, false);
            if (vr.fail) {
                if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName))
                    return vr;
            }
        }
        // vr is null only when includeOrigin is false and the radius yields no offsets, as with a
        // search-radius below 1.
        return new ValidityResult(false, vr == null ? null : vr.owner);
    }

    /**
     * Check if block is valid
     * @param forceName whether to evaluate when the player has ignore permission
     */
    private static ValidityResult checkBlock(String world, int x, int y, int z, Player player, String playerName,
                                             boolean forceName) {
        // Looks up the two newest matching events at one position and decides with parseResults.
        // Positions with y below 0 or above 255 are never protected and are not queried.
        boolean ignores = player.hasPermission("myblock.ignore");
        // Without forceName, players with myblock.ignore pass without a query.
        if ((!forceName && ignores) || y < 0 || y > 255) return new ValidityResult(false, null);
        SimpleSearchResult ssr = wf.searchN(2, "-w " + world + " -l "
                + Integer.toString(x) + ',' + Integer.toString(y) + ',' + Integer.toString(z)
                + (environment() ? " -p !environment" : "")
                + " -e myblock_permission_event" + getBlockEvents());
        // includePublic is false: #public does not let others build around or break a block, it
        // only opens interaction.
        ValidityResult vr = parseResults(ssr, playerName, false);
        if (ignores) return new ValidityResult(false, vr.owner); // still report the owner
        if (vr.fail) {
            // A friend of the owner passes.
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) return vr;
        }
        return new ValidityResult(false, vr.owner);
    }



    /**
     * Converts radius to a list of coordinates to check
     */
    private static void crunchRadius(double radius) {
        // Breadth-first flood from the origin that keeps every integer point within the radius.
        // The radius is squared here so distances compare without a square root. Radius 1 gives
        // the 6 face neighbours. Radius 1.5 (2.25 squared) also takes the 12 points like (1,1,0)
        // at squared distance 2, for 18 offsets, while corners like (1,1,1) at 3 stay out.
        radius *= radius;
        Set<Coord> values = new HashSet<>();
        Queue<Coord> nodes = new LinkedList<>();
        Coord origin = new Coord(0, 0, 0);
        nodes.add(origin);

        // values.add returns false for a point already reached, so each point expands only once.
        // Points outside the radius are never expanded, which ends the flood.
        while (!nodes.isEmpty()) {
            Coord node = nodes.poll();
            if (node.x * node.x + node.y * node.y + node.z * node.z <= radius) {
                if (values.add(node)) {
                    nodes.add(new Coord(node.x + 1, node.y, node.z));
                    nodes.add(new Coord(node.x - 1, node.y, node.z));
                    nodes.add(new Coord(node.x, node.y + 1, node.z));
                    nodes.add(new Coord(node.x, node.y - 1, node.z));
                    nodes.add(new Coord(node.x, node.y, node.z + 1));
                    nodes.add(new Coord(node.x, node.y, node.z - 1));
                }
            }
        }
        // The origin is removed so that callers decide whether to check the centre. A radius below
        // 1 leaves all three arrays empty.
        values.remove(origin);
        x = new int[values.size()];
        y = new int[values.size()];
        z = new int[values.size()];

        int counter = 0;
        for (Coord coord : values) {
            x[counter] = coord.x;
            y[counter] = coord.y;
            z[counter] = coord.z;
            ++counter;
        }
    }

    /**
     * Immutable integer point used as a set element. Its equals and hashCode compare values, so
     * equal coordinates collapse in the HashSets of crunchRadius and checkBlocksRadius.
     */
    private static class Coord {
        final int x;
        final int y;
        final int z;

        public Coord(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Coord that = (Coord) o;

            return x == that.x && y == that.y && z == that.z;
        }

        @Override
        public int hashCode() {
            // (1,2,3) hashes to (1*31+2)*31+3 = 1026.
            int result = x;
            result = 31 * result + y;
            result = 31 * result + z;
            return result;
        }
    }




    /**
     * Returns whether the player is denied by the logged permissions
     */
    private static ValidityResult parseResults(SimpleSearchResult ssr, String playerName, boolean includePublic) {
        // Decides from up to two events at one position, newest first, whether playerName is
        // refused. Query errors and positions with no events pass with no owner, and the player's
        // own newest event passes. A newest permission event is decided by its list. A newest
        // block event by someone else is decided by the permission event just before it, if there
        // is one; otherwise the player is refused.
        if (ssr.errors != null) {
            logger.log(Level.SEVERE, "There was an error querying WatchFox for block data");
            for (String error : ssr.errors)
                logger.log(Level.SEVERE, error);
            return new ValidityResult(false, null);
        }
        if (ssr.results.length == 0) return new ValidityResult(false, null); // no blocks == no protection
        // The event with the larger number is taken as the newer one.
        if (ssr.results.length == 2 && ssr.results[1].number > ssr.results[0].number) {
            NumberedSimpleEvent temp = ssr.results[0]; // put the newest event first
            ssr.results[0] = ssr.results[1];
            ssr.results[1] = temp;
        }
        // The player's own newest event always passes, with the player reported as owner.
        if (ssr.results[0].player.equals(playerName)) return new ValidityResult(false, ssr.results[0].player);
        if (ssr.results[0].getPrimaryEventName().equals("myblock_permission_event")) {
            // newest log is a permission event
            for (String perm : COMMA_PATTERN.split(ssr.results[0].getMiscAsString())) {
                // A list of '#public,bob' lets bob through in both modes and everyone else only
                // when includePublic is true. The '' written by a flagless mark lets no one
                // through except its author, who passes at the earlier check.
                if (perm.equals("#all")) return new ValidityResult(false, ssr.results[0].player);
                if (includePublic) if (perm.equals("#public")) return new ValidityResult(false, ssr.results[0].player);
                if (perm.equals(playerName)) return new ValidityResult(false, ssr.results[0].player);
            }
            // No token matched, so the player is refused and the permission event's author is
            // reported as owner.
            return new ValidityResult(true, ssr.results[0].player);
        }
        if (ssr.results.length != 2) return new ValidityResult(true, ssr.results[0].player); // single block event by
                                                                                            // another player
        if (!ssr.results[1].getPrimaryEventName().equals("myblock_permission_event"))
            return new ValidityResult(true, ssr.results[0].player); // no permission event precedes the block event
        // The older permission event's list decides for the newer block event after it, and that
        // permission event's author is reported as owner.
        for (String perm : COMMA_PATTERN.split(ssr.results[1].getMiscAsString())) {
            if (perm.equals("#all")) return new ValidityResult(false, ssr.results[1].player);
            if (includePublic) if (perm.equals("#public")) return new ValidityResult(false, ssr.results[1].player);
            if (perm.equals(playerName)) return new ValidityResult(false, ssr.results[1].player);
        }
        return new ValidityResult(true, ssr.results[1].player);
    }


    /**
     * Holds result from checkBlock*
     */
    public static class ValidityResult {
        /**
         * fail true means the action must be refused. owner is the player whose events decided the
         * result, or null when there was no data, when the query failed, or when an
         * ignore-permission player passed without a lookup.
         */
        public final boolean fail;
        public final String owner;

        public ValidityResult(boolean fail, @Nullable String owner) {
            this.fail = fail;
            this.owner = owner;
        }
    }
}
