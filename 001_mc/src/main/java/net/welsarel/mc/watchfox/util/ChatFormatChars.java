package net.welsarel.mc.watchfox.util;

import org.jetbrains.annotations.NotNull;

/**
 * The chat colours WatchFox uses. Each one's toString is the section sign and its code character,
 * the form Util.stripColor removes again.
 */
public enum ChatFormatChars {
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f');

    private final String code;

    ChatFormatChars(char code) {
        // The section sign followed by the code character; GOLD is the section sign then 6.
        this.code = new String(new char[] {'\u00a7', code});
    }

    @NotNull
    @Override
    public String toString() {
        return code;
    }
}
