/*
 * Concrete break event that is always asynchronous. The constructor fixes isAsync to true and
 * forwards the rest, durability included, to BlockBreakEvent. One static HandlerList is returned
 * by both the instance and the static accessor, the pair Bukkit's event system looks for.
 */
package net.welsarel.mc.asyncblockevents.api.async;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.BlockBreakEvent;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class AsyncBlockBreakEvent extends BlockBreakEvent {

    private static final HandlerList handlers = new HandlerList();

    /**
     * There is no isAsync parameter. Passing true makes Bukkit treat the event as asynchronous, so
     * it has to be fired off the main server thread.
     */
    public AsyncBlockBreakEvent(Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, int durability) {
        super(true, block, oldState, player, hand, newBlockData, drops, exp, cancelled, durability);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

}
