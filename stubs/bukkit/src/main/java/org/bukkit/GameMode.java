// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit;

/** The game modes a player can be in. */
public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
