// Stand-in for the donor plug-in AxVaults, which no registry serves: only what CocoVaults' importer reaches.
package com.artillexstudios.axvaults.database;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;

/**
 * An H2 file database with the table {@code axvaults_data(id, uuid, storage)}: vault number, owner
 * and the vault's items as a Bukkit object stream of an {@code ItemStack[]}.
 */
public final class Database {

    private final Connection conn;

    public Database(File file) throws SQLException {
        JdbcDataSource source = new JdbcDataSource();
        source.setURL("jdbc:h2:" + file.getAbsolutePath());
        conn = source.getConnection();
        try (Statement statement = conn.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS axvaults_data (id INT NOT NULL, uuid VARCHAR(36) NOT NULL, storage BLOB)");
        }
    }

    public void close() {
        try {
            conn.close();
        } catch (SQLException ignored) {
            // Closing at shutdown; nothing left to do.
        }
    }
}
