// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server, as plug-ins see it. */
public interface Server {

    String getVersion();

    String getBukkitVersion();

    int getPort();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer[] getOfflinePlayers();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    PluginCommand getPluginCommand(String name);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    UnsafeValues getUnsafe();
}
