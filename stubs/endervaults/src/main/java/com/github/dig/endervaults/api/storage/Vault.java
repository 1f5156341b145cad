// Stand-in for the donor plug-in EnderVaults, which no registry serves: only what CocoVaults' importer reaches.
package com.github.dig.endervaults.api.storage;

import java.util.Map;

import org.bukkit.inventory.Inventory;

/** A loaded vault: its items and its metadata ({@code order}, the vault's number). */
public final class Vault {

    private final Inventory inventory;
    private final Map<String, Object> metadata;

    public Vault(Inventory inventory, Map<String, Object> metadata) {
        this.inventory = inventory;
        this.metadata = metadata;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
