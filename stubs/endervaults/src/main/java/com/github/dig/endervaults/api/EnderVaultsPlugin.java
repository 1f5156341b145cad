// Stand-in for the donor plug-in EnderVaults, which no registry serves: only what CocoVaults' importer reaches.
package com.github.dig.endervaults.api;

import com.github.dig.endervaults.api.storage.DataStorage;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

/** The EnderVaults plug-in: its vaults are files in {@code plugins/EnderVaults/data/}. */
public final class EnderVaultsPlugin extends JavaPlugin {

    private DataStorage storage;

    @Override
    public void onEnable() {
        storage = new DataStorage(new File(getDataFolder(), "data"));
    }

    public DataStorage getDataStorage() {
        return storage;
    }
}
