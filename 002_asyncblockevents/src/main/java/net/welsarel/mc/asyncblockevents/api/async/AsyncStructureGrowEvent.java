package net.welsarel.mc.asyncblockevents.api.async;

import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A structure (tree or huge mushroom) that a player grows. The blocks are the states the world
 * takes unless a listener cancels.
 */
public class AsyncStructureGrowEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners by event class, so every instance shares this one static list.
     */
    private static final HandlerList handlers = new HandlerList();

    public final Player player;
    private final List<BlockState> blocks;
    /**
     * This starts false, so the world change goes ahead unless some listener sets it.
     */
    private boolean cancelled;

    /**
     * The list is kept as passed, and getBlocks hands out the same list.
     */
    public AsyncStructureGrowEvent(Player player, List<BlockState> blocks) {
        // Always async; listeners run off the main server thread.
        super(true);
        this.player = player;
        this.blocks = blocks;
    }

    /**
     * The list itself, not a copy: a listener that removes a state keeps that block from changing.
     */
    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Required by Bukkit for listener registration; must return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }

}
