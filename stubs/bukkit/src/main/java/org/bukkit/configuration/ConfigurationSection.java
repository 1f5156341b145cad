// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths ({@code Plugin-Settings.Debug-Mode}).
 */
public interface ConfigurationSection {

    /** The keys of this section; with {@code deep}, every path below it, sections included. */
    Set<String> getKeys(boolean deep);

    /** The value at the path (a section for a subtree), or null. */
    Object get(String path);

    boolean contains(String path);

    /** Sets the value at the path, creating sections on the way; null removes it. */
    void set(String path, Object value);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    /** The value as text, or {@code def} when the path is absent. */
    String getString(String path, String def);

    /** The number at the path, or {@code def} when there is none. */
    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    /** The scalar entries of the list at the path as text; empty when there is no list. */
    List<String> getStringList(String path);
}
