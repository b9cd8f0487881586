/*
 * Concrete place event that is always asynchronous. Its constructor fixes isAsync to true and
 * forwards the rest, including a removed material that may be null, to BlockPlaceEvent. The class
 * owns a static HandlerList returned by both the instance and the static accessor.
 */
package net.welsarel.mc.asyncblockevents.api.async;

import java.util.Collection;

import javax.annotation.Nullable;

import net.welsarel.mc.asyncblockevents.api.BlockPlaceEvent;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Extends BlockPlaceEvent directly, so the bucket events are not subclasses of it.
 */
public class AsyncBlockPlaceEvent extends BlockPlaceEvent {

    /**
     * Separate from the lists in the bucket events, which declare their own.
     */
    private static final HandlerList handlers = new HandlerList();

    /**
     * isAsync is fixed to true. removedType may be null and is passed through unchecked.
     */
    public AsyncBlockPlaceEvent(Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, @Nullable Material removedType, short removedData) {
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
