// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world of the server. */
public interface World {

    String getName();

    List<Player> getPlayers();

    void dropItemNaturally(Location location, ItemStack item);
}
