// A plain stand-in for a Minecraft server (the host), not rebuilt: what a player sees and clicks.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * An open view. Raw slots: the top inventory first, then the player's main inventory (slots 9-35),
 * then the hotbar (0-8). Clicks and drags change the items only when their event is not cancelled.
 */
final class View implements InventoryView {

    private final Slots top;
    private final StandInPlayer player;
    private String title;

    View(Slots top, StandInPlayer player) {
        this.top = top;
        this.player = player;
        this.title = top.title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public StandInPlayer getPlayer() {
        return player;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    private int size() {
        // The top plus the 36 player slots. For the crafting view there is no raw slot 45 for the
        // off-hand, which the server's own-inventory view has.
        return top.getSize() + 36;
    }

    private Slots inventory(int raw) {
        return raw < top.getSize() ? top : player.getInventory();
    }

    private int index(int raw) {
        int own = raw - top.getSize();
        return own < 0 ? raw : own < 27 ? own + 9 : own - 27;
    }

    private ItemStack get(int raw) {
        return inventory(raw).getItem(index(raw));
    }

    private void set(int raw, ItemStack item) {
        inventory(raw).setItem(index(raw), item);
    }

    private static int count(ItemStack item) {
        return Slots.empty(item) ? 0 : item.getAmount();
    }

    private static ItemStack amount(ItemStack item, int amount) {
        if (amount <= 0) {
            return null;
        }
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** Clicks a raw slot; {@code key} is the hotbar slot for NUMBER_KEY, else -1. */
    void click(int raw, ClickType click, int key) {
        // Raw slot -999 is rejected here like any other out-of-range slot, whereas on the server
        // it is a click outside the window that drops the cursor stack.
        if (raw < 0 || raw >= size()) {
            Out.print("server", "No raw slot " + raw + " in this view (0-" + (size() - 1) + ").");
            return;
        }
        ItemStack cursor = player.cursor;
        ItemStack current = get(raw);
        InventoryAction action = action(raw, click, key, cursor, current);
        InventoryClickEvent event = new InventoryClickEvent(this, raw, click, action, key, cursor, current);
        player.server().plugins().callEvent(event);
        if (!event.isCancelled()) {
            apply(raw, action, key, cursor, current);
        }
        print();
    }

    private InventoryAction action(int raw, ClickType click, int key, ItemStack cursor, ItemStack current) {
        int max = current == null ? 0 : current.getMaxStackSize();
        switch (click) {
            case SHIFT_LEFT:
                // A shift-click in the player's own crafting view does nothing here, whereas on
                // the server it moves the stack between hotbar and main inventory.
                return current == null || top.getType() == InventoryType.CRAFTING
                        ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY:
                return current == null && player.getInventory().getItem(key) == null
                        ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            // Click types other than LEFT, SHIFT_LEFT and NUMBER_KEY, such as SHIFT_RIGHT, MIDDLE
            // or DROP, fall through here and act as a right click, whereas the server treats them
            // as their own actions.
            default:
                boolean left = click == ClickType.LEFT;
                if (Slots.empty(cursor)) {
                    return current == null ? InventoryAction.NOTHING
                            : left ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                }
                if (current == null) {
                    return left ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                }
                if (!current.isSimilar(cursor)) {
                    return InventoryAction.SWAP_WITH_CURSOR;
                }
                if (current.getAmount() >= max) {
                    return InventoryAction.NOTHING;
                }
                return !left ? InventoryAction.PLACE_ONE
                        : cursor.getAmount() <= max - current.getAmount()
                        ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        }
    }

    private void apply(int raw, InventoryAction action, int key, ItemStack cursor, ItemStack current) {
        int here = count(current);
        switch (action) {
            case PICKUP_ALL:
                player.cursor = current.clone();
                set(raw, null);
                break;
            case PICKUP_HALF:
                player.cursor = amount(current, here - here / 2);
                set(raw, amount(current, here / 2));
                break;
            case PLACE_ALL:
            case PLACE_SOME:
            case PLACE_ONE: {
                int room = cursor.getMaxStackSize() - here;
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                set(raw, amount(cursor, here + moved));
                player.cursor = amount(cursor, cursor.getAmount() - moved);
                break;
            }
            case SWAP_WITH_CURSOR:
                set(raw, cursor);
                player.cursor = current.clone();
                break;
            case MOVE_TO_OTHER_INVENTORY: {
                boolean fromTop = raw < top.getSize();
                int[] order = fromTop ? player.getInventory().shiftClickOrder() : top.order();
                ItemStack rest = (fromTop ? player.getInventory() : top).put(current.clone(), order);
                set(raw, rest);
                break;
            }
            case HOTBAR_SWAP: {
                ItemStack hotbar = player.getInventory().getItem(key);
                ItemStack moved = hotbar == null ? null : hotbar.clone();
                player.getInventory().setItem(key, current);
                set(raw, moved);
                break;
            }
            default:
                break;
        }
    }

    /** Spreads the cursor stack evenly over the slots that can take it (a left-button drag). */
    void drag(List<Integer> raws) {
        // Only this even spread is modelled. A right-button drag, which on the server places one
        // item in each slot, is not.
        ItemStack cursor = player.cursor;
        List<Integer> slots = new ArrayList<>();
        for (int raw : new LinkedHashSet<>(raws)) {
            if (raw < 0 || raw >= size()) {
                continue;
            }
            ItemStack here = get(raw);
            if (here == null || here.isSimilar(cursor) && here.getAmount() < here.getMaxStackSize()) {
                slots.add(raw);
            }
        }
        if (Slots.empty(cursor) || slots.isEmpty()) {
            Out.print("server", "Nothing to drag.");
            print();
            return;
        }
        int each = cursor.getAmount() / slots.size();
        if (each == 0) {
            each = 1;
            slots = slots.subList(0, cursor.getAmount());
        }
        Map<Integer, ItemStack> result = new LinkedHashMap<>();
        int used = 0;
        for (int raw : slots) {
            int here = count(get(raw));
            int add = Math.min(each, cursor.getMaxStackSize() - here);
            result.put(raw, amount(cursor, here + add));
            used += add;
        }
        InventoryDragEvent event = new InventoryDragEvent(this, cursor.clone(),
                Collections.unmodifiableSet(result.keySet()));
        player.server().plugins().callEvent(event);
        if (!event.isCancelled()) {
            result.forEach(this::set);
            player.cursor = amount(cursor, cursor.getAmount() - used);
        }
        print();
    }

    /** Prints the title, the non-empty raw slots and the cursor. */
    void print() {
        String who = player.getName() + " view";
        Out.print(who, title);
        for (int raw = 0; raw < size(); raw++) {
            ItemStack item = get(raw);
            if (item != null) {
                Out.print(who, raw + ": " + describe(item));
            }
        }
        if (!Slots.empty(player.cursor)) {
            Out.print(who, "cursor: " + describe(player.cursor));
        }
    }

    static String describe(ItemStack item) {
        String text = item.getType().name() + " x" + item.getAmount();
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            text += " \"" + Out.strip(item.getItemMeta().getDisplayName()) + "\"";
        }
        return text;
    }
}
