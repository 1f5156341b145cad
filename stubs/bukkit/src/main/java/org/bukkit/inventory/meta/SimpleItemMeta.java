// Stand-in for the Bukkit API (no registry serves it): the ItemMeta implementation items carry.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * Plain-field {@link ItemMeta}, serialized together with its item.
 */
public final class SimpleItemMeta implements ItemMeta, Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private ArrayList<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;

    /** Whether nothing is set, so the item counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty()
                && customModelData == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The level and ignoreLevelRestriction are never checked, so any level is stored and the
        // call returns true unless that same level was already set. Bukkit's own meta returns
        // false and stores nothing for a level outside the enchantment's range when restrictions
        // are not ignored.
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(this.flags, flags);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("No custom model data");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public Spigot spigot() {
        return new Spigot();
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SimpleItemMeta)) {
            return false;
        }
        SimpleItemMeta meta = (SimpleItemMeta) other;
        return Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore)
                && enchants.equals(meta.enchants) && flags.equals(meta.flags)
                && Objects.equals(customModelData, meta.customModelData);
    }
}
