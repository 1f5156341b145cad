package com.zentelio.litelegacy.cocovaults5.importer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Imports AxVaults' {@code axvaults_data} table through the database connection AxVaults holds.
 * Each stored cell is decoded with AxVaults' own byte-array serializer when one of its known
 * classes resolves, and read as a Bukkit object stream otherwise.
 */
public final class AxVaultsImporter implements Importer {

    @Override
    public String name() {
        return "AxVaults";
    }

    @Override
    public boolean available() {
        return Bukkit.getPluginManager().getPlugin("AxVaults") != null && present("com.artillexstudios.axvaults.AxVaults");
    }

    @Override
    public void run(ImportContext context, String argument) throws Exception {
        // The AxVaults class must be loadable from here. Otherwise this throws before any row is
        // read, and the whole import stops.
        Class<?> plugin = Class.forName("com.artillexstudios.axvaults.AxVaults");
        Object database = plugin.getMethod("getDatabase").invoke(null);
        Object connection = connection(database);
        // A held Connection is used as it is. Anything else is treated as a pool or data source,
        // and getConnection opens a connection that the finally block closes.
        Connection underlying = connection instanceof Connection ? (Connection) connection : (Connection) connection.getClass().getMethod("getConnection").invoke(connection);

        Method deserializer = serializer();
        // deserialize is an instance method, so one serializer is built up front and reused for
        // every row. It is only built when a known class resolved.
        Object serializer = deserializer == null ? null : deserializer.getDeclaringClass().getConstructor().newInstance();

        try {
            // Sorting by uuid keeps each player's rows together. The stored id is used as the
            // vault number as it is, so write rejects any id below 1.
            try (PreparedStatement select = underlying.prepareStatement("SELECT * FROM axvaults_data ORDER BY uuid ASC");
                    ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    int number = rows.getInt("id");
                    String uuid = rows.getString("uuid");
                    try {
                        ItemStack[] items;
                        if (deserializer != null) {
                            // Cast so the byte array reaches deserialize as its single argument.
                            items = (ItemStack[]) deserializer.invoke(serializer, (Object) rows.getBytes("storage"));
                        } else {
                            try (BukkitObjectInputStream input = new BukkitObjectInputStream(rows.getBinaryStream("storage"))) {
                                items = (ItemStack[]) input.readObject();
                            }
                        }
                        context.write(UUID.fromString(uuid), number, items, null);
                    } catch (Exception failure) {
                        // One unreadable row is counted and logged, and the loop moves on to the
                        // next row.
                        context.fail(uuid + " vault " + number, failure);
                    }
                }
            }
        } finally {
            // A connection taken from a pool or data source is ours to close; a held one is not.
            if (!(connection instanceof Connection)) {
                underlying.close();
            }
        }
    }

    private static Object connection(Object database) throws Exception {
        for (String name : new String[] {"conn", "connection", "dataSource"}) {
            try {
                // getDeclaredField looks only at the runtime class itself, not its superclasses.
                // The names are tried in the listed order.
                Field field = database.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(database);
            } catch (NoSuchFieldException ignored) {
                // Try the next known field name.
            }
        }
        throw new IllegalStateException("Could not reach the AxVaults database connection");
    }

    /**
     * Returns the byte-array deserializer AxVaults ships, or null when none of the known names
     * resolve.
     */
    private static Method serializer() {
        // The shaded location is tried before the standalone library.
        for (String name : new String[] {
                "com.artillexstudios.axvaults.libs.axapi.serializers.impl.ItemArraySerializer",
                "com.artillexstudios.axapi.serializers.impl.ItemArraySerializer"
        }) {
            try {
                return Class.forName(name).getMethod("deserialize", byte[].class);
            } catch (ReflectiveOperationException ignored) {
                // Try the next known location.
            }
        }
        return null;
    }

    private static boolean present(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
