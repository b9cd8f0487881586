/*
 * Implements block protection on top of the WatchFox history service. A block's owner is read from
 * its most recent logged events. Each player's sharing settings are kept in two in-memory maps,
 * loaded from and saved to properties files under plugins/MyBlock. onLoad fetches WatchFox,
 * registers a custom permission event type and loads both maps; onEnable then hooks the event
 * listener and the /myblock command executor. Commands go through execute to one handler per
 * subcommand, which edits a map and schedules an asynchronous file rewrite. Block events go
 * through checkBlock and parseResults, which query WatchFox and cancel the event when another
 * player owns the block, and allowed edits are tagged with the player's flags through a logged
 * permission event.
 */
package net.welsarel.mc.myblock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.welsarel.mc.asyncblockevents.api.AsyncBlockBreakEvent;
import net.welsarel.mc.asyncblockevents.api.AsyncBlockEvent;
import net.welsarel.mc.asyncblockevents.api.AsyncBlockInteractEvent;
import net.welsarel.mc.asyncblockevents.api.AsyncBlockPlaceEvent;
import net.welsarel.mc.asyncblockevents.api.AsyncBucketEmptyEvent;
import net.welsarel.mc.asyncblockevents.api.AsyncBucketFillEvent;
import net.welsarel.mc.asyncblockevents.api.AsyncStructureGrowEvent;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.SimpleBlock;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleRollbackAgent;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;
import net.welsarel.mc.watchfox.api.WatchFoxInterface;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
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

public class MyBlock extends JavaPlugin implements Listener {

    /**
     * Commas separate names in both the properties values and the logged permission strings, so
     * user input is stripped of them. The '#' pattern is stripped as well, so a typed name can
     * never equal the "#all" or "#public" mode markers.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    private static final Pattern OCTO_PATTERN = Pattern.compile("#");

    /**
     * Starts true and is cleared only by the WatchFox stop handler registered in onLoad. Every
     * event handler checks it first and does nothing once it is false. It is volatile because it
     * is written from the stop callback and read by the async event handlers.
     */
    private volatile boolean DBActive = true;
    /**
     * Maps a lowercased owner name to a synchronized set holding guest names plus at most one of
     * the markers "#all" or "#public". A missing key means private with no guests. In that case
     * getDBFlags returns null and new blocks are not tagged with a permission event.
     */
    static ConcurrentHashMap<String, Set<String>> flagCache;
    /**
     * Maps a lowercased owner name to the lowercased names of friends. Friends bypass that owner's
     * protection in checkBlock and onPlayerInteract, whatever the per-block flags say.
     */
    static ConcurrentHashMap<String, Set<String>> friendCache;
    static WatchFoxInterface wf;
    static Logger logger;
    /**
     * Set in onLoad and passed as the owning plugin to every asynchronous task this class
     * schedules, so it must be assigned before any command or write runs.
     */
    static MyBlock reference;
    /**
     * Handle returned by WatchFox's registerPlugin. It is used to log every
     * myblock_permission_event, both from the event processors and from the mark command.
     */
    static PluginToken token;


