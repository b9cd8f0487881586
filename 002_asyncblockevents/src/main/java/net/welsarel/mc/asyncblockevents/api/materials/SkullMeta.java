/*
 * Adds skull facing, skull type and an optional owner name to the id/data pair, always with block
 * id 144. apply first sets the base block through BlockMeta, then edits and writes back the
 * skull's block state.
 */
package net.welsarel.mc.asyncblockevents.api.materials;

import javax.annotation.Nullable;

import org.bukkit.SkullType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;

public class SkullMeta extends BlockMeta {

    public final BlockFace direction;
    public final SkullType type;
    @Nullable
    public final String owner;

    public SkullMeta(byte data, BlockFace direction, SkullType type, @Nullable String owner) {
        // 144 is the skull block id
        super(144, data);
        if (direction == null || type == null) {
            throw new NullPointerException();
        }
        this.direction = direction;
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void apply(Block block) {
        super.apply(block);
        // The cast relies on super.apply having just made the block id 144, so getState returns a
        // Skull. A null or empty owner leaves the owner unset, and update(false, false) writes the
        // state without forcing or physics.
        Skull skull = (Skull) block.getState();
        skull.setRotation(direction);
        skull.setSkullType(type);
        if (owner != null && !owner.isEmpty()) {
            skull.setOwner(owner);
        }
        skull.update(false, false);
    }

}
