/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package net.welsarel.mc.asyncblockevents.api.prefire;

public class PrefireInventoryMoveItemEvent {
}