    /**
     * Runs before onEnable. It obtains WatchFox through the plugin manager and casts it, so
     * WatchFox must already be loaded, and it fills the static fields that all later code relies
     * on.
     */
    @Override
    public void onLoad() {
        wf = (WatchFoxInterface) Bukkit.getPluginManager().getPlugin("WatchFox");
        logger = getLogger();
        reference = this;

        // Once WatchFox reports it is stopping, clearing DBActive makes every event handler let
        // events through unchecked instead of querying a service that is gone.
        wf.registerStopHandler(new Runnable() {
            @Override
            public void run() {
                logger.log(Level.SEVERE, "WatchFox is reporting it is shutting down. MyBlock functionality will no longer be active!");
                DBActive = false;
            }
        });

        // The token must exist before registerAction below and before any logEvent call in
        // commands or handlers.
        token = wf.registerPlugin("myblock");


        // Any of these names refers to the permission events that parseResults and the WatchFox
        // queries later look for as "myblock_permission_event".
        String[] alias = {"myblock_permission_event", "mb_permission_event", "mb_perm"};
        token.registerAction(alias, (byte)0, false, new EventTranslator() {

            @Override
            public String translate(SimpleEvent event) {
                // The misc string is the perm value built by getDBFlags or mark: exactly "#all", a
                // string starting with "#public", or a comma-joined guest list.
                String string = event.getMiscAsString();

                if (string.equals("#all")) {
                    return "Block permission given to everyone";

                } else if (string.startsWith("#public")) {
                    // "#public" is seven characters, so a length of 7 means public with no guest
                    // names. Otherwise the text after that prefix is appended to the message.
                    if (string.length() == 7) {
                        return "Public use permission set";
                    } else {
                        return "Public use permission set, block permission given to " + string.substring(7);
                    }

                } else {
                    return "Block permission given to " + string;
                }
            }
        }, new SimpleRollbackAgent() {

            // The rollback agent's hooks return null without doing any work.
            @Override
            public String[] getBlacklist() {
                return null;
            }

            @Override
            public SimpleBlock previewRollback(SimpleEvent event) {
                return null;
            }

            @Override
            public SimpleBlock rollback(SimpleEvent event) {
                return null;
            }

            @Override
            public SimpleBlock replay(SimpleEvent event) {
                return null;
            }
        });

        // The directory must exist before loadFlags and loadFriends look for their files and
        // before the async writers create them.
        File dir = new File("plugins/MyBlock");
        dir.mkdirs();

        // Both maps are built here rather than in onEnable, so they are ready before commands or
        // events can reach them.
        loadFlags();
        loadFriends();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onEnable() {
        // The class registers itself as the listener, which activates the @EventHandler methods
        // below.
        Bukkit.getPluginManager().registerEvents(this, this);

        getCommand("myblock").setExecutor(executor);
    }

    @Override
    public void onDisable() {

    }

    /*
    --------------------------------------------------------------------------------------------------------------
     Flag Methods
    --------------------------------------------------------------------------------------------------------------
     */

    private static void loadFlags() {
        // Rebuilds flagCache from flags.properties, one key per lowercased owner with a
        // comma-joined value. A missing file or a read failure yields an empty map, so flagCache
        // is never left null after onLoad.
        Properties props = new Properties();
        File file = new File("plugins/MyBlock/flags.properties");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
                // The map is replaced only after props.load succeeds. If the load throws, the
                // catch block still installs an empty map.
                flagCache = new ConcurrentHashMap<>();

                for (Map.Entry entry : props.entrySet()) {
                    // Each set is synchronized because commands mutate it while async writers and
                    // event handlers read it. The writers also lock it explicitly while iterating.
                    final Set<String> values = Collections.synchronizedSet(new HashSet<String>());
                    flagCache.put((String)entry.getKey(), values);

                    // Empty pieces are dropped. For example "bob,,amy" gives {bob, amy}, and an
                    // empty value keeps the key with an empty set.
                    for (String flag : COMMA_PATTERN.split((String)entry.getValue())) {
                        if (!flag.isEmpty()) {
                            values.add(flag);
                        }
                    }
                }
            } catch (IOException e) {
                // On a failed read every flag setting is discarded for this run. The next
                // writeFlags then overwrites the file with only what is set afterwards.
                logger.log(Level.SEVERE, "Unable to load flags list", e);
                flagCache = new ConcurrentHashMap<>();
            }

        } else {
            flagCache = new ConcurrentHashMap<>();
        }
    }

    private static void writeFlags() {
        // Serialises flagCache on a scheduler worker thread so the command thread does not wait on
        // file I/O. Every call rewrites the whole file from the current map contents.
        Bukkit.getScheduler().scheduleAsyncDelayedTask(reference, new Runnable() {
            @Override
            public void run() {
                Properties props = new Properties();
                StringBuilder sb = new StringBuilder();

                // Build the string
                for (Map.Entry<String, Set<String>> entry : flagCache.entrySet()) {
                    // Iterating a Collections.synchronizedSet requires holding its lock by hand,
                    // otherwise a concurrent add or remove could throw during the loop.
                    synchronized(entry.getValue()) {
                        for (String flag : entry.getValue()) {
                            sb.append(flag).append(',');
                        }
                        // Removes the trailing comma. For example {bob, amy} builds "bob,amy," and
                        // stores "bob,amy". An empty set stays "" and is still written as a key.
                        if (sb.length() > 0) {
                            sb.delete(sb.length()-1, Integer.MAX_VALUE);
                        }
                        props.setProperty(entry.getKey(), sb.toString());
                        // One builder is reused for all entries, so it is emptied before the next
                        // owner's names are appended.
                        sb.delete(0, Integer.MAX_VALUE);
                    }
                }

                // Truncates and rewrites the file each time, so a later write fully replaces an
                // earlier one.
                try (FileOutputStream out = new FileOutputStream("plugins/MyBlock/flags.properties")) {
                    props.store(out, "MyBlock flags list");
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Unable to save flags list", e);
                }
            }
        });
    }

    /**
     * Builds the permission string logged for blocks this owner places. Returns null when the
     * owner has no entry. "#all" wins over everything and drops the guest names. Otherwise
     * "#public," comes first, followed by guests. For example {amy, #public, bob} gives
     * "#public,amy,bob" with guests in set order, and an existing but empty set gives "".
     */
    private static String getDBFlags(String userLower) {
        final Set<String> flags = flagCache.get(userLower);
        if (flags == null) {
            return null;
        } else {
            synchronized (flags) {
                // The lock is held for the whole read so the contains checks and the loop see one
                // consistent set.
                if (flags.contains("#all")) {
                    return "#all";
                } else {
                    StringBuilder sb;
                    // "#public" is emitted first so the translator's startsWith("#public") test
                    // recognises it. The loop below skips it to avoid listing it twice.
                    if (flags.contains("#public")) {
                        sb = new StringBuilder("#public,");
                    } else {
                        sb = new StringBuilder();
                    }
                    for (String flag : flags) {
                        if (!flag.equals("#public")) {
                            sb.append(flag).append(',');
                        }
                    }
                    // Drops the trailing comma, whether it came from the "#public," prefix or from
                    // the last guest.
                    if (sb.length() > 0) {
                        sb.delete(sb.length() - 1, Integer.MAX_VALUE);
                    }
                    return sb.toString();
                }
            }
        }
    }

    /*
    --------------------------------------------------------------------------------------------------------------
     Friends Methods
    --------------------------------------------------------------------------------------------------------------
     */

    private static void loadFriends() {
        // Same loading scheme as loadFlags, but for friends.properties into friendCache. Values
        // are comma-joined friend names, and a missing or unreadable file gives an empty map.
        Properties props = new Properties();
        File file = new File("plugins/MyBlock/friends.properties");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
                friendCache = new ConcurrentHashMap<>();

                for (Map.Entry entry : props.entrySet()) {
                    final Set<String> values = Collections.synchronizedSet(new HashSet<String>());
                    friendCache.put((String)entry.getKey(), values);

                    for (String friend : COMMA_PATTERN.split((String)entry.getValue())) {
                        if (!friend.isEmpty()) {
                            values.add(friend);
                        }
                    }
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Unable to load friends list", e);
                friendCache = new ConcurrentHashMap<>();
            }

        } else {
            friendCache = new ConcurrentHashMap<>();
        }
    }

    private static void writeFriends() {
        // Same asynchronous full rewrite as writeFlags, reading friendCache and writing
        // friends.properties.
        Bukkit.getScheduler().scheduleAsyncDelayedTask(reference, new Runnable() {
            @Override
            public void run() {
                Properties props = new Properties();
                StringBuilder sb = new StringBuilder();

                // Build the string
                for (Map.Entry<String, Set<String>> entry : friendCache.entrySet()) {

                    // Locks each synchronized set while iterating it, as the set wrapper requires.
                    synchronized(entry.getValue()) {
                        for (String friend : entry.getValue()) {
                            sb.append(friend).append(',');
                        }
                        if (sb.length() > 0) {
                            sb.delete(sb.length()-1, Integer.MAX_VALUE);
                        }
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

    /*
    --------------------------------------------------------------------------------------------------------------
     Commands
    --------------------------------------------------------------------------------------------------------------
     */

    private static final CommandExecutor executor = new CommandExecutor() {

        // Player senders pass through unchanged. The console may only use "override", which
        // supplies a target player, so execute receives a null player only on that path.
        public boolean onCommand(CommandSender sender, Command command, String s, String[] args) {
            Player player = null;

            if (sender instanceof Player) {
                player = (Player)sender;
            } else {
                // An empty branch lets the console's override fall through to execute with player
                // still null.
                if (args.length != 0 && args[0].equalsIgnoreCase("override")) {
                    // Do nothing
                } else {
                    sender.sendMessage(ChatColor.RED + "The console only supports the override command");
                    return false;
                }
            }

            // Returns true so Bukkit does not print the command's usage text after execute has
            // replied itself.
            execute(player, sender, args);
            return true;
        }
    };

    /**
     * Dispatches a subcommand. `user` is the player whose settings are read or changed, while
     * `output` receives the messages and is the sender whose permissions the handlers check. With
     * no arguments it shows help.
     */
    private static void execute(Player user, CommandSender output, String[] args) {
        if (args.length == 0) {
            help(user, output);
        } else {
            // Lowercasing in place makes subcommand names case-insensitive. It also modifies the
            // caller's array.
            args[0] = args[0].toLowerCase();
            // The remaining arguments after the subcommand name, for example {"addfriend", "bob",
            // "amy"} gives {"bob", "amy"}.
            String[] cut = Arrays.copyOfRange(args, 1, args.length);

            switch(args[0]) {

                case "override" : {
                    override(output, cut);
                    break;
                }

                case "mark" : {
                    mark(user, output, cut);
                    break;
                }

                case "help" : {
                    help(user, output);
                    break;
                }

                case "list" : {
                    list(user, output, true);
                    break;
                }

                case "all" : {
                    all(user, output);
                    break;
                }

                case "public" : {
                    publicF(user, output);
                    break;
                }

                case "private" : {
                    privateF(user, output);
                    break;
                }

                case "addfriend" : {
                    addFriend(user, output, cut);
                    break;
                }

                case "delfriend" : {
                    delFriend(user, output, cut);
                    break;
                }

                case "clearfriends" : {
                    clearFriends(user, output);
                    break;
                }

                case "addguest" : {
                    addGuest(user, output, cut);
                    break;
                }

                case "delguest" : {
                    delGuest(user, output, cut);
                    break;
                }

                case "clearguests" : {
                    clearGuests(user, output);
                    break;
                }

                default: {
                    output.sendMessage(ChatColor.RED + "Unrecognized command. Try /mb help if you need help");
                }
            }
        }
    }

    /**
     * Lets a sender with myblock.override act on another online player's settings. Permission
     * checks in the dispatched handler still use the original sender, because it stays the output.
     */
    private static void override(final CommandSender user, String[] args) {
        if (!user.hasPermission("myblock.override")) {
            user.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        if (args.length == 0) {
            user.sendMessage(ChatColor.RED + "Must have player as an argument");
            return;
        } else {
            // Only online players are found here, so offline owners cannot be targeted.
            final Player player = Bukkit.getPlayer(args[0]);
            if (player == null) {
                user.sendMessage(ChatColor.RED + "Specified player is invalid");
                return;
            } else {
                // Recurses into execute with the target as user. For example "/mb override bob
                // list" runs list for bob and sends the reply to the caller.
                execute(player, user, Arrays.copyOfRange(args, 1, args.length));
            }
        }
    }

    /**
     * Tags every block in the caller's WorldEdit selection that already has history with a
     * permission event owned by `user`. `args[0]` picks the mode: none or "private" uses the
     * owner's current flags, "public" uses "#public" and "all" uses "#all".
     */
    private static void mark(final Player user, final CommandSender output, final String[] args) {
        if (!output.hasPermission("myblock.mark")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        // The selection is read from `output`, so this path needs a player sender, even when
        // `user` was swapped in by override.
        if (!(output instanceof Player)) {
            output.sendMessage(ChatColor.RED + "You must be a player to run this command");
            return;
        }

        // getVectors reports problems through `error`. Only when it is null are `vectors` used
        // below.
        final WorldEditInterfacer.WEIResult result = WorldEditInterfacer.getVectors((Player)output);
        if (result.error != null) {
            output.sendMessage(ChatColor.RED + result.error);
            return;
        }

        // The WatchFox lookups run once per selected block, so the loop runs on a scheduler thread
        // instead of the command thread.
        Bukkit.getScheduler().scheduleAsyncDelayedTask(reference, new Runnable() {
            @Override
            public void run() {
                // Get the player name as needed
                final String playerLower = user.getName().toLowerCase();

                // Get the perm string
                final String perm;
                // With no stored flags the perm string is "", a permission event listing nobody,
                // so parseResults denies everyone but the owner.
                if (args.length == 0 || args[0].equalsIgnoreCase("private")) {
                    String dbFlags = getDBFlags(playerLower);
                    perm = dbFlags == null ? "" : dbFlags;
                } else if (args[0].equalsIgnoreCase("public")) {
                    perm = "#public";
                } else if (args[0].equalsIgnoreCase("all")){
                    perm = "#all";
                } else {
                    // Nothing has been logged when this branch returns, so an unknown mode marks
                    // zero blocks.
                    output.sendMessage(ChatColor.RED + "An incorrect flag type was specified");
                    return;
                }

                // Log a permission event for every block that has recorded history
                int count = 0;
                // Each block is searched for its single latest matching event. A failed query is
                // logged and that block is skipped without stopping the loop.
                for (Block block : result.vectors) {
                    SimpleSearchResult ssr = wf.searchN(1, "-l " + Integer.toString(block.getX()) + ',' +
                            Integer.toString(block.getY()) + ',' + Integer.toString(block.getZ()) + " -p !environment " +
                            "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                            "watchfox_bucket_empty myblock_permission_event");

                    if (ssr.errors != null) {
                        MyBlock.logger.log(Level.SEVERE, "There was an error querying WatchFox for block data");
                        for (String error : ssr.errors) {
                            MyBlock.logger.log(Level.SEVERE, error);
                        }
                    } else {
                        // Blocks with no history are not marked, because a lone permission event
                        // would assign ownership of untouched terrain. Only marked blocks add to
                        // the count that is reported.
                        if (ssr.results.length > 0) {
                            token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), (byte)0, playerLower, 0, (byte)0, perm);
                            count++;
                        }
                    }
                }

                output.sendMessage(ChatColor.GREEN.toString() + count + " blocks successfully marked");
            }
        });
    }

    /**
     * The header is sent to anyone holding myblock.help. Each command line is then shown only if
     * `user`, the player being acted for, holds that command's permission.
     */
    private static void help(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.help")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        output.sendMessage(ChatColor.GRAY + "===============" + ChatColor.DARK_BLUE + "My" + ChatColor.DARK_GRAY + "Block" + ChatColor.DARK_BLUE + " Help" + ChatColor.GRAY + "===============");
        if (user.hasPermission("myblock.help")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "help " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "View this help dialog");
        }
        if (user.hasPermission("myblock.list")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "list " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "List your current flag settings");
        }
        if (user.hasPermission("myblock.all")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "all " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "Flag blocks as no-protect");
        }
        if (user.hasPermission("myblock.public")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "public " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "Flag blocks as public access");
        }
        if (user.hasPermission("myblock.private")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "private " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "Flag blocks as private");
        }
        if (user.hasPermission("myblock.addfriend")) {
        output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "addfriend " + ChatColor.BLUE + "USER... " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "Add a friend");
        }
        if (user.hasPermission("myblock.delfriend")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "delfriend " + ChatColor.BLUE + "USER... " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "Remove a friend");
        }
        if (user.hasPermission("myblock.clearfriends")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "clearfriends " + ChatColor.DARK_GRAY +"--" + " " + ChatColor.GRAY + "Clear all friends");
        }
        if (user.hasPermission("myblock.addguest")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "addguest " + ChatColor.BLUE + "USER... " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "Add a guest");
        }
        if (user.hasPermission("myblock.delguest")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "delguest " + ChatColor.BLUE + "USER... " + ChatColor.DARK_GRAY + "--" + " " + ChatColor.GRAY + "Remove a guest");
        }
        if (user.hasPermission("myblock.clearguests")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "clearguests " + ChatColor.DARK_GRAY +"--" + " " + ChatColor.GRAY + "Clear all guests");
        }
        if (user.hasPermission("myblock.override")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "override " + ChatColor.BLUE + "USER " + ChatColor.DARK_GRAY + '[' + ChatColor.BLUE + "ARGS" + ChatColor.DARK_GRAY + "] -- " + ChatColor.GRAY + "Execute " +  "as USER");
        }
        if (user.hasPermission("myblock.mark")) {
            output.sendMessage(ChatColor.DARK_BLUE + "/mb " + ChatColor.GRAY + "mark " + ChatColor.DARK_GRAY + '[' + ChatColor.BLUE + "ARG" + ChatColor.DARK_GRAY + "] --" + " " + ChatColor.GRAY + "Mark blocks with WorldEdit");
        }
    }

    /**
     * Reports the owner's mode, guests and friends to `output`. `check` is false when called after
     * a change, because the calling command already checked its own permission.
     */
    private static void list(Player user, CommandSender output, boolean check) {
        if (check && !output.hasPermission("myblock.list")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        // Optimization: compute these only once
        final String userStringSubVerb, userStringPos;
        // When someone views another player through override, the text switches to third person,
        // for example "bob has" and "bob's" instead of "You have" and "Your".
        if (user.equals(output)) {userStringSubVerb = "You have"; userStringPos = "Your";}
        else {userStringSubVerb = user.getName() + " has"; userStringPos = user.getName() + "'s";}
        String userLower = user.getName().toLowerCase();

        // No flag entry means private with no guests. privateF and delGuest remove the key once
        // its set is empty, so this is the usual private case.
        Set<String> flags;
        // Get flags status
        if (!flagCache.containsKey(userLower)) {
            output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked " + ChatColor.BLUE + "private");
            output.sendMessage(ChatColor.GRAY + userStringSubVerb + ' ' + ChatColor.BLUE + '0' + ChatColor.GRAY + " guests defined");
        } else {
            flags = flagCache.get(userLower);

            // Number of mode flags to leave out of the guest count
            int count;
            // The mode marker is part of the set, so it is subtracted from the size to get the
            // guest count. For example {#public, amy} shows 1 guest.
            if (flags.contains("#all")) {
                output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked " + ChatColor.BLUE + "no-protection");
                count = 1;
            } else if (flags.contains("#public")) {
                output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked " + ChatColor.BLUE + "public");
                count = 1;
            } else {
                output.sendMessage(ChatColor.GRAY + userStringPos + " blocks are being marked " + ChatColor.BLUE + "private");
                count = 0;
            }

            // Create and output number of guests
            StringBuilder sb = new StringBuilder(ChatColor.GRAY.toString()).append(userStringSubVerb);
            // The names below are each followed by ", ".
            sb.append(' ').append(ChatColor.BLUE).append(flags.size() - count).append(ChatColor.GRAY).append(" guests defined: ");
            for (String flag : flags) {
                if (!flag.equals("#all") && !flag.equals("#public")) {
                    sb.append(ChatColor.BLUE).append(flag).append(ChatColor.GRAY).append(", ");
                }
            }
            // Cuts the last two characters. That removes the final ", ", or when there are no
            // guests the ": " after "guests defined". For example {#all} prints "0 guests
            // defined".
            sb.delete(sb.length() - 2, Integer.MAX_VALUE);
            output.sendMessage(ChatColor.GRAY + sb.toString());
        }

        // Get friends status
        if (!friendCache.containsKey(userLower)) {
            output.sendMessage(ChatColor.GRAY + userStringSubVerb + ' ' + ChatColor.BLUE + '0' + ChatColor.GRAY + " friends defined");
        } else {

            // Create and output number of friends
            StringBuilder sb = new StringBuilder(ChatColor.GRAY.toString()).append(userStringSubVerb);
            // Every friend set entry is a name, so the set size is the friend count directly.
            sb.append(' ').append(ChatColor.BLUE).append(friendCache.get(userLower).size()).append(ChatColor.GRAY).append(" friends defined: ");
            for (String friend : friendCache.get(userLower)) {
                sb.append(ChatColor.BLUE).append(friend).append(ChatColor.GRAY).append(", ");
            }
            // Removes the trailing ", " after the last friend name.
            sb.delete(sb.length() - 2, Integer.MAX_VALUE);
            output.sendMessage(ChatColor.GRAY + sb.toString());
        }
    }

    /*
    --------------------------------------------------------------------------------------------------------------
     Flag Modification
    --------------------------------------------------------------------------------------------------------------
     */

    private static void all(Player user, CommandSender output) {
        // Sets no-protection mode: later placements are tagged "#all", which parseResults treats
        // as allowing anyone.
        if (!output.hasPermission("myblock.all")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userLower = user.getName().toLowerCase();

        // The entry is created if missing so the marker has a set to go into.
        if (!flagCache.containsKey(userLower)) {
            flagCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        }
        Set<String> flags = flagCache.get(userLower);
        // "#all" and "#public" are mutually exclusive in a set, so the other marker is removed
        // before this one is added.
        flags.remove("#public");
        flags.add("#all");
        writeFlags();

        output.sendMessage(ChatColor.GREEN + "No-protection flag set");
        list(user, output, false);
    }

    /**
     * Sets public mode: later placements are tagged "#public,..." with guests, so anyone may
     * interact with them but only listed guests may build.
     */
    private static void publicF(Player user, CommandSender output) {
        if (!output.hasPermission("myblock.public")) {
            output.sendMessage(ChatColor.RED + "You do not have permission to run this command");
            return;
        }

        String userLower = user.getName().toLowerCase();

        if (!flagCache.containsKey(userLower)) {
            flagCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        }
        Set<String> flags = flagCache.get(userLower);
        flags.remove("#all");
        flags.add("#public");
        writeFlags();

        output.sendMessage(ChatColor.GREEN + "Public flag set");
        list(user, output, false);
    }

    /**
     * Returns to private by removing both mode markers. If no guests remain, the entry is deleted
     * so getDBFlags returns null and new blocks are not tagged.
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
            // Dropping the empty entry keeps the rule that a missing key means plain private,
            // which list and getDBFlags both rely on.
            if (flags.isEmpty()) {
                flagCache.remove(userLower);
            }
            writeFlags();
        }

        output.sendMessage(ChatColor.GREEN + "Private flag set");
        list(user, output, false);
    }

    /**
     * Adds friends to the acting owner. Each argument becomes one lowercased name, and only names
     * that were not already present are counted.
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

        if (!friendCache.containsKey(userLower)) {
            friendCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        }
        Set<String> friends = friendCache.get(userLower);

        int count = 0;
        for (String arg : args) {
            // Separators and '#' are stripped first, so "bob," adds "bob", and "#all" becomes
            // "all" and cannot turn into a mode marker.
            arg = COMMA_PATTERN.matcher(arg).replaceAll("");
            arg = OCTO_PATTERN.matcher(arg).replaceAll("");
            if (!arg.isEmpty()) {
                // If the text matches an online player, the first match's full name is stored, so
                // "bo" may store "bob". Otherwise the text itself is stored, which lets offline
                // names be added.
                List<Player> temp = Bukkit.matchPlayer(arg);
                if (temp.isEmpty()) {
                    if (friends.add(arg.toLowerCase())) {
                        count++;
                    }
                }
                else {
                    if (friends.add(temp.get(0).getName().toLowerCase())) {
                        count++;
                    }
                }
            }
        }
        // The file is rewritten even when nothing new was added.
        writeFriends();

        output.sendMessage(ChatColor.GREEN + "" + count + " friend(s) added");
        list(user, output, false);
    }

    /**
     * Removes friends, resolving each argument the same way addFriend does, so a partial name of
     * an online player removes that player's full name.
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
            final Set<String> friends = friendCache.get(userLower);
            for (String arg : args) {
                arg = COMMA_PATTERN.matcher(arg).replaceAll("");
                arg = OCTO_PATTERN.matcher(arg).replaceAll("");
                if (!arg.isEmpty()) {
                    List<Player> temp = Bukkit.matchPlayer(arg);
                    if (temp.isEmpty()) {
                        if (friends.remove(arg.toLowerCase())) {
                            count++;
                        }
                    }
                    else {
                        if (friends.remove(temp.get(0).getName().toLowerCase())) {
                            count++;
                        }
                    }
                }
            }
            // An empty set is removed so the map only holds owners who have friends.
            if (friends.isEmpty()) {
                friendCache.remove(userLower);
            }
            writeFriends();

        }

        output.sendMessage(ChatColor.GREEN + "" + count + " friend(s) removed");
        list(user, output, false);
    }

    /**
     * Deletes the owner's whole friend entry, and the reported count is the set size before
     * removal.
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
     * Guests live in flagCache beside the mode markers. They are logged into the permission
     * strings of newly placed blocks and are not applied to blocks already placed.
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

        if (!flagCache.containsKey(userLower)) {
            flagCache.put(userLower, Collections.synchronizedSet(new HashSet<String>()));
        }
        Set<String> flags = flagCache.get(userLower);

        int count = 0;
        for (String arg : args) {
            arg = COMMA_PATTERN.matcher(arg).replaceAll("");
            arg = OCTO_PATTERN.matcher(arg).replaceAll("");
            if (!arg.isEmpty()) {
                List<Player> temp = Bukkit.matchPlayer(arg);
                if (temp.isEmpty()) {
                    if (flags.add(arg.toLowerCase())) {
                        count++;
                    }
                }
                else {
                    if (flags.add(temp.get(0).getName().toLowerCase())) {
                        count++;
                    }
                }
            }
        }
        writeFlags();

        output.sendMessage(ChatColor.GREEN + "" + count + " guest(s) added");
        list(user, output, false);
    }

    /**
     * Removes guests, resolving each argument like addGuest. Blocks already tagged keep the guests
     * that were logged with them.
     */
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
            final Set<String> flags = flagCache.get(userLower);
            for (String arg : args) {
                arg = COMMA_PATTERN.matcher(arg).replaceAll("");
                arg = OCTO_PATTERN.matcher(arg).replaceAll("");
                if (!arg.isEmpty()) {
                    List<Player> temp = Bukkit.matchPlayer(arg);
                    if (temp.isEmpty()) {
                        if (flags.remove(arg.toLowerCase())) {
                            count++;
                        }
                    }
                    else {
                        if (flags.remove(temp.get(0).getName().toLowerCase())) {
                            count++;
                        }
                    }
                }
            }
            // If only guests were present and all are gone, the key is dropped, which returns the
            // owner to the plain private case.
            if (flags.isEmpty()) {
                flagCache.remove(userLower);
            }
            writeFlags();

        }

        output.sendMessage(ChatColor.GREEN + "" + count + " guest(s) removed");
        list(user, output, false);
    }

    /**
     * Removes all guests but keeps the mode marker.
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

            final Set<String> flags = flagCache.get(userLower);
            if (flags.contains("#all")) {
                readd = "#all";
            } else if (flags.contains("#public")) {
                readd = "#public";
            }

            // The marker is excluded from the count. For example {#public, amy, bob} reports 2 and
            // leaves {#public}, while {amy} reports 1 and removes the key.
            count = flagCache.get(userLower).size() - (readd == null ? 0 : 1);
            if (readd == null) {
                flagCache.remove(userLower);
            } else {
                flags.clear();
                flags.add(readd);
            }
            writeFlags();
        }

        output.sendMessage(ChatColor.GREEN + "" + count + " guests(s) removed");
        list(user, output, false);
    }

    /*
    --------------------------------------------------------------------------------------------------------------
     Event Checking
    --------------------------------------------------------------------------------------------------------------
     */

    ////////// Event Handlers

    @EventHandler (priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlace(AsyncBlockPlaceEvent event) {
        // Doors and beds occupy two blocks, so both positions are checked and, if permitted, both
        // are tagged. Every other placement goes to processBlockEvent. The perm string is read
        // once up front and used for both halves.
        if (DBActive) {
            final Block block = event.block;
            final String playerName = event.player.getName().toLowerCase();
            final String perm = getDBFlags(playerName);

            // Multi-block checking
            switch (event.getNewMatData().getItemType()) {
                // The placed block is the lower half and the block above is the upper half, and
                // each is checked on its own.
                case WOODEN_DOOR:
                case IRON_DOOR_BLOCK:

                    // Check both door halves
                    ValidityResult vr = checkBlock(block, event.player, playerName);
                    if (vr.fail) {
                        event.setCancelled(true);
                        event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, a block is protected by " + vr.owner);
                        return;
                    }

                    vr = checkBlock(block.getRelative(BlockFace.UP), event.player, playerName);
                    if (vr.fail) {
                        event.setCancelled(true);
                        event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, a block is protected by " + vr.owner);
                        return;
                    }

                    // Good to go, mark blocks
                    if (perm != null) {
                        // Both halves are logged with the placing player and the perm string. The
                        // upper half is logged with data 0 rather than the placed data value.
                        token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), (byte)0, playerName, event.getNewMatData().getItemTypeId(), event.getNewMatData().getData(), perm);
                        token.logEvent(block.getWorld().getName(), block.getX(), block.getY()+1, block.getZ(), (byte)0, playerName, event.getNewMatData().getItemTypeId(), (byte)0, perm);
                    }
                    return;

                // The second half's position comes from the placed data value: 0 uses south, 1
                // west, 2 north, and any other value east.
                case BED_BLOCK:
                    // Set the offset
                    final Block head;
                    switch (event.getNewMatData().getData()) {
                        case 0:  head = block.getRelative(BlockFace.SOUTH); break;
                        case 1:  head = block.getRelative(BlockFace.WEST);  break;
                        case 2:  head = block.getRelative(BlockFace.NORTH); break;
                        default: head = block.getRelative(BlockFace.EAST);  break;
                    }

                    // Check
                    vr = checkBlock(block, event.player, playerName);
                    if (vr.fail) {
                        event.setCancelled(true);
                        event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, a block is protected by " + vr.owner);
                        return;
                    }

                    vr = checkBlock(head, event.player, playerName);
                    if (vr.fail) {
                        event.setCancelled(true);
                        event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, a block is protected by " + vr.owner);
                        return;
                    }

                    // Good to go, mark blocks
                    if (perm != null) {
                        token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), (byte)0, playerName, event.getNewMatData().getItemTypeId(), event.getNewMatData().getData(), perm);
                        token.logEvent(head.getWorld().getName(), head.getX(), head.getY(), head.getZ(), (byte)0, playerName, event.getNewMatData().getItemTypeId(), (byte)0, perm);
                    }
                    return;

                // A single-block placement is checked around the target and tagged if allowed.
                default:
                    // Check surrounding blocks and mark if needed
                    processBlockEvent(event);
                    break;
            }
        }
    }

    /**
     * Breaks, bucket use and growth share the same ownership check as placement. Growth checks
     * every block of the structure.
     */
    @EventHandler (priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockBreak(AsyncBlockBreakEvent event) {
        if (DBActive) processBlockEvent(event);
    }

    @EventHandler (priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBucketEmpty(AsyncBucketEmptyEvent event) {
        if (DBActive) processBlockEvent(event);
    }

    @EventHandler (priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBucketFill(AsyncBucketFillEvent event) {
        if (DBActive) processBlockEvent(event);
    }

    @EventHandler (priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onStructureGrow(AsyncStructureGrowEvent event) {
        if (DBActive) processGrowEvent(event);
    }

    /**
     * Interaction checks only the target block, not its neighbours. Players with myblock.ignore
     * skip the check entirely.
     */
    @EventHandler (priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerInteract(AsyncBlockInteractEvent event) {
        if (DBActive) {
            if (event.player.hasPermission("myblock.ignore")) {return;}
        } else {
            return;
        }

        final Block block = event.block;
        final String playerName = event.player.getName().toLowerCase();

        // Check what we have
        final SimpleSearchResult ssr = wf.searchN(2, "-l " + Integer.toString(block.getX()) + ',' +
                Integer.toString(block.getY()) + ',' + Integer.toString(block.getZ()) + " -p !environment " +
                "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                "watchfox_bucket_empty myblock_permission_event");

        // includePublic is true here, so "#public" on a block lets anyone interact with it, while
        // the build paths pass false.
        final ValidityResult vr = parseResults(ssr, playerName, true);
        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (friendCache.containsKey(vr.owner)) {
                if (friendCache.get(vr.owner).contains(playerName)) {return;}
            }

            event.setCancelled(true);
            event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, this block is protected by " + vr.owner);
        }
    }

    ////////// Event Processors

    private static void processGrowEvent(AsyncStructureGrowEvent event) {
        // Permission checking loop
        final String playerName = event.player.getName().toLowerCase();
        // Every block of the structure must pass checkBlock. The first protected one cancels the
        // whole growth, so none of it is partly applied.
        for (BlockState bs : event.getBlocks()) {
            final ValidityResult vr = checkBlock(bs.getBlock(), event.player, playerName);
            if (vr.fail) {
                event.setCancelled(true);
                event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, a block of the attempted structure is protected by " + vr.owner);

                return;
            }
        }

        // Based on the results, mark the blocks for the player unless private
        String perm;
        // Tagging happens only after all checks pass, with one permission event per grown block
        // using that block's type and data.
        perm = getDBFlags(playerName);
        if (perm != null) {
            for (BlockState bs : event.getBlocks()) {
                token.logEvent(bs.getWorld().getName(), bs.getX(), bs.getY(), bs.getZ(), (byte)0, playerName, bs.getTypeId(), bs.getRawData(), perm);
            }
        }
    }

    /**
     * Shared path for single-block place, break and bucket events. Either the event is cancelled,
     * or the block is tagged with the player's flags when they are not null.
     */
    private static void processBlockEvent(AsyncBlockEvent event) {
        final Block block = event.block;
        final String playerName = event.player.getName().toLowerCase();

        // Permission checking
        final ValidityResult vr = checkBlock(block, event.player, playerName);

        // Based on the results, mark the block for the player unless private
        if (vr.fail) {
            event.setCancelled(true);
            event.player.sendMessage(ChatColor.RED + "[MyBlock] Sorry, this block is protected by " + vr.owner);
        } else{
            String perm;
            perm = getDBFlags(playerName);
            if (perm != null) {
                token.logEvent(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), (byte)0, playerName, event.getNewMatData().getItemTypeId(), event.getNewMatData().getData(), perm);
            }
        }
    }

    ////////// Permission Checker Code

    private static ValidityResult checkBlock(Block block, Player player, String playerName) {
        // Decides whether a player may change a block. Each check asks WatchFox for the two latest
        // matching events and passes them to parseResults, so a protected neighbour also blocks
        // the edit. Positions are checked in order: the block, above, below, then north (z-1),
        // east (x+1), south (z+1) and west (x-1). The first denial whose owner does not list the
        // player as a friend is returned.
        if (player.hasPermission("myblock.ignore")) {return new ValidityResult(false, null);}

        ValidityResult vr;

        // Check self
        SimpleSearchResult ssr = wf.searchN(2, "-l " + Integer.toString(block.getX()) + ',' +
                Integer.toString(block.getY()) + ',' + Integer.toString(block.getZ()) + " -p !environment " +
                "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                "watchfox_bucket_empty myblock_permission_event");

        vr = parseResults(ssr, playerName, false);
        // A denial is skipped when the owner's friend set contains the player, and the loop goes
        // on to the next position.
        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) {
                return vr;
            }
        }
        
        // Check top
        if (block.getY() != 255) {
            // At the top layer, y = 255, there is no block above, so the query is skipped and vr
            // still holds the previous position's result.
            ssr = wf.searchN(2, "-l " + Integer.toString(block.getX()) + ',' +
                    Integer.toString(block.getY() + 1) + ',' + Integer.toString(block.getZ()) + " -p !environment " +
                    "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                    "watchfox_bucket_empty myblock_permission_event");

            vr = parseResults(ssr, playerName, false);
        }

        // If the query above was skipped and the previous result was a friend-bypassed denial, the
        // friend check here passes it again.
        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) {
                return vr;
            }
        }
        
        // Check bottom
        if (block.getY() != 0) {
            // At y = 0 there is no block below, so this lookup is skipped in the same way.
            ssr = wf.searchN(2, "-l " + Integer.toString(block.getX()) + ',' +
                    Integer.toString(block.getY() - 1) + ',' + Integer.toString(block.getZ()) + " -p !environment " +
                    "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                    "watchfox_bucket_empty myblock_permission_event");

            vr = parseResults(ssr, playerName, false);
        }

        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) {
                return vr;
            }
        }
        
        // Check north
        ssr = wf.searchN(2, "-l " + Integer.toString(block.getX()) + ',' +
                Integer.toString(block.getY()) + ',' + Integer.toString(block.getZ() - 1) + " -p !environment " +
                "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                "watchfox_bucket_empty myblock_permission_event");

        // North is the block at z - 1. For a block at (10, 64, 20) that is (10, 64, 19).
        vr = parseResults(ssr, playerName, false);
        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) {
                return vr;
            }
        }

        // Check east
        ssr = wf.searchN(2, "-l " + Integer.toString(block.getX() + 1) + ',' +
                Integer.toString(block.getY()) + ',' + Integer.toString(block.getZ()) + " -p !environment " +
                "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                "watchfox_bucket_empty myblock_permission_event");

        // East is the block at x + 1, for example (11, 64, 20).
        vr = parseResults(ssr, playerName, false);
        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) {
                return vr;
            }
        }

        // Check south
        ssr = wf.searchN(2, "-l " + Integer.toString(block.getX()) + ',' +
                Integer.toString(block.getY()) + ',' + Integer.toString(block.getZ() + 1) + " -p !environment " +
                "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                "watchfox_bucket_empty myblock_permission_event");

        // South is the block at z + 1, for example (10, 64, 21).
        vr = parseResults(ssr, playerName, false);
        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) {
                return vr;
            }
        }

        // Check west
        ssr = wf.searchN(2, "-l " + Integer.toString(block.getX() - 1) + ',' +
                Integer.toString(block.getY()) + ',' + Integer.toString(block.getZ()) + " -p !environment " +
                "-e watchfox_block_break watchfox_block_place watchfox_block_grow watchfox_bucket_fill " +
                "watchfox_bucket_empty myblock_permission_event");

        // West is the block at x - 1, for example (9, 64, 20).
        vr = parseResults(ssr, playerName, false);
        if (vr.fail) {
            // Check if the player is a friend. If not deny
            if (!friendCache.containsKey(vr.owner) || !friendCache.get(vr.owner).contains(playerName)) {
                return vr;
            }
        }

        // Every position passed or was bypassed through friendship. The owner reported is the one
        // from the last lookup and does not affect the outcome.
        return new ValidityResult(false, vr.owner);
    }

    /**
     * Turns up to two history events into an allow/deny result. `fail` true means deny, and
     * `owner` is the player whose friend list callers consult. Query errors and empty history
     * allow the action. If the latest event is the player's own, it is allowed. Otherwise the
     * newest permission event among the two decides: "#all", the player's name, or "#public" when
     * includePublic is set allows, and anything else denies.
     */
    private static ValidityResult parseResults(SimpleSearchResult ssr, String playerName, boolean includePublic) {
        // Error check
        if (ssr.errors != null) {
            logger.log(Level.SEVERE, "There was an error querying WatchFox for block data");
            for (String error : ssr.errors) {
                logger.log(Level.SEVERE, error);
            }

            // A failed query is logged and the action is allowed rather than blocked.
            return new ValidityResult(false, null);
        }

        // Check size
        if (ssr.results.length == 0) {
            // A block with no recorded history has no owner, so anyone may change it.
            return new ValidityResult(false, null);

        } else if (ssr.results.length == 2) {
            // Correct the order
            if (ssr.results[1].number > ssr.results[0].number) {
                // The array is reordered so index 0 holds the higher event number, which is the
                // later event. For example numbers [7, 12] become [12, 7].
                NumberedSimpleEvent temp = ssr.results[0];
                ssr.results[0] = ssr.results[1];
                ssr.results[1] = temp;
            }
        }

        // The latest event belongs to the player
        if (ssr.results[0].player.equals(playerName)) {
            // The player who made the latest change is always allowed.
            return new ValidityResult(false, ssr.results[0].player);
        }

        // Check for individual default action
        if (ssr.results[0].getPrimaryEventName().equals("myblock_permission_event")) {
            // The misc string is split on commas. For example "#public,amy" allows amy when
            // building, and allows anyone when includePublic is true.
            for (String perm : COMMA_PATTERN.split(ssr.results[0].getMiscAsString())) {
                if (perm.equals("#all")) {
                    return new ValidityResult(false, ssr.results[0].player);
                } else if (includePublic && perm.equals("#public")) {
                    return new ValidityResult(false, ssr.results[0].player);
                } else if (perm.equals(playerName)) {
                    return new ValidityResult(false, ssr.results[0].player);
                }
            }
            // A permission event that lists neither the player nor an applicable marker denies the
            // action, naming the player who logged it as owner.
            return new ValidityResult(true, ssr.results[0].player);

            // Single item
        } else if (ssr.results.length != 2) {
            // A single non-permission event by someone else means that player owns the block
            // without any sharing.
            return new ValidityResult(true, ssr.results[0].player);

            // Second result is not a permission event
        } else if (!ssr.results[1].getPrimaryEventName().equals("myblock_permission_event")) {
            // With two results, a second event that is not a permission event still means the
            // latest player owns the block.
            return new ValidityResult(true, ssr.results[0].player);

            // Check for player specific rules
        } else {
            // Typically a placement followed by its permission tag. The older event's flags
            // decide, and its player is the owner.
            for (String perm : COMMA_PATTERN.split(ssr.results[1].getMiscAsString())) {
                if (perm.equals("#all")) {
                    return new ValidityResult(false, ssr.results[1].player);
                } else if (includePublic && perm.equals("#public")) {
                    return new ValidityResult(false, ssr.results[1].player);
                } else if (perm.equals(playerName)) {
                    return new ValidityResult(false, ssr.results[1].player);
                }
            }
            return new ValidityResult(true, ssr.results[1].player);
        }
    }

    /**
     * Immutable result of an ownership check. `owner` may be null when the check allowed the
     * action without finding an owner, for example with empty history, a query error or the ignore
     * permission.
     */
    public static class ValidityResult {
        public final boolean fail;
        public final String owner;

        public ValidityResult(boolean fail, String owner) {
            this.fail = fail;
            this.owner = owner;
        }
    }

}
