/*
 * Adapts the platform-neutral Interfacer calls to the Bukkit API: it looks up players, materials,
 * enchantments, rotations and entities, sends messages and client-side block changes, and applies
 * queued block edits. Every call that touches the world from another thread goes through
 * runSynchronously. That method schedules the work on the server's main thread and blocks the
 * caller until it has finished. flushBlockChanges and refreshPlayerBlocks split long work into
 * batches with 200 ms pauses between them, so the main thread is never held for a whole queue.
 * Interrupts that arrive during these waits are remembered and set again on the thread before
 * returning.
 */
package net.welsarel.mc.watchfox.bukkit;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.SimpleBlock;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.bukkit.AsyncWatchFoxLogEvent;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;
import net.welsarel.mc.watchfox.interfacer.Interfacer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BukkitInterfacer extends Interfacer {

    @Override @Nullable
    public String getPlayerWorldName(String player) {
        // Only an exact name of an online player resolves, so offline or partial names give null.
        Player temp = Bukkit.getPlayerExact(player);
        if (temp == null) {
            return null;
        }
        return temp.getWorld().getName();
    }

    @Override @Nullable
    public String getMaterial(int num) {
        Material temp = Material.getMaterial(num);
        if (temp == null) {
            return null;
        }
        return temp.name();
    }

    @Override
    public boolean isNotMaterial(int num) {
        return Material.getMaterial(num) == null;
    }

    @Override @Nullable
    public Integer getMaterialID(@NotNull String material) {
        Material tempmat = Material.getMaterial(material.toUpperCase());
        if (tempmat == null) {
            return null;
        }
        return tempmat.getId();
    }

    @Override @Nullable
    public String getEnchantmentName(int num) {
        Enchantment temp = Enchantment.getById(num);
        if (temp == null) {
            return null;
        }
        return temp.getName();
    }

    @Override @Nullable
    public String getRotationName(int num) {
        try {
            // A negative or too large index throws an ArrayIndexOutOfBoundsException, which is a
            // subclass of the caught type, so both give null.
            return Rotation.values()[num].toString();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override @Nullable
    public String getEntityName(int num) {
        EntityType temp = EntityType.fromId(num);
        if (temp == null || temp.getName() == null) {
            return null;
        }
        return temp.getName().toLowerCase();
    }

    @Override
    @NotNull
    public String onlinePlayerResolution(String stub) {
        // matchPlayer matches partial names, so "Ste" with only "Steve" online returns "Steve",
        // while two or zero matches hand back "Ste" unchanged.
        List<Player> players = Bukkit.matchPlayer(stub);
        if (players.isEmpty()) {
            return stub;
        }
        if (players.size() == 1) {
            return players.get(0).getName();
        }
        return stub;
    }

    @Override
    public boolean isNotPlayer(String player) {
        return Bukkit.getPlayerExact(player) == null;
    }

    @Override
    public void sendMessage(@NotNull String interactor, String message) {
        // "console" in any letter case goes to the console sender. A name of no online player is
        // dropped silently.
        if (interactor.equalsIgnoreCase("console")) {
            Bukkit.getConsoleSender().sendMessage(message);
        } else if (!(this.isNotPlayer(interactor))) {
            Bukkit.getPlayerExact(interactor).sendMessage(message);
        }
    }

    @Override
    public void sendMessages(@NotNull String interactor, String[] messages) {
        if (interactor.equalsIgnoreCase("console")) {
            Bukkit.getConsoleSender().sendMessage(messages);
        } else if (!(this.isNotPlayer(interactor))) {
            Bukkit.getPlayerExact(interactor).sendMessage(messages);
        }
    }

    @Override
    public int getNumberOfPlayers() {
        return Bukkit.getOnlinePlayers().length;
    }

    @Override
    public void playerSendBlockChange(String player, String world, int x, int y, int z, @NotNull SimpleBlock block) {
        if (!(this.isNotPlayer(player))) {
            // The world is looked up by name. The change is only shown to that player's client and
            // does not alter the server's blocks.
            Bukkit.getPlayerExact(player).sendBlockChange(new Location(Bukkit.getWorld(world), x, y, z), block.type, block.metadata);
        }
    }

    @Override
    public void playerSendBlockChange(String player, String world, int x, int y, int z, int blocktype, byte blockmeta) {
        if (!(this.isNotPlayer(player))) {
            Bukkit.getPlayerExact(player).sendBlockChange(new Location(Bukkit.getWorld(world), x, y, z), blocktype, blockmeta);
        }
    }

    @Override
    public void flushBlockChanges() {
        boolean interruptafter = false;
        // A rate below 5, including zero or negative, means one batch drains the whole queue.
        // Otherwise each batch applies blockUpdateRate/5 changes with 200 ms between batches. For
        // example 1000 gives 200 per batch, or about 1000 per second.
        int rate = (WatchFox.instance.blockUpdateRate < 5) ? Integer.MAX_VALUE : (WatchFox.instance.blockUpdateRate / 5);
        while (!queue.isEmpty()) {
            runSynchronously(new Runnable() {
                @Override
                public void run() {
                    for (int i=0; i<rate&&!queue.isEmpty(); i++) {
                        BlockChange temp = queue.poll();
                        // Physics is off for both writes, so neighbouring blocks are not updated
                        // while a rollback is applied.
                        Bukkit.getWorld(temp.world).getBlockAt(temp.x, temp.y, temp.z).setTypeIdAndData(temp.block.type, temp.block.metadata, false);
                        Bukkit.getWorld(temp.world).getBlockAt(temp.x, temp.y, temp.z).setData(temp.block.metadata, false);
                    }
                }
            }, "Error flushing block changes");
            //Sleep 200 millisecond, poll for interruption
            if (!queue.isEmpty()) {
                //Recheck queue before running a sleep()
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    interruptafter = true;
                }
            }
        }
        //Reset the interrupted flag so upper level methods won't miss it
        if (interruptafter) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void runSynchronously(@NotNull final Runnable task, final String errorMessage) {
        boolean interruptafter = false;
        // The wrapper catches everything the task throws and logs it with the caller's message, so
        // the future completes normally.
        Future<?> future = Bukkit.getScheduler().callSyncMethod((JavaPlugin) WatchFox.instance.core, new Callable<Object>() {
            @Nullable @Override
            @SuppressWarnings("all")
            public Object call() throws Exception {
                try {
                    task.run(); //We catch any errors here so it won't reach the future
                } catch (Throwable t) {
                    WatchFox.instance.logger.log(Level.WARNING, errorMessage, t);
                }
                return null;
            }
        });
        //Wait until the synchronous task has completed
        while (!future.isDone()) {
            try {
                future.get();
            } catch (InterruptedException e) {
                interruptafter = true;
            } catch (ExecutionException e) {
                WatchFox.instance.logger.log(Level.WARNING, "A run synchronous call failed", e);
            }
        }
        //Reset the interrupted flag so upper level methods won't miss it
        if (interruptafter) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void runSynchronously(@NotNull final Iterable<Runnable> tasks, final String errorMessage) {
        // Each task has its own try block, so one failing task is logged and the rest still run in
        // the same main-thread pass.
        this.runSynchronously(new Runnable() {
            @Override
            public void run() {
                for (Runnable task : tasks) {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        WatchFox.instance.logger.log(Level.WARNING, errorMessage, t);
                    }
                }
            }
        }, "Error running multiple tasks synchronously");
    }

    @Override
    public void refreshPlayerBlocks(String player, @NotNull WatchFoxEvent[] session) {
        if (isNotPlayer(player)) {
            return;
        }
        boolean interruptafter = false;
        final Player bukkitplayer = Bukkit.getPlayerExact(player);
        LinkedBlockingQueue<WatchFoxEvent> events = new LinkedBlockingQueue<WatchFoxEvent>();
        // The session is copied into a queue, so the batches below can drain it across several
        // main-thread runs.
        Collections.addAll(events, session);

        while (!events.isEmpty()) {
            this.runSynchronously(new Runnable() {
                @Override
                public void run() {
                    for (int i=0; i<200&&!events.isEmpty(); i++) {
                        SimpleEvent temp = events.poll().getNumberedSimpleEvent();
                        Location loctemp = new Location(Bukkit.getWorld(temp.world), temp.x, temp.y, temp.z);
                        Block blocktemp = loctemp.getBlock();
                        // Sends the server's real block at each logged location, which replaces
                        // any fake block shown earlier through playerSendBlockChange. Batches are
                        // 200 events long.
                        bukkitplayer.sendBlockChange(loctemp, blocktemp.getTypeId(), blocktemp.getData());
                    }
                }
            }, "Error refreshing player blocks");
            //Sleep 200 milliseconds, checking interruption
            if (!events.isEmpty()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    interruptafter = true;
                }
            }
        }

        //Reset the interrupted flag so upper level methods won't miss it
        if (interruptafter) {
            Thread.currentThread().interrupt();
        }
    }

    @Override @Nullable
    public SearchParameters.DescriptiveItemtype getItemInHand(String player) {
        if (this.isNotPlayer(player)) {
            return null;
        }
        ItemStack temp = Bukkit.getPlayerExact(player).getItemInHand();
        // An empty stack or type ID 0 is treated as holding nothing, which callers see as null.
        if (temp.getAmount() == 0) {
            return null;
        }
        if (temp.getTypeId() == 0) {
            return null;
        }
        return new SearchParameters.DescriptiveItemtype(temp.getTypeId(), temp.getData().getData());
    }

    @Override
    public boolean hasPermission(String player, String permissionNode) {
        // Offline players never have a permission here.
        return (!isNotPlayer(player) && Bukkit.getPlayerExact(player).hasPermission(permissionNode));
    }

    @Override
    @NotNull
    public String[] getOnlinePlayers() {
        Player[] temp = Bukkit.getOnlinePlayers();
        String[] toreturn = new String[temp.length];
        for (int i=0; i<temp.length; i++) {
            toreturn[i] = temp[i].getName();
        }
        return toreturn;
    }

    @Override
    public boolean isRunningInMainThread() {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void callLogEventEvent(SimpleEvent se) {
        // Hands the event to every registered Bukkit listener through the plugin manager.
        Bukkit.getPluginManager().callEvent(new AsyncWatchFoxLogEvent(se));
    }

}
