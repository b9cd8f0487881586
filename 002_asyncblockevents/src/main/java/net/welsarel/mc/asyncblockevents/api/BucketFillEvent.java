/*
 * Filling-bucket kind of place event with no fields or logic of its own. Its constructor forwards
 * every argument, including a removed material that may be null, unchanged to BlockPlaceEvent. It
 * declares no HandlerList; AsyncBucketFillEvent supplies one.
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

public abstract class BucketFillEvent extends BlockPlaceEvent {

    public BucketFillEvent(boolean isAsync, Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, @Nullable Material removedType, short removedData) {
        super(isAsync, block, oldState, player, hand, newBlockData, drops, exp, cancelled, removedType, removedData);
    }

}
