package com.zentelio.litelegacy.cocovaults5.storage.sql;

import com.zentelio.litelegacy.cocovaults5.util.Libraries;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * File-based H2 backend. The pool is org.h2.jdbcx.JdbcConnectionPool, created reflectively
 * from the isolated {@code h2} library.
 */
final class H2Pool implements SqlPool {

    /** File extension H2 appends to the base name. */
    static final String EXTENSION = ".mv.db";

    /** Connection options appended to the JDBC URL. */
    private static final String OPTIONS =
            ";DB_CLOSE_ON_EXIT=FALSE;LOCK_TIMEOUT=10000;WRITE_DELAY=0;OPTIMIZE_REUSE_RESULTS=FALSE";

    /**
     * Typed as DataSource because the H2 class lives in an isolated loader and is not visible here
     * at compile time.
     */
    private final DataSource pool;
    /**
     * dispose() is reached by reflection for the same reason, and it is looked up once when the
     * pool opens.
     */
    private final Method dispose;

    private H2Pool(DataSource pool, Method dispose) {
        this.pool = pool;
        this.dispose = dispose;
    }

    /**
     * Opens the pool over the given file, creating its parent directories if missing.
     *
     * @param file  database file; the H2 base name is the path without {@code .mv.db}.
     * @param libraries the isolated loaders hosting the store libraries.
     */
    static SqlPool open(Path file, Libraries libraries) throws IOException, ReflectiveOperationException {
        Path absolute = file.toAbsolutePath();
        // H2 puts its options after a semicolon, so a path that contains one would split in two.
        if (absolute.toString().indexOf(';') >= 0) {
            throw new IllegalArgumentException("The H2 file name cannot contain ';': " + absolute);
        }
        Files.createDirectories(absolute.getParent());

        // Initialised through the h2 loader, so H2 need not be on the plugin's own classpath.
        Class<?> type = Class.forName("org.h2.jdbcx.JdbcConnectionPool", true, libraries.loader("h2"));
        Object pool;
        try {
            // The static create(url, user, password) is called with an empty user name and
            // password.
            pool = type.getMethod("create", String.class, String.class, String.class)
                    .invoke(null, "jdbc:h2:file:" + name(absolute) + OPTIONS, "", "");
        } catch (InvocationTargetException e) {
            // Rethrow runtime exceptions from H2 unwrapped.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            // Checked causes stay wrapped, which the declared ReflectiveOperationException covers.
            throw e;
        }
        return new H2Pool((DataSource) pool, type.getMethod("dispose"));
    }

    /** The string H2 expects as its file, without the {@code .mv.db} extension. */
    static String name(Path file) {
        String name = file.toString();
        // For example, /data/vaults.mv.db becomes /data/vaults; any other name passes unchanged.
        return name.endsWith(EXTENSION)
                ? name.substring(0, name.length() - EXTENSION.length())
                : name;
    }

    @Override
    public Connection connection() throws SQLException {
        return pool.getConnection();
    }

    @Override
    public void close() {
        try {
            // close() declares no checked exceptions, so reflective and checked failures become
            // IllegalStateException.
            dispose.invoke(pool);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(cause);
        }
    }
}
