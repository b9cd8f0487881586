/*
 * Concrete bucket-fill event that is always asynchronous. The constructor fixes isAsync to true
 * and forwards the rest to BucketFillEvent. It owns a static HandlerList returned by both
 * accessors, separate from AsyncBlockPlaceEvent's.
 */
package net.welsarel.mc.asyncblockevents.api.async;

import java.util.Collection;

import javax.annotation.Nullable;

import net.welsarel.mc.asyncblockevents.api.BucketFillEvent;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class AsyncBucketFillEvent extends BucketFillEvent {

    private static final HandlerList handlers = new HandlerList();

    /**
     * No async parameter is taken, because the event is always asynchronous. removedType may be
     * null.
     */
    public AsyncBucketFillEvent(Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, @Nullable Material removedType, short removedData) {
        super(true, block, oldState, player, hand, newBlockData, drops, exp, cancelled, removedType, removedData);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

}
