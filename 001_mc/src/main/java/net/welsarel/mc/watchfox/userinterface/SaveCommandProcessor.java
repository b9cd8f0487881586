/*
 * Runs the save command. The console, or a player holding watchfox.admin, triggers
 * WatchFox.instance.save and is told it finished; anyone else is refused.
 */
package net.welsarel.mc.watchfox.userinterface;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.util.ChatFormatChars;

public class SaveCommandProcessor implements Runnable {
    public SaveCommandProcessor(String ncommander) {
        this.commander = ncommander;
    }
    final String commander;
    @Override
    public void run() {
        // "console" matches in any letter case and skips the permission check entirely.
        if(!commander.equalsIgnoreCase("console") && !WatchFox.instance.interfacer.hasPermission(commander, "watchfox.admin")) {
            WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.RED + "You do not have permission to run this command");
            return;
        }
        WatchFox.instance.save();
        WatchFox.instance.interfacer.sendMessage(commander, ChatFormatChars.YELLOW + "Save operation completed. Note that this doesn't mean it was necessarily successful");
        return;
    }
}
