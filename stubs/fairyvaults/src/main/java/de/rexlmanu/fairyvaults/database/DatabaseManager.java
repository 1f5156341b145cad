// Stand-in for the donor plug-in FairyVaults, which no registry serves: only what CocoVaults' importer reaches.
package de.rexlmanu.fairyvaults.database;

import java.io.File;
import java.sql.SQLException;

/**
 * An H2 file database with the tables {@code vault_users(id, player_id)} and
 * {@code vaults(id, user_id, items)}, {@code items} a serialized VirtualInventory.
 */
public final class DatabaseManager {

    private final ConnectionSource connectionSource;

    public DatabaseManager(File file) throws SQLException {
        connectionSource = new ConnectionSource(file);
    }

    public void close() {
        connectionSource.close();
    }
}
