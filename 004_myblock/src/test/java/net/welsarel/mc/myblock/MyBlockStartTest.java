/* MyBlock's start: myblock.properties gets its defaults, flags.properties and friends.properties are read, and
 * both are written back as they change. */
package net.welsarel.mc.myblock;

import static net.welsarel.mc.myblock.MyBlockTest.await;
import static net.welsarel.mc.myblock.MyBlockTest.jar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import net.welsarel.mc.asyncblockevents.AsyncBlockEvents;
import net.welsarel.mc.watchfox.bukkit.BukkitWatchFox;

import org.junit.Test;

import standin.StandInServer;

public class MyBlockStartTest {

    @Test
    public void listsAreReadAtStartAndWrittenBackAsTheyChange() throws Exception {
        // Removes the whole plugins tree so that only the two lists written below exist, and
        // myblock.properties must be created with its defaults.
        MyBlockTest.delete(new File("plugins"));
        new File("plugins/MyBlock").mkdirs();
        try (FileWriter out = new FileWriter("plugins/MyBlock/flags.properties")) {
            // The doubled backslash writes \# to the file, and Properties reads it back as
            // "#public". The value loaded is "kim,#public".
            out.write("ivy=kim,\\#public\n");
        }
        try (FileWriter out = new FileWriter("plugins/MyBlock/friends.properties")) {
            out.write("ivy=jon,lea\n");
        }
        // AsyncBlockEvents and BukkitWatchFox are passed before MyBlock.
        StandInServer.start(jar(AsyncBlockEvents.class), jar(BukkitWatchFox.class), jar(MyBlock.class));
        try {
            assertEquals("1.0", read("myblock.properties").getProperty("search-radius"));
            assertEquals("true", read("myblock.properties").getProperty("protection-erasure"));
            // Each await polls, so lists that load after start are still found.
            assertTrue(await("Your blocks are being marked public", "as ivy mb list"));
            assertTrue(await("You have 1 guests defined: kim", "as ivy mb list"));
            // Removing jon should leave lea, and "mb all" should swap #public for #all. The wait
            // 10 lets both files be written before stop.
            MyBlockTest.run("as ivy mb delfriend jon", "as ivy mb all", "wait 10");
        } finally {
            StandInServer.stop();
        }
        assertEquals("lea", read("friends.properties").getProperty("ivy"));
        // Comparing sets ignores the order in which the flags are written back.
        assertEquals(new HashSet<>(Arrays.asList("kim", "#all")),
                new HashSet<>(Arrays.asList(read("flags.properties").getProperty("ivy").split(","))));
    }

    private static Properties read(String name) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File("plugins/MyBlock", name))) {
            props.load(in);
        }
        return props;
    }
}
