// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Legacy colour and format codes ({@code §} plus one character).
 */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The text with every colour and format code removed; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : CODES.matcher(input).replaceAll("");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
