/*
 * Describes a block placement for Bukkit listeners, with the removed material type and data value.
 * AsyncBucketEmptyEvent and AsyncBucketFillEvent extend it but keep handler lists of their own.
 */
package net.welsarel.mc.asyncblockevents.api;

import java.util.Collection;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;

public class AsyncBlockPlaceEvent extends AsyncBlockEvent {
    /**
     * Listeners registered here are not called for the bucket subclasses, because those subclasses
     * override getHandlers to return their own lists.
     */
    private static final HandlerList handlers = new HandlerList();

    public final Material removedType;
    public final short removedData;

    public AsyncBlockPlaceEvent(Block block, BlockState oldState, Player player, ItemStack hand, MaterialData newMatData, Collection<ItemStack> drops, int exp, boolean cancelled, Material removedType, short removedData) {
        super(block, oldState, player, hand, newMatData, drops, exp, cancelled);

        this.removedType = removedType;
        this.removedData = removedData;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
