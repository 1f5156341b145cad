/*
 * Links a Bukkit inventory back to the vault it shows. The holder is created for a vault, and
 * bind() then sets the inventory that getInventory() returns.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Maps a Bukkit inventory identity directly to its loaded vault. */
public final class VaultHolder implements InventoryHolder {

    private final Vault vault;
    private Inventory inventory;

    VaultHolder(Vault vault) {
        this.vault = vault;
    }

    public Vault vault() {
        return vault;
    }

    /**
     * getInventory() returns null until this is called.
     */
    void bind(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
