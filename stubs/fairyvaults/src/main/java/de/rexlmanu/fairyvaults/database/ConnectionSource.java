// Stand-in for the donor plug-in FairyVaults, which no registry serves: only what CocoVaults' importer reaches.
package de.rexlmanu.fairyvaults.database;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;

/** The one connection to the database, handed out per table. */
public final class ConnectionSource {

    private final Connection connection;

    ConnectionSource(File file) throws SQLException {
        JdbcDataSource source = new JdbcDataSource();
        source.setURL("jdbc:h2:" + file.getAbsolutePath());
        connection = source.getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS vault_users (id INT PRIMARY KEY, player_id VARCHAR(36) NOT NULL)");
            statement.execute("CREATE TABLE IF NOT EXISTS vaults (id INT PRIMARY KEY, user_id INT NOT NULL, items BLOB)");
        }
    }

    public DatabaseConnection getReadOnlyConnection(String table) {
        return new DatabaseConnection(connection);
    }

    /** Takes a lent connection back; the one connection itself stays open for the plug-in. */
    public void releaseConnection(DatabaseConnection lent) {
    }

    void close() {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // Closing at shutdown; nothing left to do.
        }
    }

    /** A connection lent for one table. */
    public static final class DatabaseConnection {

        private final Connection connection;

        DatabaseConnection(Connection connection) {
            this.connection = connection;
        }

        public Connection getUnderlyingConnection() {
            return connection;
        }
    }
}
