/*
 * Three outcomes held in AsyncBlockBonemealEvent's public, writable result field.
 */
package net.welsarel.mc.asyncblockevents.api;

public enum  BonemealResult {
    NORMAL,
    FORCE_BYTE,
    FORCE_GROW
}
