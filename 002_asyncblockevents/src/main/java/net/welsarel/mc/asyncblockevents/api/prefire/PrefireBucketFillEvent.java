/*
 * Carries a planned bucket fill to listeners before it is applied, passing false and every other
 * value straight to BucketFillEvent. The event has its own static handler list, so fill listeners
 * stay separate from empty listeners.
 */
package net.welsarel.mc.asyncblockevents.api.prefire;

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

public class PrefireBucketFillEvent extends BucketFillEvent {

    private final static HandlerList handlers = new HandlerList();

    /**
     * removedType is marked nullable and reaches the superclass without a null check.
     */
    public PrefireBucketFillEvent(Block block, BlockState oldState, Player player, ItemStack hand,
                                  BlockMeta newBlockData, Collection<ItemStack> drops, int exp,
                                  boolean cancelled,
                                  @Nullable Material removedType, short removedData) {
        super(false, block, oldState, player, hand, newBlockData, drops, exp, cancelled,
                removedType, removedData);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit calls this static method when registering listeners, so it must return the same list
     * that getHandlers returns.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }

}
