// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Called once by the server when it starts. */
    public static void setServer(Server server) {
        if (Bukkit.server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        // Unlike Bukkit, which logs the server's name and versions once it is set, this stub only
        // stores the server.
        Bukkit.server = server;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server.getOfflinePlayers();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }
}
