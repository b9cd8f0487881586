/*
 * Bonemeal kind of asynchronous interact event that adds a BonemealResult. It declares no
 * HandlerList, so getHandlers and getHandlerList are inherited. It therefore reports the same
 * static list as AsyncBlockInteractEvent.
 */
package net.welsarel.mc.asyncblockevents.api.async;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.BonemealResult;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AsyncBlockBonemealEvent extends AsyncBlockInteractEvent {

    /**
     * Public and not final, so listeners may replace it. Nothing here rejects null.
     */
    public BonemealResult result;

    public AsyncBlockBonemealEvent(Block block, BlockState oldState, Player player, ItemStack hand, BlockMeta newBlockData, Collection<ItemStack> drops, int exp, boolean cancelled, Material removedType, short removedData, BonemealResult result) {
        super(block, oldState, player, hand, newBlockData, drops, exp, cancelled, removedType, removedData);
        this.result = result;
    }

}
