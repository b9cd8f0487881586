/*
 * Wraps a block break for Bukkit listeners. It adds a durability number to the block, state,
 * player, held item, drops, experience and cancel flag kept by AsyncBlockEvent, whose constructor
 * marks every instance asynchronous.
 */
package net.welsarel.mc.asyncblockevents.api;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;

public class AsyncBlockBreakEvent extends AsyncBlockEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * Public and non-final, so any listener can overwrite this value before the event's handling
     * finishes.
     */
    public int durability;

    public AsyncBlockBreakEvent(Block block, BlockState oldState, Player player, ItemStack hand, MaterialData newMatData, Collection<ItemStack> drops, int exp, boolean cancelled, int durability) {
        super(block, oldState, player, hand, newMatData, drops, exp, cancelled);

        this.durability = durability;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
