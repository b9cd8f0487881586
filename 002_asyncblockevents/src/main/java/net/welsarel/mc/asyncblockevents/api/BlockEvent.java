/*
 * Base for the block events: the block, its prior state, the player and the held item are fixed
 * public fields, while the block data to apply, the drops, the experience amount and the cancel
 * flag can be changed by listeners. The async flag goes straight to Bukkit's Event constructor.
 * Drops are read through a view and replaced only whole, through setDrops.
 */
package net.welsarel.mc.asyncblockevents.api;

import java.util.Collection;
import java.util.Collections;

import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public abstract class BlockEvent extends Event implements Cancellable {

    public final Block block;
    public final BlockState oldState;
    public final Player player;
    public final ItemStack hand;

    /**
     * Stored as given by the constructor. Only setFutureData rejects null.
     */
    private BlockMeta newBlockData;

    /**
     * The constructor keeps the caller's collection reference. setDrops also keeps the caller's
     * reference, without copying.
     */
    private Collection<ItemStack> drops;

    public int exp;

    /**
     * Starts from the constructor argument, so an event can be created already cancelled.
     */
    private boolean cancelled;

    public BlockEvent(boolean isAsync, Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled) {
        super(isAsync);
        this.block = block;
        this.oldState = oldState;
        this.player = player;
        this.hand = hand;

        this.newBlockData = newBlockData;
        this.drops = drops;
        this.exp = exp;
        this.cancelled = cancelled;
    }

    public BlockMeta getFutureData() {
        return this.newBlockData;
    }

    /**
     * A null argument throws before the field changes, so the previous data stays in place.
     */
    public void setFutureData(BlockMeta newBlockData) {
        if (newBlockData == null) {
            throw new IllegalArgumentException("newBlockData cannot be null");
        }
        this.newBlockData = newBlockData;
    }

    // Read-only view; use setDrops to replace the drops
    public Collection<ItemStack> getDrops() {
        // The wrapper is a view, so later changes to the stored collection show through it.
        return Collections.unmodifiableCollection(this.drops);
    }

    /**
     * The passed collection itself is stored, so a caller that keeps a reference can still change
     * the drops afterwards.
     */
    public void setDrops(Collection<ItemStack> drops) {
        if (drops == null) {
            throw new IllegalArgumentException("Drops cannot be null");
        }
        this.drops = drops;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

}
