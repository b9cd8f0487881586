/*
 * Place kind of block event. It adds the removed material and data value as final fields and
 * forwards the other arguments unchanged to BlockEvent. The bucket events build on it.
 */
package net.welsarel.mc.asyncblockevents.api;

import java.util.Collection;

import javax.annotation.Nullable;

import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class BlockPlaceEvent extends BlockEvent {

    @Nullable public final Material removedType;
    public final short removedData;

    public BlockPlaceEvent(boolean isAsync, Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, @Nullable Material removedType, short removedData) {
        super(isAsync, block, oldState, player, hand, newBlockData, drops, exp, cancelled);
        this.removedType = removedType;
        this.removedData = removedData;
    }

}
