/*
 * Carries a planned block interaction to listeners before it is applied, handing every value
 * unchanged to BlockInteractEvent. A class-level handler list is kept beside the instance getter,
 * which Bukkit event classes need for listener registration and dispatch.
 */
package net.welsarel.mc.asyncblockevents.api.prefire;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.BlockInteractEvent;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Interact event raised before the change is applied; the false passed to the superclass marks it
 * as synchronous, called on the main thread.
 */
public class PrefireBlockInteractEvent extends BlockInteractEvent {

    /**
     * Static, so every instance shares it, along with any subclass that declares no list of its
     * own, such as the bonemeal event.
     */
    private final static HandlerList handlers = new HandlerList();

    public PrefireBlockInteractEvent(Block block, BlockState oldState, Player player,
                                     ItemStack hand, BlockMeta newBlockData,
                                     Collection<ItemStack> drops, int exp, boolean cancelled,
                                     Material removedType, short removedData) {
        super(false, block, oldState, player, hand, newBlockData, drops, exp, cancelled,
                removedType, removedData);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit looks this static method up at listener registration, so it must return the same list
     * that getHandlers returns.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }

}
