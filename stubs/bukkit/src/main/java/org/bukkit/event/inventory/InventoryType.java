// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.inventory;

/** The kinds of inventory. */
public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    CREATIVE
}
