/*
 * Shared helpers for stripping chat colours, logging errors with shutdown, looking up player
 * permissions and splitting text with precompiled patterns. All of them go through the static
 * WatchFox.instance logger and interfacer.
 */
package net.welsarel.mc.watchfox.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.welsarel.mc.watchfox.WatchFox;

import org.jetbrains.annotations.NotNull;

public class Util {
    /**
     * Matches the section sign followed by one colour or format code character (0-9, A-F, K-O or
     * R), ignoring case.
     */
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    public static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    public static final Pattern COLON_PATTERN = Pattern.compile(":");
    public static final Pattern NULL_PATTERN = Pattern.compile("\0");
    public static final Pattern LOC_DELIM_PATTERN = Pattern.compile(":|,");
    public static final Pattern PLUS_PATTERN = Pattern.compile("\\+");
    /**
     * Group 1 keeps the character before a plus that is not a backslash, so a replacement can put
     * that character back.
     */
    public static final Pattern NOT_ESCAPED_PLUS_PATTERN = Pattern.compile("([^\\\\])(\\+)");
    public static final Pattern ESCAPED_PLUS_PATTERN = Pattern.compile("\\\\\\+");

    /**
     * Prefixes each entry with the colour's string form inside the caller's own array, then sends
     * all the messages in one call.
     */
    public static void sendColoredMessages(String player, ChatFormatChars color, @NotNull String[] messages) {
        for(int i = 0; i < messages.length; ++i) {
            messages[i] = color + messages[i];
        }
        WatchFox.instance.interfacer.sendMessages(player, messages);
    }

    public static String stripColor(String input) {
        return STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }

    public static void IOErrorWarning(@NotNull IOException e) {
        WatchFox.instance.logger.log(Level.WARNING, "I/O Error"+(e.getMessage() != null ? ": "+e.getMessage() :""));
    }

    /**
     * Logs at SEVERE level and then calls KILL; corruptError and rebuildFail follow the same
     * order.
     */
    public static void IOErrorFatal(@NotNull IOException e) {
        WatchFox.instance.logger.log(Level.SEVERE, "Fatal I/O Error"+(e.getMessage() != null ? ": "+e.getMessage() :""));
        WatchFox.instance.KILL();
    }

    public static void corruptError() {
        WatchFox.instance.logger.log(Level.SEVERE, "Fatal Error: Critical data is corrupted. Restore from a backup.");
        WatchFox.instance.KILL();
    }

    public static void rebuildFail() {
        WatchFox.instance.logger.log(Level.SEVERE, "Fatal Error: Attempts to write to disk are being corrupted. Check your hardware.");
        WatchFox.instance.KILL();
    }

    /**
     * Filters the online player list by the given permission node and keeps the original order.
     */
    @NotNull
    public static String[] getPlayersWithPermission(String permissionNode) {
        String[] allplayers = WatchFox.instance.interfacer.getOnlinePlayers();
        ArrayList<String> list = new ArrayList<String>(allplayers.length);
        for(String player : allplayers) {
            if(WatchFox.instance.interfacer.hasPermission(player, permissionNode))
                list.add(player);
        }
        return list.toArray(new String[list.size()]);
    }
}
