// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.inventory;

/** A player's own inventory (slots 0-8 are the hotbar). */
public interface PlayerInventory extends Inventory {

    ItemStack getItemInHand();
}
