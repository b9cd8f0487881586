/*
 * Concrete interact event that is always asynchronous. isAsync is fixed to true and every other
 * argument goes unchanged to BlockInteractEvent. Its static HandlerList is returned by both
 * accessors.
 */
package net.welsarel.mc.asyncblockevents.api.async;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.BlockInteractEvent;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class AsyncBlockInteractEvent extends BlockInteractEvent {

    /**
     * AsyncBlockBonemealEvent declares no list of its own. Bonemeal events therefore report this
     * same list.
     */
    private static final HandlerList handlers = new HandlerList();

    public AsyncBlockInteractEvent(Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, Material removedType, short removedData) {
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
