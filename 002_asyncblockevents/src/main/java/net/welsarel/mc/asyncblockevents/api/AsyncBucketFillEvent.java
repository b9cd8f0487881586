/*
 * Marks a bucket being filled as a distinct place event. The constructor forwards all ten
 * arguments to AsyncBlockPlaceEvent and adds no state of its own.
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

public class AsyncBucketFillEvent extends AsyncBlockPlaceEvent {
    private static final HandlerList handlers = new HandlerList();

    public AsyncBucketFillEvent(Block block, BlockState oldState, Player player, ItemStack hand, MaterialData newMatData, Collection<ItemStack> drops, int exp, boolean cancelled, Material removedType, short removedData) {
        super(block, oldState, player, hand, newMatData, drops, exp, cancelled, removedType, removedData);
    }

    /**
     * Returns this class's own list rather than the parent's, so dispatch skips listeners that
     * registered only for AsyncBlockPlaceEvent.
     */
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
