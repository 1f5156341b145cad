// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The cursor stack being spread over several slots of an open view. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> rawSlots) {
        super(view);
        this.oldCursor = oldCursor;
        this.rawSlots = rawSlots;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
