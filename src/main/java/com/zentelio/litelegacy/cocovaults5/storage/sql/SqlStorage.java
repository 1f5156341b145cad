/*
 * Stores vault records and player leases in a SQL database over pooled JDBC connections, using
 * table names built from a checked prefix and SQL text chosen per dialect. open() must run first:
 * it gets the pool from the supplied opener and creates or migrates the schema, and the data and
 * lease methods then each borrow a connection for one call. Saves use optimistic versioning, with
 * an UPDATE guarded by the expected version and then an INSERT for new rows, where a duplicate-key
 * error counts as a lost race. Leases are rows keyed by player whose heartbeat timestamps decide
 * when another server's lock has gone stale.
 */
package com.zentelio.litelegacy.cocovaults5.storage.sql;

import com.zentelio.litelegacy.cocovaults5.storage.Leases;
import com.zentelio.litelegacy.cocovaults5.storage.Storage;
import com.zentelio.litelegacy.cocovaults5.storage.StorageType;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;
import com.zentelio.litelegacy.cocovaults5.storage.VersionConflictException;
import com.zentelio.litelegacy.cocovaults5.util.Libraries;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * One SQL implementation for the SQLite, H2 and MySQL dialects.
 */
public final class SqlStorage implements Storage, Leases {

    /**
     * Row count per keyset page in forEach; a page shorter than this ends the scan.
     */
    private static final int PAGE = 500;
    /**
     * Shared column list used by SELECT and INSERT, so read() and insert() must keep the same
     * names and order.
     */
    private static final String COLUMNS =
            "size, data, custom_name, custom_icon, last_modified, item_count, version";

    private final StorageType type;
    private final Dialect dialect;
    /**
     * Called on each open() to build the pool; it is not called by the constructor, so nothing
     * connects before open().
     */
    private final Callable<SqlPool> opener;
    private final Consumer<String> warn;
    private final String vaults;
    private final String locks;
    /**
     * Null until open() succeeds, and reset to null if schema setup fails.
     */
    private SqlPool pool;

    public enum Dialect { SQLITE, H2, MYSQL }

    public SqlStorage(final StorageType type, final Dialect dialect,
                      final String tablePrefix, final Callable<SqlPool> opener,
                      final Consumer<String> warn) {
        // The prefix is concatenated straight into SQL text, so only letters, digits and
        // underscore pass; an empty prefix is allowed, while null throws.
        if (tablePrefix == null || !tablePrefix.matches("[A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Table-Prefix may only contain letters, numbers and _");
        }
        this.type = type;
        this.dialect = dialect;
        this.opener = opener;
        this.warn = warn;
        // For example, prefix "cv_" gives the tables "cv_vaults" and "cv_online_players".
        this.vaults = tablePrefix + "vaults";
        this.locks = tablePrefix + "online_players";
    }

    /**
     * Local H2 storage in the given file, without a table prefix.
     */
    public static SqlStorage h2(final Path file, final Libraries libraries,
                                final Consumer<String> warn) {
        // The lambda defers opening the H2 file until open() calls the opener.
        return new SqlStorage(StorageType.H2, Dialect.H2, "",
                () -> H2Pool.open(file, libraries), warn);
    }

    @Override public StorageType type() { return this.type; }

    /**
     * Lease support is offered only for storage types that report themselves as shared; callers
     * get null otherwise.
     */
    @Override public Leases leases() { return this.type.shared() ? this : null; }

    @Override
    public void open() throws Exception {
        this.pool = this.opener.call();
        try {
            // The connection is used only for schema work and goes back to the pool before open()
            // returns.
            try (final Connection connection = this.pool.connection()) {
                this.createSchema(connection);
            }
        } catch (final Exception error) {
            // A failed schema setup closes the new pool and clears the field, so a later call does
            // not reuse a half-opened store, and then rethrows the original error.
            this.pool.close();
            this.pool = null;
            throw error;
        }
    }

    @Override
    public void close() {
        if (this.pool != null) {
            this.pool.close();
        }
    }

