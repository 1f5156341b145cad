// Stand-in for PlaceholderAPI, which no registry serves: only what CocoVaults calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** A source of {@code %<identifier>_…%} placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value of a placeholder, or null when this expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
