// Stand-in for PlaceholderAPI, which no registry serves: only what CocoVaults calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Resolves {@code %<identifier>_<params>%} through the registered expansions. */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

    static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** The text with every placeholder of a registered expansion replaced; unknown ones stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Adds an expansion, replacing one with the same identifier. */
    public static boolean register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }
}
