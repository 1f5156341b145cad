/*
 * Reaches FairyVaults' database connection source by reflection, borrows a read-only connection,
 * and selects every vault joined to its owning player, in ascending vault id. Each row's item
 * bytes are turned into an inventory by the plugin's own deserialize method and written through
 * the context; a row that throws is logged and the scan continues with the next one.
 */
package com.zentelio.litelegacy.cocovaults5.importer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Reads FairyVaults from its database, decoding each row through the shaded
 * {@code VirtualInventory} FairyVaults ships. Vaults are numbered per player in the order of their
 * row ids.
 */
public final class FairyVaultsImporter implements Importer {

    private static final String INVENTORY =
            "de.rexlmanu.fairyvaults.libs.invui.invui.inventory.VirtualInventory";

    @Override
    public String name() {
        return "FairyVaults";
    }

    @Override
    public boolean available() {
        if (Bukkit.getPluginManager().getPlugin("FairyVaults") == null) {
            return false;
        }
        try {
            Class.forName(INVENTORY);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    @Override
    public void run(ImportContext context, String argument) throws Exception {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("FairyVaults");
        if (plugin == null) {
            throw new IllegalStateException("FairyVaults is not installed");
        }
        Object manager = plugin.getClass().getMethod("databaseManager").invoke(plugin);
        // getDeclaredField only searches the manager's exact runtime class, so connectionSource
        // must be declared there and not on a superclass.
        Field field = manager.getClass().getDeclaredField("connectionSource");
        field.setAccessible(true);
        Object source = field.get(manager);
        Method lend = source.getClass().getMethod("getReadOnlyConnection", String.class);
        // release is resolved against the declared return type of the lending method, so it
        // accepts exactly the object that lend hands out.
        Method release = source.getClass().getMethod("releaseConnection", lend.getReturnType());
        Object connection = lend.invoke(source, "vaults");
        Connection underlying = (Connection) connection.getClass().getMethod("getUnderlyingConnection").invoke(connection);

        Class<?> inventory = Class.forName(INVENTORY);
        Method deserialize = inventory.getMethod("deserialize", byte[].class);
        Method items = inventory.getMethod("getUnsafeItems");

        Map<UUID, Integer> next = new HashMap<>();
        // Resources close in reverse order: the result set and statement first, then the borrowed
        // connection is given back through release.
        try (AutoCloseable released = () -> release.invoke(source, connection);
             PreparedStatement select = underlying.prepareStatement(
                "SELECT vaults.id AS vaultid, vault_users.player_id AS playerid, vaults.items AS itemset "
                        + "FROM vaults, vault_users WHERE vault_users.id = vaults.user_id ORDER BY vaults.id ASC");
             ResultSet rows = select.executeQuery()) {
            while (rows.next()) {
                String player = rows.getString("playerid");
                try {
                    UUID owner = UUID.fromString(player);
                    Object inv = deserialize.invoke(null, (Object) rows.getBytes("itemset"));
                    // The per-player counter is bumped only once the row has been deserialized, so
                    // rows 7 for A, 9 for B and 12 for A give A vault 1, B vault 1 and A vault 2,
                    // and a row that fails to deserialize uses up no number.
                    int number = next.merge(owner, 1, Integer::sum);
                    context.write(owner, number, (ItemStack[]) items.invoke(inv), null);
                } catch (Exception failure) {
                    context.fail("FairyVaults vault " + rows.getInt("vaultid") + " of " + player, failure);
                }
            }
        }
    }
}
