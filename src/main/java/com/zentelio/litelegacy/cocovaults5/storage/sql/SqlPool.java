package com.zentelio.litelegacy.cocovaults5.storage.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection pool for the SQL backend.
 */
public interface SqlPool extends AutoCloseable {

    /** Borrow a connection; close it to return it to the pool. */
    Connection connection() throws SQLException;

    /**
     * Redeclared without throws, so callers need not catch Exception when closing.
     */
    @Override
    void close();
}
