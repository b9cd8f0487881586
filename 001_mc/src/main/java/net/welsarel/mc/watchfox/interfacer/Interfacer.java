/*
 * Declares the platform operations the rest of the plugin calls without touching the server API
 * directly: looking up names and ids for materials, enchantments, rotations and entities,
 * messaging players, checking permissions, sending fake block updates and scheduling work onto the
 * main thread. Subclasses supply every method except queueBlockChange, which only appends to the
 * shared queue. Draining that queue is left to the subclass's flushBlockChanges.
 */
package net.welsarel.mc.watchfox.interfacer;

import java.util.concurrent.LinkedBlockingQueue;

import net.welsarel.mc.watchfox.api.SimpleBlock;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Interfacer {
    @Nullable
    public abstract String getPlayerWorldName(String player);
    @Nullable
    public abstract String getMaterial(int materialid);
    public abstract boolean isNotMaterial(int materialid);
    @Nullable
    public abstract Integer getMaterialID(String materialname);
    @Nullable
    public abstract String getEnchantmentName(int enchantmentid);
    @Nullable
    public abstract String getRotationName(int rot);
    @Nullable
    public abstract String getEntityName(int entityid);
    /**
     * Marked NotNull, so implementations must return a string even when no online player matches
     * the name.
     */
    @NotNull
    public abstract String onlinePlayerResolution(String username);
    public abstract boolean isNotPlayer(String username);
    public abstract void sendMessage(String player, String message);
    public abstract void sendMessages(String player, String[] messages);
    public abstract int getNumberOfPlayers();

    public abstract void playerSendBlockChange(String player, String world, int ax, int ay, int az, SimpleBlock block);
    public abstract void playerSendBlockChange(String player, String world, int ax, int ay, int az, int id, byte data);
    /**
     * Shared between queueBlockChange and flushBlockChanges. LinkedBlockingQueue is thread-safe
     * and, built with no capacity, is bounded only by Integer.MAX_VALUE, so add from any thread
     * does not block.
     */
    public final LinkedBlockingQueue<BlockChange> queue = new LinkedBlockingQueue<BlockChange>();
    /**
     * Unlike playerSendBlockChange, this takes no player. The change is recorded by world and
     * position and reaches clients only when a subclass flushes the queue.
     */
    public final void queueBlockChange(String world, int ax, int ay, int az, SimpleBlock block) {
        this.queue.add(new BlockChange(world, ax, ay, az, block));
    }
    public abstract void flushBlockChanges();
    public abstract void runSynchronously(Runnable tosync, String description);
    public abstract void runSynchronously(Iterable<Runnable> tosyncs, String description);
    public abstract void refreshPlayerBlocks(String player, WatchFoxEvent[] results);
    @Nullable
    public abstract SearchParameters.DescriptiveItemtype getItemInHand(String player);
    /**
     * Immutable record of one pending change; every field is final and set once in the
     * constructor.
     */
    public static class BlockChange {
        public BlockChange(String world, int ax, int ay, int az, SimpleBlock block) {
            this.world = world;
            this.x = ax;
            this.y = ay;
            this.z = az;
            this.block = block;
        }
        public final String world;
        public final int x;
        public final int y;
        public final int z;
        public final SimpleBlock block;
    }
    public abstract boolean hasPermission(String player, String permission);
    @NotNull
    public abstract String[] getOnlinePlayers();

    public abstract boolean isRunningInMainThread();

    public abstract void callLogEventEvent(SimpleEvent se);
}
