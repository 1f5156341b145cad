// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permissible;

/** A human: has an inventory and may have a view open. */
public interface HumanEntity extends LivingEntity, Permissible {

    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    /** Opens the inventory, closing the current view first; returns the new view or null. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    GameMode getGameMode();
}
