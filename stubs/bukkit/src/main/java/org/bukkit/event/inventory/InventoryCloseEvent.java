// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** A view was closed (also when another one opens). */
public class InventoryCloseEvent extends InventoryEvent {

    public InventoryCloseEvent(InventoryView transaction) {
        super(transaction);
    }

    public final HumanEntity getPlayer() {
        return transaction.getPlayer();
    }
}
