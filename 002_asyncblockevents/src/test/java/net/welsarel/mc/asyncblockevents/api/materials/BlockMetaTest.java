package net.welsarel.mc.asyncblockevents.api.materials;

import static org.junit.Assert.assertEquals;

import org.bukkit.Bukkit;
import org.bukkit.SkullType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/**
 * The apply step rests on these: a BlockMeta leaves the block with the type and data it holds, a
 * SkullMeta also with its facing, skull type and owner.
 */
public class BlockMetaTest {

    private Block block;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        block = Bukkit.getWorld("world").getBlockAt(3, 64, 3);
        // Each test starts from type 1, data 0, so the asserts show only what apply changed. False
        // skips physics, so neighbours cannot alter the block.
        block.setTypeIdAndData(1, (byte) 0, false);
    }

    @After
    public void stop() throws Exception {
        StandInServer.stop();
    }

    @Test
    public void blockMetaSetsTypeAndData() {
        new BlockMeta(35, (byte) 14).apply(block);
        assertEquals(35, block.getTypeId());
        assertEquals(14, block.getData());
    }

    @Test
    public void skullMetaSetsTypeDataAndState() {
        new SkullMeta((byte) 1, BlockFace.EAST, SkullType.PLAYER, "alice").apply(block);
        // SkullMeta sets the type itself; only the data byte 1 is passed in.
        assertEquals(144, block.getTypeId());
        assertEquals(1, block.getData());
        // The cast works only if apply left a skull tile state on the block.
        Skull skull = (Skull) block.getState();
        assertEquals(BlockFace.EAST, skull.getRotation());
        assertEquals(SkullType.PLAYER, skull.getSkullType());
        assertEquals("alice", skull.getOwner());
    }
}
