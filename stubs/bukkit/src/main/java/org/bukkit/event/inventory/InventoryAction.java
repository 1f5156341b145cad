// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.inventory;

/** What a click will do to the items. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP,
    HOTBAR_MOVE_AND_READD
}
