// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** Slots holding items. */
public interface Inventory {

    int getSize();

    InventoryType getType();

    InventoryHolder getHolder();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    /** Adds the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
