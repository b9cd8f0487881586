/*
 * Keeps three two-way dictionaries that turn lower-cased world, player and plugin names into small
 * numeric codes (byte, int and short) and back, plus a rollback counter, and saves them to a
 * compressed file. The get...Code/ID methods hand out a code the first time a name is seen,
 * updating the forward and reverse tables together, and the get...Name methods read the reverse
 * tables. writeOut and the file constructor share one layout inside a deflate stream: each table
 * as a count followed by name/code pairs, in the order worlds, players, plugins, then the counter
 * and an Adler-32 checksum.
 */
package net.welsarel.mc.watchfox.database;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WatchFoxDatabaseHelper {

    /**
     * Each forward table has a reverse twin below, and every insertion in this class puts the same
     * pair into both.
     */
    @NotNull private final Hashtable<String, Byte> worldlookup;
    @NotNull private final Hashtable<String, Integer> playerlookup;
    @NotNull private final Hashtable<String, Short> pluginlookup;
    @NotNull private final Hashtable<Byte, String> reverseworldlookup;
    @NotNull private final Hashtable<Integer, String> reverseplayerlookup;
    @NotNull private final Hashtable<Short, String> reversepluginlookup;

    /**
     * Next rollback number to hand out; a fresh database starts it at 1, a loaded one resumes from
     * the file.
     */
    @NotNull private final AtomicInteger rollbackCounter;

    //Create a new, empty WatchFoxDatabaseHelper. Should only be called to create a new WatchFox Database.
    //Use others in all other cases.
    public WatchFoxDatabaseHelper() {

        worldlookup = new Hashtable<>();
        playerlookup = new Hashtable<>();
        pluginlookup = new Hashtable<>();
        reverseworldlookup = new Hashtable<>();
        reverseplayerlookup = new Hashtable<>();
        reversepluginlookup = new Hashtable<>();
        rollbackCounter = new AtomicInteger(1);

    }

    //Create a new Database Helper from a File. Should be called whenever the database is loaded.
    public WatchFoxDatabaseHelper(File file) throws IOException, CorruptFileException {

        // Kept in a variable so the checksum check can query it and finally can end it.
        Inflater inflater = new Inflater();

        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inflater))) {

            int length;

            // The sections are read in the order writeOut writes them; reading them in any other
            // order would misparse every later field.
            length = in.readInt();

            // A negative count makes the Hashtable constructor throw IllegalArgumentException,
            // which the catch turns into CorruptFileException.
            worldlookup = new Hashtable<>(length);
            reverseworldlookup = new Hashtable<>(length);

            for (int i = 0; i < length; i++) {

                String name = in.readUTF();
                byte worldcode = in.readByte();

                worldlookup.put(name, worldcode);
                reverseworldlookup.put(worldcode, name);

            }

            length = in.readInt();

            playerlookup = new Hashtable<>(length + 10);
            reverseplayerlookup = new Hashtable<>(length + 10);

            for (int i = 0; i < length; i++) {

                String name = in.readUTF();
                int playerid = in.readInt();

                playerlookup.put(name, playerid);
                reverseplayerlookup.put(playerid, name);

            }

            length = in.readInt();

            pluginlookup = new Hashtable<>(length);
            reversepluginlookup = new Hashtable<>(length);

            for (int i = 0; i < length; i++) {

                String name = in.readUTF();
                short plugincode = in.readShort();

                pluginlookup.put(name, plugincode);
                reversepluginlookup.put(plugincode, name);

            }

            rollbackCounter = new AtomicInteger(in.readInt());

            // Compares the checksum of all decompressed bytes consumed so far with the value
            // writeOut stored right after them.
            if (inflater.getAdler() != in.readInt()) throw new CorruptFileException();

        } catch (EOFException | ZipException | IllegalArgumentException e) {

            // A truncated file, bad deflate data or a negative count all surface as corruption;
            // other IOExceptions propagate unchanged.
            throw new CorruptFileException();

        } finally {
            inflater.end();
        }

    }

    /**
     * Returns the current value and then increments it, so a fresh database hands out 1, 2, 3 and
     * so on.
     */
    public int getAndIncrementRC() {

        return rollbackCounter.getAndIncrement();

    }

    /**
     * Returns the world's code, assigning a new one if needed; names are lower-cased first, so
     * "World" and "world" share a code.
     */
    public byte getWorldCode(String world) {

        world = world.toLowerCase();

        // The forward table is locked before the reverse one, matching writeOut's order, so the
        // lookup, the new code and both inserts happen as one step.
        synchronized (worldlookup) { synchronized (reverseworldlookup) {

            if (worldlookup.containsKey(world)) {

                return worldlookup.get(world);

            } else {

                // Codes count up from 1 using the table size: with two worlds stored, a new one
                // gets 3. The byte cast keeps only the low eight bits, so the 128th world receives
                // -128.
                Byte nextval = (byte) (worldlookup.size() + 1);

                worldlookup.put(world, nextval);
                reverseworldlookup.put(nextval, world);

                return nextval;

            }

        }}

    }

    /**
     * Same scheme as getWorldCode with int codes: with five players stored, a new name gets 6.
     */
    public int getPlayerID(String player) {

        player = player.toLowerCase();

        synchronized (playerlookup) { synchronized (reverseplayerlookup) {

            if (playerlookup.containsKey(player)) {

                return playerlookup.get(player);

            } else {

                Integer nextval = playerlookup.size() + 1;

                playerlookup.put(player, nextval);
                reverseplayerlookup.put(nextval, player);

                return nextval;

            }

        }}

    }

    public short getPluginID(String plugin) {

        plugin = plugin.toLowerCase();

        synchronized (pluginlookup) { synchronized (reversepluginlookup) {

            if (pluginlookup.containsKey(plugin)) {

                return pluginlookup.get(plugin);

            } else {

                Short nextval = (short) (pluginlookup.size() + 1);

                pluginlookup.put(plugin, nextval);
                reversepluginlookup.put(nextval, plugin);

                return nextval;

            }

        }}

    }

    /**
     * Returns null for a code that was never assigned or loaded.
     */
    public @Nullable String getWorldName(byte worldcode) {

        return reverseworldlookup.get(worldcode);

    }

    public @Nullable String getPlayerName(int playerid) {

        return reverseplayerlookup.get(playerid);

    }

    public @Nullable String getPluginName(short plugincode) {

        return reversepluginlookup.get(plugincode);

    }

    /**
     * Snapshot of plugin names in the table's unspecified iteration order; holding the table's
     * monitor keeps the size and the keys consistent while the array is filled.
     */
    public String[] getPlugins() {

        String[] toreturn;

        synchronized (pluginlookup) {

            toreturn = new String[pluginlookup.size()];

            int counter = 0;

            for (String plugin : pluginlookup.keySet()) {

                toreturn[counter++] = plugin;

            }

        }

        return toreturn;

    }

    public String[] getPlayers() {

        String[] toreturn;

        synchronized (playerlookup) {

            toreturn = new String[playerlookup.size()];

            int counter = 0;

            for (String player : playerlookup.keySet()) {

                toreturn[counter++] = player;

            }

        }

        return toreturn;

    }

    /**
     * Checks without assigning a code, using the same lower-casing as getWorldCode.
     */
    public boolean isWorld(String world) {

        world = world.toLowerCase();

        return worldlookup.containsKey(world);

    }

    public boolean isPlayer(String player) {

        player = player.toLowerCase();

        return playerlookup.containsKey(player);

    }

    public boolean isPlugin(String plugin) {

        plugin = plugin.toLowerCase();

        return pluginlookup.containsKey(plugin);

    }

    /**
     * Holding all six table monitors stops new codes being added mid-write, so each count matches
     * the pairs that follow it.
     */
    public synchronized void writeOut(File file) throws IOException {

        synchronized (worldlookup) { synchronized (reverseworldlookup) { synchronized (playerlookup) { synchronized (reverseplayerlookup) { synchronized (pluginlookup) { synchronized (reversepluginlookup) {

            Deflater deflater = new Deflater(Deflater.BEST_SPEED);

            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), deflater))) {

                Set<Map.Entry<String, Byte>> worldentries = worldlookup.entrySet();

                // Counts go first so the loader can size its tables and knows how many pairs to
                // read.
                out.writeInt(worldentries.size());

                for (Map.Entry<String, Byte> entry : worldentries) {

                    out.writeUTF(entry.getKey());
                    out.writeByte(entry.getValue());

                }

                Set<Map.Entry<String, Integer>> playerentries = playerlookup.entrySet();

                out.writeInt(playerentries.size());

                for (Map.Entry<String, Integer> entry : playerentries) {

                    out.writeUTF(entry.getKey());
                    out.writeInt(entry.getValue());

                }

                Set<Map.Entry<String, Short>> pluginentries = pluginlookup.entrySet();

                out.writeInt(pluginentries.size());

                for (Map.Entry<String, Short> entry : pluginentries) {

                    out.writeUTF(entry.getKey());
                    out.writeShort(entry.getValue());

                }

                out.writeInt(rollbackCounter.get());

                // Adler-32 of every uncompressed byte written so far, taken before this int is
                // added.
                out.writeInt(deflater.getAdler());

            } finally {
                // The stream is closed before this block runs, and because the Deflater was
                // supplied by the caller the stream does not end it itself.
                deflater.end();
            }

        }}}}}}

    }

}
