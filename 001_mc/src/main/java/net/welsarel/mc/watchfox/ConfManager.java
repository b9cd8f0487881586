/*
 * Reads watchfox.properties from the given directory, fills in defaults for missing keys, resets
 * malformed values with a logged warning, and writes the merged table back to the same file, all
 * inside the constructor. The result stays in the public data table for other code to read.
 * Construction needs WatchFox.instance, with its core and logger, to be set already, since
 * defaults and warnings go through them. A failure while reading an existing file propagates as
 * IOException, while a failure while saving is only logged.
 */
package net.welsarel.mc.watchfox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

//Loads, validates and saves watchfox.properties.
public class ConfManager
 {
    /**
     * Holds the merged settings after construction; every value is a string, so readers parse the
     * numeric keys themselves.
     */
    @NotNull
    public final Properties data=new Properties();
    
    public ConfManager(String confdir) throws IOException
     {
        File file=new File(confdir, "watchfox.properties");
        // Creates the configuration directory if needed, so the save at the end has somewhere to
        // write.
        file.getParentFile().mkdirs();
        // A missing file is not an error: nothing is loaded and every key below receives its
        // default.
        if(file.exists())
            try (
                    FileInputStream in=new FileInputStream(file)) 
            {
                data.load(in);
            }
        // The default directory is built from the core's getConfDir, not from the confdir
        // argument. A different value survives only when dbdir-warning matches the acknowledgement
        // sentence, compared ignoring case. For example, database-dir=/srv/db with no
        // dbdir-warning is logged and put back to the default.
        if(data.getProperty("database-dir")==null)
            data.setProperty("database-dir",WatchFox.instance.core.getConfDir()+"/database");
        else if(!data.getProperty("database-dir").equals(WatchFox.instance.core.getConfDir()+"/database"))
            if(!data.containsKey("dbdir-warning")||!data.getProperty("dbdir-warning").equalsIgnoreCase("I have read the instructions on how to modify the directory field and understand an incorrect setting can cause permanent data loss, including of data unrelated to WatchFox."))
            {
                WatchFox.instance.logger.log(Level.WARNING, "Database directory was reset. Check an info page to learn how to modify the database directory");
                data.setProperty("database-dir", WatchFox.instance.core.getConfDir()+"/database");
            }
        // Only checks that the value parses as an int, so 0 or -5 are kept, while a value such as
        // 5m fails parseInt and becomes 300.
        if(data.getProperty("auto-save-interval")==null)
            data.setProperty("auto-save-interval", "300");
        else 
            try
            {
                Integer.parseInt(data.getProperty("auto-save-interval"));
            }
            catch (NumberFormatException e)
            {
                WatchFox.instance.logger.log(Level.WARNING, "The auto save interval was reset to 300 because the custom entry was not a valid integer");
                data.setProperty("auto-save-interval", "300");
            }
        // Same check as above: 1e3 is not an int and is reset to 1000, while any integer,
        // including a negative one, stays.
        if(data.getProperty("block-update-rate")==null)
            data.setProperty("block-update-rate", "1000");
        else
            try
            {
                Integer.parseInt(data.getProperty("block-update-rate"));
            }
            catch(NumberFormatException e)
            {
                WatchFox.instance.logger.log(Level.WARNING, "The block update rate was reset to 1000 because the custom entry was not a valid integer");
                data.setProperty("block-update-rate", "1000");
            }
        // String switch matching is case-sensitive, so ON or True count as invalid. An absent key
        // defaults to on, but an invalid one is reset to check.
        if(data.getProperty("auto-update")==null)
            data.setProperty("auto-update", "on");
        else
            switch(data.getProperty("auto-update"))
            {
                case "true":
                case "on":
                case "check":
                case "false":
                case "off":
                    break;
                default:
                    WatchFox.instance.logger.log(Level.WARNING, "The auto-update setting was reset to check as the custom entry was invalid");
                    data.setProperty("auto-update", "check");
            }
        // Same pattern: an absent key becomes on, while an unrecognised value such as ON or yes
        // becomes console.
        if(data.getProperty("update-notifications")==null)
            data.setProperty("update-notifications", "on");
        else
            switch(data.getProperty("update-notifications"))
            {
                case "true":
                case "on":
                case "console":
                case "false":
                case "off":
                    break;
                default:
                    WatchFox.instance.logger.log(Level.WARNING, "The update-notifications setting was reset to console as the custom entry was invalid");
                    data.setProperty("update-notifications", "console");
            }
        if(data.getProperty("basic-logging")==null)
            data.setProperty("basic-logging","true");
        // Any value other than exactly false, such as False or no, counts as enabled. When it is
        // false, missing per-event keys are left absent and are not written to the file; existing
        // per-event values are kept unchecked in both cases.
        if(!data.getProperty("basic-logging").equals("false"))
        {
            // Each per-event key gets true only when absent, so an explicit false already in the
            // file is preserved.
            if(data.getProperty("block-break-logging")==null)
                data.setProperty("block-break-logging", "true");
            if(data.getProperty("block-place-logging")==null)
                data.setProperty("block-place-logging","true");
            if(data.getProperty("block-form-logging")==null)
                data.setProperty("block-form-logging","true");
            if(data.getProperty("liquid-flow-logging")==null)
                data.setProperty("liquid-flow-logging","true");
            if(data.getProperty("block-grow-logging")==null)
                data.setProperty("block-grow-logging","true");
            if(data.getProperty("block-burn-logging")==null)
                data.setProperty("block-burn-logging","true");
            if(data.getProperty("block-explode-logging")==null)
                data.setProperty("block-explode-logging","true");
            if(data.getProperty("block-fade-logging")==null)
                data.setProperty("block-fade-logging","true");
            if(data.getProperty("bucket-fill-logging")==null)
                data.setProperty("bucket-fill-logging","true");
            if(data.getProperty("bucket-empty-logging")==null)
                data.setProperty("bucket-empty-logging","true");
            if(data.getProperty("entity-break-logging")==null)
                data.setProperty("entity-break-logging","true");
            if(data.getProperty("entity-place-logging")==null)
                data.setProperty("entity-place-logging","true");
            if(data.getProperty("sign-change-logging")==null)
                data.setProperty("sign-change-logging","true");
            if(data.getProperty("player-interact-logging")==null)
                data.setProperty("player-interact-logging","true");
            if(data.getProperty("player-join-logging")==null)
                data.setProperty("player-join-logging","true");
            if(data.getProperty("player-quit-logging")==null)
                data.setProperty("player-quit-logging","true");
            if(data.getProperty("player-chat-logging")==null)
                data.setProperty("player-chat-logging","true");
            if(data.getProperty("player-command-logging")==null)
                data.setProperty("player-command-logging","true");
            if(data.getProperty("player-teleport-logging")==null)
                data.setProperty("player-teleport-logging","true");
            if(data.getProperty("item-drop-logging")==null)
                data.setProperty("item-drop-logging","true");
            if(data.getProperty("item-pickup-logging")==null)
                data.setProperty("item-pickup-logging","true");
            if(data.getProperty("player-kill-logging")==null)
                data.setProperty("player-kill-logging","true");
            if(data.getProperty("player-slain-logging")==null)
                data.setProperty("player-slain-logging","true");
            if(data.getProperty("container-transaction-logging")==null)
                data.setProperty("container-transaction-logging","true");
            if(data.getProperty("piston-extend-logging")==null)
                data.setProperty("piston-extend-logging","true");
            if(data.getProperty("piston-retract-logging")==null)
                data.setProperty("piston-retract-logging","true");
            if(data.getProperty("block-push-logging")==null)
                data.setProperty("block-push-logging","true");
        }
        // Writes the whole table back, so after a successful save the file lists every default and
        // reset value applied above.
        try(FileOutputStream out=new FileOutputStream(file))
        {
            data.store(out, "WatchFox properties");
        }
        catch(IOException e)
        {
            // A failed save does not fail construction; the merged settings are still held in
            // data.
            WatchFox.instance.logger.log(Level.WARNING, "WatchFox was unable to save its .properties file");
        }
     }
 }
