package net.welsarel.mc.asyncblockevents.api.prefire;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.BlockBreakEvent;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Break event raised before the change is applied; the leading false passed to the superclass
 * marks it as synchronous, called on the main thread.
 */
public class PrefireBlockBreakEvent extends BlockBreakEvent {

    /**
     * Bukkit needs a separate static handler list per event class so listeners of this class stay
     * apart from BlockBreakEvent listeners.
     */
    private final static HandlerList handlers = new HandlerList();

    public PrefireBlockBreakEvent(Block block, BlockState oldState, Player player, ItemStack hand,
                                  BlockMeta newBlockData, Collection<ItemStack> drops, int exp,
                                  boolean cancelled, int durability) {
        super(false, block, oldState, player, hand, newBlockData, drops, exp, cancelled, durability);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit finds this static method by reflection when listeners register; it must return the
     * same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }

}
