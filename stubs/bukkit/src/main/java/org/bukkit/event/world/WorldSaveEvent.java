// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** A world is being saved. */
public class WorldSaveEvent extends Event {

    private final World world;

    public WorldSaveEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
