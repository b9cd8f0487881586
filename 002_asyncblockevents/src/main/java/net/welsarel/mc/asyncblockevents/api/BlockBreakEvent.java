package net.welsarel.mc.asyncblockevents.api;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Break event that also carries a mutable durability value, which listeners may change; nothing
 * puts a range on it.
 */
public abstract class BlockBreakEvent extends BlockEvent {

    public int durability;

    public BlockBreakEvent(boolean isAsync, Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, int durability) {
        super(isAsync, block, oldState, player, hand, newBlockData, drops, exp, cancelled);
        this.durability = durability;
    }

}
