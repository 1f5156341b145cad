// Stand-in for the donor plug-in FairyVaults, which no registry serves: only what CocoVaults' importer reaches.
package de.rexlmanu.fairyvaults;

import de.rexlmanu.fairyvaults.database.DatabaseManager;

import java.io.File;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

/** The FairyVaults plug-in: holds the database of its data folder while enabled. */
public final class FairyVaults extends JavaPlugin {

    private DatabaseManager databaseManager;

    @Override
    public void onEnable() {
        try {
            databaseManager = new DatabaseManager(new File(getDataFolder(), "data"));
        } catch (SQLException e) {
            throw new IllegalStateException("FairyVaults could not open its database", e);
        }
    }

    @Override
    public void onDisable() {
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    public DatabaseManager databaseManager() {
        return databaseManager;
    }
}