    private void createSchema(final Connection connection) throws SQLException {
        try (final Statement statement = connection.createStatement()) {
            // An empty set means the vaults table does not exist yet.
            Set<String> existing = columns(connection, this.vaults);
            // A table that has vault_number but no vault_id is treated as the older layout: it is
            // renamed aside with a millisecond timestamp suffix rather than altered, and a fresh
            // table is then created under the original name.
            if (!existing.isEmpty()
                    && !existing.contains("vault_id")
                    && existing.contains("vault_number")) {
                final String backup = this.vaults + "_legacy_backup_" + System.currentTimeMillis();
                // MySQL uses RENAME TABLE, while SQLite and H2 accept ALTER TABLE ... RENAME TO.
                statement.executeUpdate(this.dialect == Dialect.MYSQL
                        ? "RENAME TABLE " + this.vaults + " TO " + backup
                        : "ALTER TABLE " + this.vaults + " RENAME TO " + backup);
                this.warn.accept("Found a CocoVaults 3 table; it was renamed to "
                        + backup + " so it can be imported.");
                // Clearing the set skips the column upgrades below, because the table about to be
                // created already has every column.
                existing = new HashSet<>();
            }
            statement.executeUpdate(this.createVaults());

            // Only a table that existed before this call can lack the newer columns; the defaults
            // -1 and 0 mark item counts as unknown and start versions at zero for existing rows.
            if (!existing.isEmpty()) {
                final boolean sqlite = this.dialect == Dialect.SQLITE;
                if (!existing.contains("item_count")) {
                    statement.executeUpdate("ALTER TABLE " + this.vaults + " ADD COLUMN item_count "
                            + (sqlite ? "INTEGER" : "INT") + " NOT NULL DEFAULT -1");
                }
                if (!existing.contains("version")) {
                    statement.executeUpdate("ALTER TABLE " + this.vaults + " ADD COLUMN version "
                            + (sqlite ? "INTEGER" : "BIGINT") + " NOT NULL DEFAULT 0");
                }
            }

            // The lease table is created only for the MySQL dialect.
            if (this.dialect == Dialect.MYSQL) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.locks
                        + " (player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,"
                        + " server_name VARCHAR(255) NOT NULL,"
                        + " last_heartbeat BIGINT NOT NULL,"
                        + " INDEX idx_last_heartbeat (last_heartbeat))"
                        + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            }
        }
    }

    private String createVaults() {
        final String create = "CREATE TABLE IF NOT EXISTS " + this.vaults;
        return switch (this.dialect) {
            // Each dialect maps the same logical columns to its own types; every variant keys rows
            // on the pair (player_uuid, vault_id).
            case SQLITE -> create + " (player_uuid TEXT NOT NULL, vault_id INTEGER NOT NULL, size INTEGER NOT NULL,"
                    + " data TEXT NOT NULL, custom_name TEXT, custom_icon TEXT, last_modified INTEGER NOT NULL,"
                    + " item_count INTEGER NOT NULL DEFAULT -1, version INTEGER NOT NULL DEFAULT 0,"
                    + " PRIMARY KEY (player_uuid, vault_id))";
            case H2 -> create + " (player_uuid VARCHAR(36) NOT NULL, vault_id INT NOT NULL, size INT NOT NULL,"
                    + " data CLOB NOT NULL, custom_name VARCHAR, custom_icon CLOB, last_modified BIGINT NOT NULL,"
                    + " item_count INT NOT NULL DEFAULT -1, version BIGINT NOT NULL DEFAULT 0,"
                    + " PRIMARY KEY (player_uuid, vault_id))";
            case MYSQL -> create + " (player_uuid VARCHAR(36) NOT NULL, vault_id INT NOT NULL, size INT NOT NULL,"
                    + " data MEDIUMTEXT NOT NULL, custom_name VARCHAR(255), custom_icon MEDIUMTEXT, last_modified BIGINT NOT NULL,"
                    + " item_count INT NOT NULL DEFAULT -1, version BIGINT NOT NULL DEFAULT 0,"
                    + " PRIMARY KEY (player_uuid, vault_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
        };
    }

    private static Set<String> columns(final Connection connection, final String table) throws SQLException {
        final Set<String> columns = new HashSet<>();
        final DatabaseMetaData meta = connection.getMetaData();
        // The name is tried as given and then in upper case, since some databases such as H2 store
        // unquoted identifiers in upper case; the loop stops at the first form that returns
        // columns.
        for (final String name : new String[]{table, table.toUpperCase(Locale.ROOT)}) {
            try (final ResultSet rs = meta.getColumns(connection.getCatalog(), null, name, "%")) {
                while (rs.next()) {
                    // Names are lower-cased so that the contains() checks in createSchema work
                    // whatever case the database reports.
                    columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            if (!columns.isEmpty()) {
                break;
            }
        }
        return columns;
    }

    @Override
    public VaultRecord load(final UUID owner, final int number) throws SQLException {
        try (Connection c = this.pool.connection();
             PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM " + this.vaults
                     + " WHERE player_uuid = ? AND vault_id = ?")) {
            ps.setString(1, owner.toString());
            ps.setInt(2, number);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when no row exists for this owner and vault number.
                return rs.next() ? read(owner, number, rs, true) : null;
            }
        }
    }

    private static VaultRecord read(final UUID owner, final int number,
                                    final ResultSet rs, final boolean withData) throws SQLException {
        // When withData is false the data column is never read, so list() can select without it;
        // the record then carries null data.
        return new VaultRecord(owner, number, rs.getInt("size"),
                withData ? rs.getString("data") : null,
                rs.getString("custom_name"), rs.getString("custom_icon"),
                rs.getLong("last_modified"), rs.getInt("item_count"), rs.getLong("version"));
    }

    @Override
    public void save(final VaultRecord record, final long expectedVersion) throws Exception {
        try (Connection c = this.pool.connection()) {
            // A return of 1 means the row existed and, when expectedVersion is non-negative, its
            // stored version matched.
            if (this.update(c, record, expectedVersion) == 1) {
                return;
            }
            // -1 here means no row exists.
            long actual = this.currentVersion(c, record.owner(), record.number());
            // Inserting is allowed only for a missing row when the caller expects none (0) or does
            // not care (negative); for example expectedVersion 0 with no row inserts, while
            // expectedVersion 3 with no row falls through to a conflict reporting actual -1.
            if (actual < 0 && expectedVersion <= 0) {
                try {
                    insert(c, record);
                    return;
                } catch (final SQLException error) {
                    if (!isDuplicate(error)) {
                        throw error;
                    }
                    // Another instance won the race after the optimistic miss.
                    if (expectedVersion < 0 && this.update(c, record, -1) == 1) {
                        return;
                    }
                    // A versioned save reports the version the winning instance wrote.
                    actual = this.currentVersion(c, record.owner(), record.number());
                }
            } else if (expectedVersion < 0 && this.update(c, record, -1) == 1) {
                return;
            }
            // For example, expectedVersion 3 against a stored version 5 matches no row, finds
            // actual 5 and throws with 3 and 5.
            throw new VersionConflictException(record.owner() + ":" + record.number(),
                    expectedVersion, actual);
        }
    }

    private int update(final Connection c, final VaultRecord record,
                       final long expectedVersion) throws SQLException {
        // The version column is set to record.version(), so the caller supplies the new version; a
        // negative expectedVersion drops the version guard and overwrites whatever row exists.
        final String sql = "UPDATE " + this.vaults + " SET size = ?, data = ?, custom_name = ?,"
                + " custom_icon = ?, last_modified = ?, item_count = ?, version = ?"
                + " WHERE player_uuid = ? AND vault_id = ?"
                + (expectedVersion >= 0 ? " AND version = ?" : "");
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, record.size());
            // Null data is stored as an empty string because the data column is NOT NULL.
            ps.setString(2, record.data() == null ? "" : record.data());
            ps.setString(3, record.name());
            ps.setString(4, record.icon());
            ps.setLong(5, record.lastModified());
            ps.setInt(6, record.itemCount());
            // Parameters 1 to 9 follow the placeholder order in the SQL above; parameter 10 exists
            // only when the version guard was appended.
            ps.setLong(7, record.version());
            ps.setString(8, record.owner().toString());
            ps.setInt(9, record.number());
            if (expectedVersion >= 0) {
                ps.setLong(10, expectedVersion);
            }
            return ps.executeUpdate();
        }
    }

    private void insert(final Connection c, final VaultRecord record) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + this.vaults + " (player_uuid, vault_id, "
                + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, record.owner().toString());
            ps.setInt(2, record.number());
            ps.setInt(3, record.size());
            // Same empty-string substitution as update(), since data is NOT NULL.
            ps.setString(4, record.data() == null ? "" : record.data());
            ps.setString(5, record.name());
            ps.setString(6, record.icon());
            ps.setLong(7, record.lastModified());
            ps.setInt(8, record.itemCount());
            ps.setLong(9, record.version());
            // A row already present for this owner and vault makes this throw, which save()
            // inspects with isDuplicate.
            ps.executeUpdate();
        }
    }

    private long currentVersion(final Connection c, final UUID owner, final int number) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT version FROM " + this.vaults
                + " WHERE player_uuid = ? AND vault_id = ?")) {
            ps.setString(1, owner.toString());
            ps.setInt(2, number);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Override
    public boolean delete(final UUID owner, final int number) throws SQLException {
        try (Connection c = this.pool.connection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM " + this.vaults
                     + " WHERE player_uuid = ? AND vault_id = ?")) {
            ps.setString(1, owner.toString());
            ps.setInt(2, number);
            // False when no row matched, so deleting a missing vault is not an error.
            return ps.executeUpdate() > 0;
        }
    }

    @Override
    public List<VaultRecord> list(final UUID owner) throws SQLException {
        final List<VaultRecord> result = new ArrayList<>();
        try (Connection c = this.pool.connection();
             PreparedStatement ps = c.prepareStatement("SELECT vault_id, size, custom_name, custom_icon,"
                     + " last_modified, item_count, version FROM " + this.vaults
                     + " WHERE player_uuid = ? ORDER BY vault_id")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(read(owner, rs.getInt("vault_id"), rs, false));
                }
            }
        }
        return result;
    }

    @Override
    public void forEach(final RecordVisitor visitor) throws Exception {
        // The cursor starts below every real key: any non-empty player_uuid is greater than "",
        // and Integer.MIN_VALUE is below every vault number.
        String lastOwner = "";
        int lastNumber = Integer.MIN_VALUE;
        int fetched;
        do {
            fetched = 0;
            final List<VaultRecord> page = new ArrayList<>(PAGE);
            try (Connection c = this.pool.connection();
                 PreparedStatement ps = c.prepareStatement("SELECT player_uuid, vault_id, " + COLUMNS
                         + " FROM " + this.vaults
                         + " WHERE player_uuid > ? OR (player_uuid = ? AND vault_id > ?)"
                         + " ORDER BY player_uuid, vault_id LIMIT " + PAGE)) {
                ps.setString(1, lastOwner);
                ps.setString(2, lastOwner);
                ps.setInt(3, lastNumber);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        fetched++;
                        // The cursor advances even for rows whose owner fails to parse, so such
                        // rows are skipped rather than fetched again forever.
                        lastOwner = rs.getString("player_uuid");
                        lastNumber = rs.getInt("vault_id");
                        final UUID owner = parseUuid(lastOwner);
                        if (owner != null) {
                            page.add(read(owner, lastNumber, rs, true));
                        }
                    }
                }
            }
            // Records are visited only after the connection is closed, so a slow visitor does not
            // hold a pooled connection.
            for (final VaultRecord record : page) {
                visitor.visit(record);
            }
        } while (fetched == PAGE);
    }

    /**
     * Returns null for a value that is not a UUID, and the caller skips that row.
     */
    private static UUID parseUuid(final String value) {
        try {
            return UUID.fromString(value);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    @Override
    public long count() throws SQLException {
        try (Connection c = this.pool.connection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + this.vaults)) {
            // Returns 0 when the count query returns no row.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    @Override
    public void clear() throws SQLException {
        try (Connection c = this.pool.connection(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM " + this.vaults);
        }
    }

    @Override
    public boolean tryAcquire(final UUID owner, final String server,
                              final long now, final long timeoutMillis) throws SQLException {
        try (final Connection c = this.pool.connection()) {
            // An atomic UPDATE first; INSERT is only the first-lock fallback.
            final String update = "UPDATE " + this.locks
                    + " SET server_name = ?, last_heartbeat = ?"
                    + " WHERE player_uuid = ? AND (server_name = ? OR last_heartbeat < ?)";
            try (final PreparedStatement ps = c.prepareStatement(update)) {
                ps.setString(1, server);
                ps.setLong(2, now);
                ps.setString(3, owner.toString());
                ps.setString(4, server);
                ps.setLong(5, now - timeoutMillis);
                // Zero rows means either no row exists or another server holds a fresh lease; the
                // INSERT below tells the two apart.
                if (ps.executeUpdate() > 0) {
                    return true;
                }
            }
            try (final PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + this.locks + " (player_uuid, server_name, last_heartbeat) VALUES (?, ?, ?)")) {
                ps.setString(1, owner.toString());
                ps.setString(2, server);
                ps.setLong(3, now);
                ps.executeUpdate();
                return true;
            } catch (final SQLException error) {
                // Another instance inserted the lock between UPDATE and INSERT.
                if (isDuplicate(error)) {
                    // A duplicate key means another server holds or has just taken the lease, so
                    // the attempt fails without an error.
                    return false;
                }
                throw error;
            }
        }
    }

    @Override
    public void release(final UUID owner, final String server) throws SQLException {
        try (Connection c = this.pool.connection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM " + this.locks
                     + " WHERE player_uuid = ? AND server_name = ?")) {
            ps.setString(1, owner.toString());
            ps.setString(2, server);
            ps.executeUpdate();
        }
    }

    @Override
    public void renew(final String server, final long now) throws SQLException {
        try (Connection c = this.pool.connection();
             PreparedStatement ps = c.prepareStatement("UPDATE " + this.locks
                     + " SET last_heartbeat = ? WHERE server_name = ?")) {
            ps.setLong(1, now);
            ps.setString(2, server);
            ps.executeUpdate();
        }
    }

    @Override
    public void releaseAll(final String server) throws SQLException {
        try (Connection c = this.pool.connection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM " + this.locks
                     + " WHERE server_name = ?")) {
            ps.setString(1, server);
            ps.executeUpdate();
        }
    }

    @Override
    public String holder(final UUID owner, final long now, final long timeoutMillis) throws SQLException {
        try (Connection c = this.pool.connection();
             PreparedStatement ps = c.prepareStatement("SELECT server_name, last_heartbeat FROM "
                     + this.locks + " WHERE player_uuid = ?")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // The freshness test is the complement of the stale test in tryAcquire: a
                // heartbeat exactly at now - timeoutMillis still counts as held here and cannot be
                // taken over there.
                if (rs.next() && rs.getLong(2) >= now - timeoutMillis) {
                    return rs.getString(1);
                }
                return null;
            }
        }
    }

    /**
     * Recognises a duplicate-key error by SQLSTATE class 23, the vendor error
     * code or the message text.
     */
    static boolean isDuplicate(final SQLException error) {
        // Vendor code 1062 is MySQL's duplicate-entry error and 19 is SQLite's constraint error;
        // any one of these tests returning true counts the error as a duplicate.
        final String state = error.getSQLState();
        final String message = error.getMessage() == null ? "" : error.getMessage();
        return error instanceof SQLIntegrityConstraintViolationException
                || (state != null && state.startsWith("23"))
                || error.getErrorCode() == 1062
                || error.getErrorCode() == 19
                || message.contains("UNIQUE constraint failed")
                || message.contains("PRIMARY KEY")
                || message.contains("Duplicate entry");
    }
}
