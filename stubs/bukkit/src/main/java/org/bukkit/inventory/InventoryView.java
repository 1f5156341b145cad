// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: a top inventory above their own. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    void setTitle(String title);
}
