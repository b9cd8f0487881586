package net.welsarel.mc.asyncblockevents.api;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Invoked when a block attempts to move items from one inventory to another.
 */
public abstract class InventoryMoveItemEvent extends Event implements Cancellable {

    /**
     * The inventory from which items will be pulled.
     */
    public final Inventory source;

    /**
     * The inventory to which items will be pushed.
     */
    public final Inventory destination;

    /**
     * The initiator of the move event. May be one of <code>source</code>,
     * <code>destination</code> or a different inventory.
     * <p>
     * It is not possible to override the initiator during the event.
     */
    public final Inventory initiator;

    /**
     * The stack being moved. Use {@link #getOriginal()} to access a copy of it.
     */
    private final ItemStack original;

    /**
     * The stack being pulled from {@link #source}.
     * <p>
     * Must not be null.
     */
    private ItemStack pull;

    /**
     * The stack being pushed to {@link #destination}.
     * <p>
     * Must not be null.
     */
    private ItemStack push;

    /**
     * Whether this event has been cancelled.
     */
    private boolean cancelled;

    /**
     * For details on the parameters, refer to the fields in this class.
     */
    public InventoryMoveItemEvent(Inventory source, Inventory destination, Inventory initiator, ItemStack original,
            ItemStack pull, ItemStack push, boolean cancelled) {
        this.source = source;
        this.destination = destination;
        this.initiator = initiator;
        this.original = original;
        this.pull = pull;
        this.push = push;
        this.cancelled = cancelled;
    }

    public ItemStack getOriginal() {
        // A copy is returned so listeners cannot alter the recorded original; changes to the move
        // go through setPull and setPush instead.
        return original.clone();
    }

    public ItemStack getPull() {
        // Returns the live stack, not a copy, so edits to it change what is pulled.
        return pull;
    }

    public void setPull(ItemStack pull) {
        // Rejecting null here keeps the rule that pull is never null once set; the constructor
        // does not check its arguments.
        if (pull == null)
            throw new IllegalArgumentException("pull cannot be null");
        this.pull = pull;
    }

    public ItemStack getPush() {
        return push;
    }

    public void setPush(ItemStack push) {
        // Same rule as setPull: push must stay non-null, so clearing it needs an empty or
        // zero-amount stack rather than null.
        if (push == null)
            throw new IllegalArgumentException("push cannot be null");
        this.push = push;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

}
