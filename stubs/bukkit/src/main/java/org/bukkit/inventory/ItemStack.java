// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults, XSeries and the NBT-API replacement call.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SimpleItemMeta;

/**
 * A stack of items: type, amount, damage and meta. Java-serializable, which is what
 * {@link org.bukkit.util.io.BukkitObjectOutputStream} writes.
 */
public class ItemStack implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private short durability;
    private SimpleItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
        this.durability = damage;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The damage taken. */
    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (empty when none is set), or null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
            return null;
        }
        return meta == null ? new SimpleItemMeta() : meta.clone();
    }

    /** Stores a copy of the meta; null or an empty meta removes it. */
    public boolean setItemMeta(ItemMeta meta) {
        SimpleItemMeta simple = (SimpleItemMeta) meta;
        this.meta = simple == null || simple.isEmpty() ? null : simple.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    /** Equal apart from the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && durability == other.durability
                && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack && amount == ((ItemStack) other).amount && isSimilar((ItemStack) other);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
