/*
 * Mutable long box, so map values can change without reinsertion.
 */
package net.welsarel.mc.watchfox.util;

public class MutableLong {
    public long value;

    public MutableLong(long value) {
        this.value = value;
    }
}
