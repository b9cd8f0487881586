/*
 * Interact kind of block event. It adds the material and the short data value of what was removed.
 * Both are final and set once in the constructor, and all the other arguments pass unchanged to
 * BlockEvent.
 */
package net.welsarel.mc.asyncblockevents.api;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class BlockInteractEvent extends BlockEvent {

    public final Material removedType;
    public final short removedData;

    public BlockInteractEvent(boolean isAsync, Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, Material removedType, short removedData) {
        super(isAsync, block, oldState, player, hand, newBlockData, drops, exp, cancelled);
        this.removedType = removedType;
        this.removedData = removedData;
    }

}
