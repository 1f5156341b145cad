// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event;

/** The order handlers run in: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
