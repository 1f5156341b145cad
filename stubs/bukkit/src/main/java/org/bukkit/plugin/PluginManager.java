// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Finds plug-ins, disables them and registers their listeners. */
public interface PluginManager {

    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
