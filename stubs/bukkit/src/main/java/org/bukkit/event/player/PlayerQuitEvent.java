// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left the server. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
