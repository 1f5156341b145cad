// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event;

/** A holder of {@link EventHandler} methods. */
public interface Listener {
}
