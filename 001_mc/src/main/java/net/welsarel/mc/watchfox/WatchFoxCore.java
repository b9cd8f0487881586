package net.welsarel.mc.watchfox;

import org.jetbrains.annotations.NotNull;

//The platform-specific part of WatchFox, which an implementation provides.
public interface WatchFoxCore
 {
    /**
     * Base directory for configuration; ConfManager derives the default database directory from
     * it.
     */
    @NotNull
    public String getConfDir();
    
    public void registerBaseCommandListener();
    
    public void registerSaveCommandListener();
    
    public void registerToolListener();
    
    public void registerUpdateNagger();
    
    public void HALT();
 }
