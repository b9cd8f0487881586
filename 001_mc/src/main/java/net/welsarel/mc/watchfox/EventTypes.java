/*
 * Names each kind of event, grouped as block and entity changes, player actions, item drops and
 * pickups, kills, container transactions and piston moves.
 */
package net.welsarel.mc.watchfox;

public enum EventTypes {
    BLOCK_BREAK,
    BLOCK_PLACE,
    BLOCK_FORM,
    BLOCK_GROW,
    BLOCK_BURN,
    BLOCK_EXPLODE,
    BLOCK_FADE,
    BUCKET_FILL,
    BUCKET_EMPTY,
    ENTITY_BREAK,
    ENTITY_PLACE,
    SIGN_CHANGE,

    INTERACT,
    JOIN,
    QUIT,
    CHAT,
    COMMAND,
    TELEPORT,

    ITEM_DROP,
    ITEM_PICKUP,

    KILL,
    SLAIN,

    CONTAINER_TRANSACTION,
    PISTON_EXEND,
    PISTON_RETRACT,
}
