// A plain stand-in for a Minecraft server (the host), not rebuilt: a player's own inventory.
package standin.server;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 slots: 0-8 the hotbar (0 is held), 9-35 the main inventory. */
final class PlayerSlots extends Slots implements PlayerInventory {

    PlayerSlots() {
        super(InventoryType.PLAYER, null, 36, "Inventory");
    }

    @Override
    public ItemStack getItemInHand() {
        return getItem(0);
    }

    /** Vanilla fills the hotbar first, then the main inventory. */
    int firstEmpty() {
        for (int slot = 0; slot < getSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    /** Shift-clicks into this inventory fill the hotbar from its end, then the main inventory from its end. */
    int[] shiftClickOrder() {
        int[] order = new int[getSize()];
        int next = 0;
        for (int slot = 8; slot >= 0; slot--) {
            order[next++] = slot;
        }
        for (int slot = getSize() - 1; slot >= 9; slot--) {
            order[next++] = slot;
        }
        return order;
    }
}
