// Stand-in for the donor plug-in AxVaults, which no registry serves: only what CocoVaults' importer reaches.
package com.artillexstudios.axvaults;

import com.artillexstudios.axvaults.database.Database;

import java.io.File;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

/** The AxVaults plug-in: holds the database of its data folder while enabled. */
public final class AxVaults extends JavaPlugin {

    private static Database database;

    @Override
    public void onEnable() {
        try {
            database = new Database(new File(getDataFolder(), "data"));
        } catch (SQLException e) {
            throw new IllegalStateException("AxVaults could not open its database", e);
        }
    }

    @Override
    public void onDisable() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public static Database getDatabase() {
        return database;
    }
}
