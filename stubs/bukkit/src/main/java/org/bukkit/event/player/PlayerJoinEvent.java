// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined the server. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
