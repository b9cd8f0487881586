package net.welsarel.mc.asyncblockevents.api;

import java.util.Collection;
import java.util.Collections;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;

/**
 * Base for the asynchronous block events; listeners may change exp, the new material data, the
 * drops and the cancelled flag.
 */
public abstract class AsyncBlockEvent extends Event implements Cancellable {

    public final Block block;
    public final BlockState oldState;
    public final Player player;
    public final ItemStack hand;

    /* Mutable (plugin can change it) */
    public int exp;
    /**
     * The setter rejects null, but the constructor does not check it, so this can still hold null
     * if null was passed in.
     */
    private MaterialData newMatData;
    private Collection<ItemStack> drops;
    private boolean cancelled;

    public AsyncBlockEvent(Block block, BlockState oldState, Player player, ItemStack hand, MaterialData newMatData, Collection<ItemStack> drops, int exp, boolean cancelled) {
        // Passing true marks the event asynchronous, so Bukkit will not allow it to be called from
        // the main server thread.
        super(true); // Force asynchronous

        this.block = block;
        this.oldState = oldState;
        this.player = player;
        this.hand = hand;

        this.newMatData = newMatData;
        this.drops = drops;
        this.exp = exp;
        this.cancelled = cancelled;
    }

    /**
     * Returns the new material data of the block.
     *
     * @return The new material data
     */
    public MaterialData getNewMatData() {
        return newMatData;
    }

    /**
     * Sets the new material data of the block.
     *
     * @param newMatData The new material data, not null
     */
    public void setNewState(MaterialData newMatData) {
        if (newMatData == null) {
            throw new IllegalArgumentException("newMatData cannot be null");
        }
        this.newMatData = newMatData;
    }

    /**
     * Returns the drops of this event.
     *
     * @return An unmodifiable view of the drops
     */
    public Collection<ItemStack> getDrops() {
        // Read-only view over the live collection, so later changes through setDrops or the
        // original collection show through; callers must use setDrops to change drops.
        return Collections.unmodifiableCollection(drops);
    }

    /**
     * Sets the drops of this event.
     *
     * @param drops The new drops, not null
     */
    public void setDrops(Collection<ItemStack> drops) {
        if (drops == null) {
            throw new IllegalArgumentException("Drops cannot be null");
        }
        // Stores the given collection itself rather than a copy, so the caller keeps the ability
        // to change it.
        this.drops = drops;
    }

    /**
     * Returns if this event is cancelled.
     *
     * @return true if cancelled
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets if this event is cancelled.
     *
     * @param cancel true to cancel
     */
    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

}
