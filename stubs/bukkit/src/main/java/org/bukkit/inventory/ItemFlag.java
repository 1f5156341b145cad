// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.inventory;

/**
 * Tooltip parts an item can hide. The ordinal is the flag's bit in the {@code HideFlags} tag.
 */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_POTION_EFFECTS,
    HIDE_DYE, HIDE_ARMOR_TRIM
}
