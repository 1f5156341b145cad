// Stand-in for the donor plug-in EnderVaults, which no registry serves: only what CocoVaults' importer reaches.
package com.github.dig.endervaults.api.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * One YAML file per player, {@code data/<uuid>.yml}: under {@code vaults.<id>} a vault's
 * {@code size}, {@code order} and {@code contents} (Base64 of a Bukkit object stream of an
 * {@code ItemStack[]}).
 */
public final class DataStorage {

    private final File folder;

    public DataStorage(File folder) {
        this.folder = folder;
    }

    /** The players that have a vault file. */
    public Set<UUID> owners() {
        Set<UUID> owners = new LinkedHashSet<>();
        String[] names = folder.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".yml")) {
                    owners.add(UUID.fromString(name.substring(0, name.length() - 4)));
                }
            }
        }
        return owners;
    }

    public List<Vault> load(UUID owner) throws Exception {
        List<Vault> vaults = new ArrayList<>();
        File file = new File(folder, owner + ".yml");
        if (!file.isFile()) {
            return vaults;
        }
        YamlConfiguration data = new YamlConfiguration();
        data.loadFromString(Files.readString(file.toPath()));
        ConfigurationSection section = data.getConfigurationSection("vaults");
        if (section == null) {
            return vaults;
        }
        for (String id : section.getKeys(false)) {
            Inventory inventory = Bukkit.createInventory(null, section.getInt(id + ".size", 54), "EnderVaults");
            byte[] contents = Base64.getDecoder().decode(section.getString(id + ".contents", ""));
            try (BukkitObjectInputStream input = new BukkitObjectInputStream(new ByteArrayInputStream(contents))) {
                inventory.setContents((ItemStack[]) input.readObject());
            }
            vaults.add(new Vault(inventory, Map.of("order", section.getInt(id + ".order", 0))));
        }
        return vaults;
    }
}
