/*
 * Checked exception that adds no message, fields or behaviour of its own.
 */
package net.welsarel.mc.watchfox.database;

public class CorruptFileException extends Exception {
    private static final long serialVersionUID = 1L;
}
