/*
 * Bonemeal use carried through the interact event with an added BonemealResult. All other values
 * go straight to PrefireBlockInteractEvent, so this event is raised the same way.
 */
package net.welsarel.mc.asyncblockevents.api.prefire;

import java.util.Collection;

import net.welsarel.mc.asyncblockevents.api.BonemealResult;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PrefireBlockBonemealEvent extends PrefireBlockInteractEvent {

    /**
     * The field is public and non-final so listeners can change the outcome. No handler list is
     * declared here, so getHandlers returns the interact event's list and its listeners also
     * receive bonemeal events.
     */
    public BonemealResult result;

    public PrefireBlockBonemealEvent(Block block, BlockState oldState, Player player,
                                     ItemStack hand, BlockMeta newBlockData,
                                     Collection<ItemStack> drops, int exp, boolean cancelled,
                                     Material removedType, short removedData,
                                     BonemealResult result) {
        super(block, oldState, player, hand, newBlockData, drops, exp, cancelled,
                removedType, removedData);
        this.result = result;
    }

}
