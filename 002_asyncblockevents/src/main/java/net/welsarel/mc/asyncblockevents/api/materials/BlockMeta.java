/*
 * Holds a numeric block id and data byte and writes both onto a block with physics updates turned
 * off.
 */
package net.welsarel.mc.asyncblockevents.api.materials;

import org.bukkit.block.Block;

public class BlockMeta {

    public final int id;
    public final byte data;

    public BlockMeta(int id, byte data) {
        this.id = id;
        this.data = data;
    }

    public void apply(Block block) {
        block.setTypeIdAndData(id, data, false);
        block.setData(data, false);
    }

}
