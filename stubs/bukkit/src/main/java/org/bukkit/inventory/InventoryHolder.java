// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.inventory;

/** The owner of an inventory. */
public interface InventoryHolder {

    Inventory getInventory();
}
