/*
 * Runs as the Bukkit plugin entry point and builds the shared WatchFox singleton. It wires in the
 * Bukkit-specific logger, interfacers, metrics and updater, then forwards the plugin's lifecycle
 * and public API calls to that singleton. Its register methods attach commands and event
 * listeners. The command handlers and tool clicks only collect the player's name, arguments or
 * coordinates and pass them as processors to WatchFox's executor. Placing a block of type 54 while
 * chest capture is on starts a task one tick later that refills the placed chest from the player's
 * pending inventory record. onLoad must run first, because every other member reads
 * WatchFox.instance.
 */
package net.welsarel.mc.watchfox.bukkit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.welsarel.mc.metrics.bukkit.BukkitMetrics;
import net.welsarel.mc.updater.bukkit.BukkitUpdater;
import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.WatchFoxCore;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;
import net.welsarel.mc.watchfox.api.WatchFoxInterface;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.logger.Logger;
import net.welsarel.mc.watchfox.logger.bukkit.BukkitLogger;
import net.welsarel.mc.watchfox.userinterface.BaseCommandProcessor;
import net.welsarel.mc.watchfox.userinterface.SaveCommandProcessor;
import net.welsarel.mc.watchfox.userinterface.ToolProcessor;
import net.welsarel.mc.watchfox.util.ChatFormatChars;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit specific version of WatchFox.
 * @see WatchFox
 */
public class BukkitWatchFox extends JavaPlugin implements WatchFoxInterface, WatchFoxCore {

    /**
     * Initialization step.
     */
    @Override
    public void onLoad() {
        // All services are set on the singleton before WatchFox.onLoad runs at the end, since that
        // call reaches them through the instance.
        WatchFox.instance = new WatchFox();
        WatchFox.instance.core = this;
        WatchFox.instance.logger = this.getLogger();
        WatchFox.instance.wflogger = new BukkitLogger();
        WatchFox.instance.interfacer = new BukkitInterfacer();
        WatchFox.instance.weinterfacer = new BukkitWorldEditInterfacer();
        try {
            // If metrics fail to start, the failure is only logged and loading goes on.
            WatchFox.instance.metrics = new BukkitMetrics(WatchFox.calculateMetrics, this);
        } catch (IOException e) {
            WatchFox.instance.logger.log(Level.WARNING, "MCStats reporting could not be started");
        }
        WatchFox.instance.updater = new BukkitUpdater(this, this.getFile(), "watchfox");
        WatchFox.instance.onLoad();
    }

    /**
     * Enable step.
     */
    @Override
    public void onEnable() {
        // A killed instance skips both enabling and, below, disabling.
        if (!WatchFox.instance.isKILLED) {
            WatchFox.instance.onEnable();
            // The server's worlds are known to searches before anything is logged in them.
            for (org.bukkit.World world : Bukkit.getWorlds())
                WatchFox.instance.db.helper.getWorldCode(world.getName());
        }
    }

    /**
     * Disable step.
     */
    @Override
    public void onDisable() {
        if (!WatchFox.instance.isKILLED) {
            WatchFox.instance.onDisable();
        }
    }

    /**
     * These API methods only forward to the singleton, so they depend on onLoad having set it.
     */
    @Override
    public PluginToken registerPlugin(String name) {
        return WatchFox.instance.registerPlugin(name);
    }

    @Override
    public void registerStopHandler(Runnable task) {
        WatchFox.instance.registerStopHandler(task);
    }

    @Override
    public SimpleSearchResult search(@Nullable String parameters) {
        return WatchFox.instance.search(parameters);
    }

    @Override
    public SimpleSearchResult search(@Nullable String parameters, @Nullable String player) {
        return WatchFox.instance.search(parameters, player);
    }

    @Override
    public SimpleSearchResult searchN(int N, @Nullable String parameters) {
        return WatchFox.instance.searchN(N, parameters);
    }

    @Override
    public SimpleSearchResult searchN(int N, @Nullable String parameters, @Nullable String player) {
        return WatchFox.instance.searchN(N, parameters, player);
    }

    @Override
    public String[] getBlockEvents() {
        return WatchFox.instance.getBlockEvents();
    }

    @Override
    public String[] getPrimaryEvents() throws IllegalStateException {
        return WatchFox.instance.getPrimaryEvents();
    }

    @Override
    public String[] getPlugins() throws IllegalStateException {
        return WatchFox.instance.getPlugins();
    }

