/*
 * Supports the audit log with two static steps. count() totals item amounts per material, and
 * marks items that have metadata separately. diff() compares two such totals and lists only the
 * changes.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

import com.zentelio.litelegacy.cocovaults5.util.Items;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.inventory.ItemStack;

/** Produces compact item differences used by the audit log. */
public final class VaultAudit {

    private VaultAudit() {
    }

    /** Counts items by material and metadata presence. */
    public static Map<String, Integer> count(ItemStack[] contents) {
        Map<String, Integer> result = new TreeMap<String, Integer>();
        for (ItemStack item : contents) {
            if (Items.isEmpty(item)) {
                continue;
            }
            // The "*" keeps items that have metadata separate from plain ones, so "DIAMOND_SWORD"
            // and "DIAMOND_SWORD*" get separate totals.
            String name = item.getType().name() + (item.hasItemMeta() ? "*" : "");
            result.merge(name, item.getAmount(), Integer::sum);
        }
        return result;
    }

    /** Returns the delta between two inventory counts. */
    public static String diff(Map<String, Integer> before, Map<String, Integer> after) {
        StringJoiner joiner = new StringJoiner(", ");
        TreeSet<String> names = new TreeSet<String>(before.keySet());
        names.addAll(after.keySet());
        for (String name : names) {
            int delta = after.getOrDefault(name, 0) - before.getOrDefault(name, 0);
            if (delta != 0) {
                // Example: before {DIRT=10}, after {DIRT=4, STONE=2} gives "-6 DIRT, +2 STONE". A
                // negative delta already carries its own minus sign.
                joiner.add((delta > 0 ? "+" : "") + delta + " " + name);
            }
        }
        return joiner.toString();
    }
}
