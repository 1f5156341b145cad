// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.world;

import org.bukkit.event.Event;

/** A world is being saved. */
public class WorldSaveEvent extends Event {
}
