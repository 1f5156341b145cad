package com.zentelio.litelegacy.cocovaults5.util;

import com.zentelio.litelegacy.cocovaults5.compat.Server;
import com.cryptomorin.xseries.XMaterial;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stateless helpers for the real item arrays CocoVaults stores. A vault holds up to
 * {@link #MAX_SIZE} slots (a 6-row vault).
 */
public final class Items {

    /** The largest possible vault inventory (6 rows x 9 columns). */
    public static final int MAX_SIZE = 54;

    private Items() {
    }

    /** An empty, missing, or AIR slot counts as nothing. */
    public static boolean isEmpty(ItemStack item) {
        // A stack with zero or a negative amount counts as empty, like null or air.
        return item == null || Server.isAir(item.getType()) || item.getAmount() <= 0;
    }

    /** How many slots actually contain something. */
    public static int count(ItemStack[] items) {
        int count = 0;

        if (items != null) {
            for (ItemStack item : items) {
                if (!isEmpty(item)) {
                    count++;
                }
            }
        }

        return count;
    }

    /** Deep-copies a contents array to a slot length, dropping anything past it. */
    public static ItemStack[] copy(ItemStack[] items, int size) {
        ItemStack[] copy = new ItemStack[size];

        if (items != null) {
            // Source slots past size are dropped. Slots the source lacks stay null.
            for (int i = 0; i < Math.min(size, items.length); i++) {
                // Empty slots are normalised to null. Other stacks are cloned, so the copy can be
                // changed without touching the source array.
                copy[i] = isEmpty(items[i]) ? null : items[i].clone();
            }
        }

        return copy;
    }

    /** The index of the last non-empty slot, or -1 when the array is empty. */
    public static int highestOccupied(ItemStack[] items) {
        // Scanning from the end makes the first hit the highest occupied index.
        for (int i = items.length - 1; i >= 0; i--) {
            if (!isEmpty(items[i])) {
                return i;
            }
        }

        return -1;
    }

    /** Rounds a slot count up to a chest size: a multiple of 9, between 9 and 54. */
    public static int chestSize(int slots) {
        // Examples: 0 and 1 give 9, 10 gives 18, 54 gives 54, and 60 rounds to 63 before being
        // capped at 54.
        int rows = (Math.max(1, slots) + 8) / 9;
        return Math.min(MAX_SIZE, rows * 9);
    }

    /**
     * Moves items from the slots at or past {@code limit} into the empty slots below it, stopping
     * once no free slot below the limit remains.
     */
    public static void compact(ItemStack[] items, int limit) {
        // free only moves forward. Every slot below it is known to be filled, so the whole pass is
        // linear.
        int free = 0;

        // Example: with limit 9, items in slots 9 and 12 move into the first two empty slots below
        // 9.
        for (int i = limit; i < items.length; i++) {
            if (isEmpty(items[i])) {
                continue;
            }

            while (free < limit && !isEmpty(items[free])) {
                free++;
            }

            // Once no room is left below the limit, the remaining items past it stay where they
            // are.
            if (free >= limit) {
                break;
            }

            items[free] = items[i];
            items[i] = null;
        }
    }

    /** Sorts a vault: merges stacks of identical items, then orders by type, durability, name and size. */
    public static void sort(ItemStack[] items) {
        for (int i = 0; i < items.length; i++) {
            if (isEmpty(items[i])) {
                continue;
            }

            // The inner loop ends as soon as stack i reaches its max stack size.
            for (int j = i + 1; j < items.length && items[i].getAmount() < items[i].getMaxStackSize(); j++) {
                if (isEmpty(items[j]) || !items[i].isSimilar(items[j])) {
                    continue;
                }

                // The move is capped by the room left in i. A 40-stack with max 64 takes 24 from a
                // 30-stack, leaving 6 in slot j.
                int moved = Math.min(items[j].getAmount(), items[i].getMaxStackSize() - items[i].getAmount());
                items[i].setAmount(items[i].getAmount() + moved);

                // A source emptied by the merge becomes null, so later passes skip it.
                if (moved == items[j].getAmount()) {
                    items[j] = null;
                } else {
                    items[j].setAmount(items[j].getAmount() - moved);
                }
            }
        }

        // Among otherwise equal stacks, larger amounts sort first.
        ItemStack[] sorted = Arrays.stream(items)
                .filter(item -> !isEmpty(item))
                .sorted(Comparator
                        .comparing((ItemStack item) -> item.getType().name())
                        .thenComparing(Items::durability)
                        .thenComparing(item -> item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                                ? item.getItemMeta().getDisplayName() : "")
                        .thenComparing(ItemStack::getAmount, Comparator.reverseOrder()))
                .toArray(ItemStack[]::new);

        // Clearing first packs the sorted items at the front and leaves every later slot null.
        Arrays.fill(items, null);
        System.arraycopy(sorted, 0, items, 0, sorted.length);
    }

    /** The item's raw durability. */
    @SuppressWarnings("deprecation")
    private static int durability(ItemStack item) {
        return item.getDurability();
    }

    /**
     * Builds an item from an icon name: the 1.8-1.12 material name (STONE, DIAMOND_SWORD) or the
     * namespaced 1.13+ form with or without {@code minecraft:} (stone, minecraft:diamond_sword, ender_dragon_head).
     * XSeries parses every material from any supported version under a single canonical name, so legacy
     * names resolve to the same item on modern servers. Air, unknown names, and items that cannot be
     * placed in an inventory return null so callers fall back to a default icon.
     */
    @SuppressWarnings("deprecation")
    public static ItemStack item(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        String clean = name.trim();

        // Case-insensitive prefix check. 10 is the length of "minecraft:".
        if (clean.regionMatches(true, 0, "minecraft:", 0, 10)) {
            clean = clean.substring(10);
        }

        // ROOT locale keeps upper-casing independent of the server's default locale.
        Optional<XMaterial> material = XMaterial.matchXMaterial(clean.toUpperCase(Locale.ROOT));

        if (!material.isPresent() || !material.get().isSupported()) {
            return null;
        }

        ItemStack item = material.get().parseItem();

        // Materials that exist but cannot be held as an item return null, so callers use their
        // default icon.
        return item == null || !Server.isItem(item.getType()) ? null : item;
    }

    /** Normalises a stack to a clean, single, damage-free icon. */
    @SuppressWarnings("deprecation")
    public static ItemStack icon(ItemStack source) {
        // The source stack is cloned and never modified.
        ItemStack icon = source.clone();
        icon.setAmount(1);

        // Only damageable types are reset. On other types the durability value is not damage.
        if (icon.getType().getMaxDurability() > 0) {
            icon.setDurability((short) 0);
        }

        ItemMeta meta = icon.getItemMeta();

        if (meta != null) {
            Server.hideFlags(meta);
            icon.setItemMeta(meta);
        }

        return icon;
    }

    /** A short human description like {@code 64x DIAMOND}. */
    public static String describe(ItemStack item) {
        return item.getAmount() + "x " + item.getType().name();
    }
}
