// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * An item's display name, lore, enchantments, hidden tooltip parts and custom model data.
 */
public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    /** Sets the name; null removes it. */
    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore lines, or null without lore. */
    List<String> getLore();

    /** Sets the lore; null or an empty list removes it. */
    void setLore(List<String> lore);

    boolean hasEnchants();

    /** The enchantments and their levels (unmodifiable). */
    Map<Enchantment, Integer> getEnchants();

    /** Adds or replaces an enchantment; returns whether the meta changed. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    /** A copy of the hidden tooltip parts. */
    Set<ItemFlag> getItemFlags();

    boolean hasCustomModelData();

    int getCustomModelData();

    /** Sets the custom model data; null removes it. */
    void setCustomModelData(Integer data);

    Spigot spigot();

    /** The Spigot-only part of the meta; nothing of it is supported here. */
    class Spigot {

        public void setUnbreakable(boolean unbreakable) {
            throw new UnsupportedOperationException("Not supported");
        }
    }
}
