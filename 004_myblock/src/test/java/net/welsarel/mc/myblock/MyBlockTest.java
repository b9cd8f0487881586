/* MyBlock's jobs as players do them in the stand-in server with AsyncBlockEvents, WatchFox and the WorldEdit
 * stand-in, and the rules its protection rests on. Each test has its own owner and its own spot of the world. */
package net.welsarel.mc.myblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.welsarel.mc.asyncblockevents.AsyncBlockEvents;
import net.welsarel.mc.watchfox.bukkit.BukkitWatchFox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class MyBlockTest {

    /**
     * A single server serves the whole class, so each test uses its own owner name and its own z
     * row (0, 10, ... 60) to keep clear of the others. The settings are written before start: ids
     * 12 on place and 3 on break go unprotected, which noProtectIdsAreFree relies on. carol is the
     * stranger in most tests and eve is the operator for admin and WatchFox commands.
     */
    @BeforeClass
    public static void start() throws Exception {
        delete(new File("plugins"));
        new File("plugins/MyBlock").mkdirs();
        try (FileWriter out = new FileWriter("plugins/MyBlock/myblock.properties")) {
            out.write("no-protect-place=12\nno-protect-break=3\n");
        }
        StandInServer.start(jar(AsyncBlockEvents.class), jar(BukkitWatchFox.class), jar(MyBlock.class));
        run("join carol", "op eve");
    }

    @AfterClass
    public static void stop() throws Exception {
        StandInServer.stop();
    }

    @Test
    public void ownersBlockIsRefusedToAStrangerAndAllowedToAFriend() throws Exception {
        run("hold alice 1:0 5", "place alice 0 64 0");
        // The refusal below is checked only after settle, so the placement has been taken in and
        // saved first.
        settle();
        assertTrue(await("[carol] [MyBlock] Sorry, this block is protected by alice", "break carol 0 64 0"));
        assertEquals("1:0", get("0 64 0"));
        // The same break by carol succeeds once she is alice's friend.
        run("as alice mb addfriend carol", "break carol 0 64 0", "wait 10");
        assertEquals("0:0", get("0 64 0"));
    }

    @Test
    public void allLetsAnyoneBreakAndPublicLetsAnyoneUseOnly() throws Exception {
        // bob turns on "all" before placing, so anyone may break 0 64 10. The second block is
        // placed while public with guest kim, and "private" afterwards keeps bob's later state
        // apart.
        run("as bob mb all", "hold bob 1:0 5", "place bob 0 64 10", "wait 10");
        run("as bob mb public", "as bob mb addguest kim", "hold bob 69:0 5", "place bob 5 64 10", "wait 10", "as bob mb private");
        settle();
        // carol breaks the first block and right-clicks the second with an empty hand. The data
        // turning to 8 shows that use was allowed, while her break of it is refused.
        run("break carol 0 64 10", "hold carol 0:0", "rightclick carol 5 64 10", "wait 10");
        assertEquals("0:0", get("0 64 10"));
        assertEquals("69:8", get("5 64 10"));
        run("break carol 5 64 10", "wait 10");
        assertEquals("69:8", get("5 64 10"));

        // eve searches the WatchFox log for permission events at each spot. For the second spot,
        // the entry number is read from the result page and then looked up.
        assertTrue(await("Search succeeded", "as eve wf search -l 0,64,10 -e myblock_permission_event"));
        assertTrue(await("Block permission given to everyone", "as eve wf 1"));
        assertTrue(await("Search succeeded", "as eve wf search -l 5,64,10 -e myblock_permission_event"));
        StringBuilder page = new StringBuilder();
        assertTrue(await("][world][5,64,10]", page, "as eve wf 1"));
        // Takes the bracketed number just before [world][5,64,10]; for "[7][world][5,64,10]" it
        // gives 7.
        Matcher number = Pattern.compile("\\[(\\d+)\\]\\[world\\]\\[5,64,10\\]").matcher(page);
        assertTrue(number.find());
        assertTrue(await("Public use permission set, block permission given to kim", "as eve wf lookup " + number.group(1)));
    }

    @Test
    public void clearReleasesAPlayersBlocks() throws Exception {
        run("hold dan 1:0 5", "place dan 0 64 20");
        settle();
        assertTrue(await("Invalid player specified", "as eve mb clear nobody"));
        // One block was placed by dan, so the count is 1.
        assertTrue(await("1 blocks successfully cleared", "as eve mb clear dan"));
        settle();
        run("break carol 0 64 20", "wait 10");
        assertEquals("0:0", get("0 64 20"));
    }

    @Test
    public void markGivesTheSelectedBlocksThatHaveDataTheFlag() throws Exception {
        run("hold frank 1:0 5", "place frank 0 64 30");
        settle();
        // The error is checked before any selection exists. The sel then covers x 0..1 at y 64, z
        // 30.
        assertTrue(await("You do not have a WorldEdit selection defined in this world", "as eve mb mark all"));
        run("sel eve 0 64 30 1 64 30");
        assertTrue(await("1 blocks successfully marked", "as eve mb mark all"));
        settle();
        run("break carol 0 64 30", "wait 10");
        assertEquals("0:0", get("0 64 30"));
    }

    @Test
    public void protectionCoversTheSearchRadiusUseBucketsAndGrowthButNotIgnore() throws Exception {
        run("hold gina 1:0 5", "place gina 0 64 40", "hold gina 69:0 5", "place gina 10 64 40",
                "wait 10", "hold gina 326:0", "bucketempty gina 20 63 40 UP");
        settle();
        // carol acts near gina's blocks. 1 64 40 stays empty while 2 64 40 takes the block, so the
        // protected area reaches one cell beyond 0 64 40 but not two. The right-click, bucket
        // fill, bucket empty and grown structure are all refused too.
        run("hold carol 1:0 5", "place carol 1 64 40", "place carol 2 64 40", "wait 10", "hold carol 0:0",
                "rightclick carol 10 64 40", "hold carol 325:0", "bucketfill carol 20 64 40",
                "hold carol 326:0", "bucketempty carol 0 64 40 UP",
                "structuregrow carol 0 63 41 17:0 0 65 40 18:0", "wait 10");
        assertEquals("0:0", get("1 64 40"));
        assertEquals("1:0", get("2 64 40"));
        assertEquals("69:0", get("10 64 40"));
        assertEquals("8:0", get("20 64 40"));
        assertEquals("0:0", get("0 65 40"));
        assertEquals("0:0", get("0 63 41"));
        // dave has myblock.ignore, so he can break gina's block.
        run("perm dave myblock.ignore", "break dave 0 64 40", "wait 10");
        assertEquals("0:0", get("0 64 40"));
    }

    @Test
    public void noProtectIdsAreFree() throws Exception {
        // hugo's id 12 placement and the id 3 break are free, so carol may break the one and place
        // where the other was.
        run("hold hugo 12:0 5", "place hugo 0 64 50", "set 10 64 50 3:0", "break hugo 10 64 50");
        settle();
        run("break carol 0 64 50", "hold carol 1:0 5", "place carol 10 64 50", "wait 10");
        assertEquals("0:0", get("0 64 50"));
        assertEquals("1:0", get("10 64 50"));
    }

    @Test
    public void guestsMayBreakOnlyBlocksPlacedWhileTheyWereGuests() throws Exception {
        // carol is a guest only while 0 64 60 is placed, so she can break that block but not 10 64
        // 60.
        run("as hana mb addguest carol", "hold hana 1:0 5", "place hana 0 64 60", "wait 10",
                "as hana mb delguest carol", "place hana 10 64 60");
        settle();
        run("break carol 0 64 60", "break carol 10 64 60", "wait 10");
        assertEquals("0:0", get("0 64 60"));
        assertEquals("1:0", get("10 64 60"));
    }

    @Test
    public void missingOrUnknownNamesAreAnsweredByMyBlock() throws Exception {
        assertTrue(await("Unrecognized command. Try /mb help if you need help", "as carol mb nothing"));
        assertTrue(await("You did not specify anyone to add", "as carol mb addfriend"));
        assertTrue(await("Must have player as an argument", "console mb override"));
        assertTrue(await("Specified player is invalid", "console mb override nobody list"));
        assertTrue(await("carol's blocks are being marked public", "console mb override carol public"));
        // The override turned carol public on the shared server, so she is set private again
        // before other tests.
        run("as carol mb private");
    }

    static String run(String... lines) throws Exception {
        // Output from every line is collected in order.
        StringBuilder out = new StringBuilder();
        for (String line : lines)
            out.append(StandInServer.run(line));
        return out.toString();
    }

    /**
     * Runs the lines, then waits up to five seconds for the text to be printed (kept in out).
     */
    static boolean await(String text, String... lines) throws Exception {
        return await(text, new StringBuilder(), lines);
    }

    static boolean await(String text, StringBuilder out, String... lines) throws Exception {
        out.append(run(lines));
        // The search covers all text gathered so far, including the first lines' output, so the
        // loop stops as soon as the text shows up. It tries at most 100 single waits.
        for (int i = 0; i < 100 && out.indexOf(text) < 0; i++)
            out.append(StandInServer.run("wait 1"));
        return out.indexOf(text) >= 0;
    }

    /**
     * Lets the async listeners and the changes finish, then has WatchFox save, which makes what was logged searchable.
     */
    static void settle() throws Exception {
        // The 10-tick wait comes before the save command.
        assertTrue(await("Save operation completed", "wait 10", "console watchfoxsave"));
    }

    static String get(String at) throws Exception {
        // The value is the last line of the trimmed output, such as "1:0".
        String out = StandInServer.run("get " + at).trim();
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    /**
     * The jar the plug-in's class came from, or, for a class folder, a jar of its plugin.yml (the classes load from
     * the test class path).
     */
    static File jar(Class<?> main) throws Exception {
        // The code source is the jar or class folder that the class was loaded from.
        File from = new File(main.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (from.isFile()) return from;
        // The jar is written in the working folder under the class's simple name, e.g.
        // MyBlock.jar, and holds only plugin.yml.
        File jar = new File(main.getSimpleName() + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("plugin.yml"));
            out.write(Files.readAllBytes(new File(from, "plugin.yml").toPath()));
        }
        return jar;
    }

    static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there
        // before deleting.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
