// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.block;

/** What a player did in a PlayerInteractEvent. */
public enum Action {
    RIGHT_CLICK_BLOCK
}
