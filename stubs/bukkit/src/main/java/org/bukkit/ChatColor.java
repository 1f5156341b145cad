// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Legacy colour and format codes ({@code §} plus one character).
 */
public enum ChatColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE,
    GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE,
    MAGIC, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET;

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");

    /** The text with every colour and format code removed; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : CODES.matcher(input).replaceAll("");
    }
}
