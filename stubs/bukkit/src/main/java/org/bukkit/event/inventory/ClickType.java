// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.inventory;

/** How a slot was clicked. */
public enum ClickType {
    LEFT,
    RIGHT,
    SHIFT_LEFT,
    NUMBER_KEY
}