    @Override
    public String[] getPlayers() throws IllegalStateException {
        return WatchFox.instance.getPlayers();
    }

    @Override
    public void registerWatchFoxListener(@Nullable WatchFoxListener listener) throws NullPointerException, IllegalStateException {
        WatchFox.instance.registerWatchFoxListener(listener);
    }

    @Override
    public boolean unregisterWatchFoxListener(@Nullable WatchFoxListener listener) throws NullPointerException, IllegalStateException {
        return WatchFox.instance.unregisterWatchFoxListener(listener);
    }

    @Override
    @NotNull
    public String getConfDir() {
        // The path is relative, so it is resolved against the server process's working directory.
        return "plugins/WatchFox";
    }

    /**
     * <p>Registers the plugin's base command, <code>watchfox</code>.
     */
    @Override
    public void registerBaseCommandListener() {
        this.getCommand("watchfox").setExecutor(new CommandExecutor() {
            @Override
            public boolean onCommand(@NotNull CommandSender sender, Command command, String label, String[] args) {
                // Non-player senders such as the console are refused. Returning false makes Bukkit
                // show the command's usage text.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("The base command only supports commands from players");
                    return false;
                }
                // The command runs on a worker thread.
                WatchFox.instance.executor.invokeAsynchronously(new BaseCommandProcessor(sender.getName(), args), WatchFox.instance.activethreads, "Error in base command processor");
                return true;
            }
        });
    }

    /**
     * <p>Registers the plugin's save command, <code>watchfoxsave</code>.
     */
    @Override
    public void registerSaveCommandListener() {
        this.getCommand("watchfoxsave").setExecutor(new CommandExecutor() {
            @Override
            public boolean onCommand(@NotNull CommandSender sender, Command command, String label, String[] args) {
                // Any sender is accepted here, the console included. Only the sender's name
                // reaches the save processor.
                WatchFox.instance.executor.invokeAsynchronously(new SaveCommandProcessor(sender.getName()), WatchFox.instance.activethreads, "Error in save command processor");
                return true;
            }
        });
    }

    /**
     * <p>Registers necessary listeners<br>
     * <code>PlayerInteractEvent</code> (to use the tool)<br>
     * <code>BlockPlaceEvent</code> (to use the tool or process chests)
     */
    @Override
    public void registerToolListener() {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            // LOWEST priority lets this handler run before other listeners. ignoreCancelled skips
            // placements that something has already cancelled.
            @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
            public void blockPlace(@NotNull BlockPlaceEvent event) {
                Block block = event.getBlock();
                //If the player is placing the block corresponding to their currently selected tool block, process
                SearchParameters.DescriptiveItemtype tool = WatchFox.instance.uimanager.getTool(event.getPlayer().getName());
                // Both the type ID and the data value must equal the selected tool. The placement
                // is then cancelled, so the tool block never enters the world, and the lookup at
                // its coordinates runs off the main thread.
                if ((tool != null) && (tool.itemtype == block.getTypeId()) && (tool.itemmeta == block.getData())) {
                    WatchFox.instance.executor.invokeAsynchronously(new ToolProcessor(event.getPlayer().getName(), block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), event.getPlayer().isSneaking()), WatchFox.instance.activethreads, "Error in tool processor");
                    event.setCancelled(true);
                } else if (block.getTypeId() == 54) {
                    if (WatchFox.instance.uimanager.getChestCrapCapture(event.getPlayer().getName())) {
                        // The task is delayed one tick, so the placed block exists and its state
                        // can be read as a chest. The type check at the start of the task covers a
                        // placement that was undone in the meantime.
                        Bukkit.getScheduler().runTaskLater((JavaPlugin) WatchFox.instance.core, new Runnable() {
                            @Override
                            public void run() {
                                if (block.getTypeId() != 54) {
                                    return;
                                }
                                Logger.SimpleInventory sinv = WatchFox.instance.uimanager.getChestCrapInventory(event.getPlayer().getName());
                                if (sinv == null) {
                                    event.getPlayer().sendMessage(ChatFormatChars.RED + "There was an error using the chest-place interactive mode. You can try to enable it again, " +
                                    "however you may have to /wf chest clear");
                                    return;
                                } else {
                                    // Entries with negative counts are items that are still owed
                                    // to the player. The first negative entry that is found is
                                    // added to the chest.
                                    Inventory inv = ((Chest) block.getState()).getInventory();
                                    filling:
                                    while (!sinv.isEmpty()) {
                                        for (Map.Entry<Logger.EnchantedDamagedItem, Integer> entry : sinv.stacks.entrySet()) {
                                            if (entry.getValue() < 0) {
                                                HashMap<Integer, ItemStack> resid = inv.addItem(BukkitLogger.items2items(entry.getKey(), -entry.getValue()));
                                                if (!resid.isEmpty()) {
                                                    // When the chest overflows, the amount of the first
                                                    // leftover is stored back negated. For example, 100
                                                    // owed with 36 left over becomes -36, ready for the
                                                    // next chest the player places.
                                                    sinv.stacks.put(entry.getKey(), -resid.values().iterator().next().getAmount());
                                                    event.getPlayer().sendMessage(ChatFormatChars.GREEN + "Chest successfully filled, additional chest(s) still needed");
                                                    return;
                                                } else {
                                                    //Remove this item from the map to avoid ConcurrentModificationException
                                                    sinv.stacks.remove(entry.getKey());
                                                    // An entry that fits completely is removed and the
                                                    // scan starts over. Restarting means the map is
                                                    // never changed while an iteration over it goes on.
                                                    continue filling;
                                                }
                                            }
                                        }
                                        // A full pass with no negative entry while the record is
                                        // not empty means only non-negative entries remain.
                                        // Capture is then switched off but the record is kept.
                                        event.getPlayer().sendMessage(ChatFormatChars.GREEN + "Done filling chests. However, there are still records for transactions where WatchFox was " +
                                        "unable to remove the item. Use /wf chest NUM and /wf chest clear to finish handling the " +
                                        "container rollbacks");
                                        WatchFox.instance.uimanager.setChestCrapCapture(event.getPlayer().getName(), false);
                                        return;
                                    }
                                }
                                event.getPlayer().sendMessage(ChatFormatChars.GREEN + "Done filling chests. As there are no more residual items, your container rollback process has been " +
                                "automatically cleared.");
                                // Reached only after the loop has emptied the record. Setting the
                                // record to null clears the player's rollback state.
                                WatchFox.instance.uimanager.putChestCrap(event.getPlayer().getName(), null);
                            }
                        }, 1L);
                    }
                }
            }

            @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
            public void blockTap(@NotNull PlayerInteractEvent event) {
                // Only left clicks on a block count. Right clicks and clicks in the air are
                // ignored.
                if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                    SearchParameters.DescriptiveItemtype tool = WatchFox.instance.uimanager.getTool(event.getPlayer().getName());
                    //If the result from getTool() is null, then WatchFox isn't waiting for a tool, so we don't care
                    if (tool == null) {
                        return;
                    }
                    SearchParameters.DescriptiveItemtype hand = WatchFox.instance.interfacer.getItemInHand(event.getPlayer().getName());
                    //If we cannot interpret the item now in the player's hand, there is nothing to compare
                    if (hand == null) {
                        return;
                    }
                    //If the player is holding their currently selected tool item, process
                    if ((tool.itemtype == hand.itemtype) && (tool.itemmeta == hand.itemmeta)) {
                        Block block = event.getClickedBlock();
                        WatchFox.instance.executor.invokeAsynchronously(new ToolProcessor(event.getPlayer().getName(), block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), event.getPlayer().isSneaking()), WatchFox.instance.activethreads, "Error in tool processor");
                        // The click is cancelled once it has been handed to the tool processor, so
                        // this handler consumes it.
                        event.setCancelled(true);
                    }
                }
            }
        }, this);
    }

    /**
     * Registers a listener that tells admins about an available update when they join.
     */
    @Override
    public void registerUpdateNagger() {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
            public void playerJoin(@NotNull PlayerJoinEvent event) {
                // A non-null updatenag holds the version to offer. Only players with
                // watchfox.admin are told about it.
                if ((WatchFox.instance.updatenag != null) && (event.getPlayer().hasPermission("watchfox.admin"))) {
                    event.getPlayer().sendMessage(ChatFormatChars.AQUA + "An update for WatchFox to " + WatchFox.instance.updatenag + " is available!");
                    event.getPlayer().sendMessage(ChatFormatChars.AQUA + "If you have auto-downloading enabled, reload to complete the update process. Otherwise, there's a file with your name on it at BukkitDev.");
                }
            }
        }, this);
    }

    @Override
    public void HALT() {
        // Disabling through Bukkit also runs onDisable, so the same shutdown path is used.
        this.setEnabled(false);
    }
}
