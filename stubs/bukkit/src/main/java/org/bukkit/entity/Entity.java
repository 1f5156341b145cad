// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Anything that lives in a world. */
public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();
}
