// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of an open view (raw slots: top inventory first, then the player's). */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;
    private final ItemStack cursor;
    private final ItemStack current;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action,
                               int hotbarKey, ItemStack cursor, ItemStack current) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarKey = hotbarKey;
        this.cursor = cursor;
        this.current = current;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The number key pressed (0-8), or -1. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    /**
     * Fixed at construction here; Bukkit's getCursor reads the view's cursor on each call.
     */
    public ItemStack getCursor() {
        return cursor;
    }

    public ItemStack getCurrentItem() {
        return current;
    }
}
