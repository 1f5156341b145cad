// A plain stand-in for a Minecraft server (the host), not rebuilt: its inventories.
package standin.server;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An inventory: a chest made by createInventory, or a player's crafting grid. */
class Slots implements Inventory {

    private final InventoryType type;
    private final InventoryHolder holder;
    final String title;
    private final ItemStack[] items;

    Slots(InventoryType type, InventoryHolder holder, int size, String title) {
        this.type = type;
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The stored stack itself (changing it changes the slot), or null. */
    @Override
    public ItemStack getItem(int index) {
        return empty(items[index]) ? null : items[index];
    }

    /** Stores a copy of the item. */
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int slot = 0; slot < items.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected "
                    + items.length + " or less");
        }
        for (int slot = 0; slot < items.length; slot++) {
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    @Override
    public void clear() {
        setContents(new ItemStack[0]);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < add.length; index++) {
            // A null item is skipped here without error, while Bukkit rejects null items with an
            // IllegalArgumentException.
            ItemStack rest = add[index] == null ? null : add[index].clone();
            rest = put(rest, order());
            if (!empty(rest)) {
                left.put(index, rest);
            }
        }
        return left;
    }

    /** The slot order in which items are added. */
    int[] order() {
        int[] order = new int[items.length];
        for (int slot = 0; slot < order.length; slot++) {
            order[slot] = slot;
        }
        return order;
    }

    /** Merges the stack into similar stacks, then into empty slots, in the given order; returns the rest. */
    ItemStack put(ItemStack stack, int[] order) {
        for (int pass = 0; pass < 2 && !empty(stack); pass++) {
            for (int slot : order) {
                ItemStack here = getItem(slot);
                int max = stack.getMaxStackSize();
                if (pass == 0 && here != null && here.isSimilar(stack) && here.getAmount() < max) {
                    int moved = Math.min(max - here.getAmount(), stack.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    stack.setAmount(stack.getAmount() - moved);
                } else if (pass == 1 && here == null) {
                    ItemStack placed = stack.clone();
                    placed.setAmount(Math.min(max, stack.getAmount()));
                    items[slot] = placed;
                    stack.setAmount(stack.getAmount() - placed.getAmount());
                }
                if (empty(stack)) {
                    return null;
                }
            }
        }
        return empty(stack) ? null : stack;
    }
}
