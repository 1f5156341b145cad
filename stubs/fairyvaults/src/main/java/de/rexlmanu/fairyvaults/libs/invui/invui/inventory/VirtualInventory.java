// Stand-in for the donor plug-in FairyVaults, which no registry serves: only what CocoVaults' importer reaches.
package de.rexlmanu.fairyvaults.libs.invui.invui.inventory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/** A vault's items; serialized as a Bukkit object stream of an {@code ItemStack[]}. */
public final class VirtualInventory {

    private final ItemStack[] items;

    private VirtualInventory(ItemStack[] items) {
        this.items = items;
    }

    public static VirtualInventory deserialize(byte[] bytes) {
        try (BukkitObjectInputStream input = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            return new VirtualInventory((ItemStack[]) input.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not a serialized VirtualInventory", e);
        }
    }

    public ItemStack[] getUnsafeItems() {
        return items;
    }
}
