// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {

    protected Player player;

    public PlayerEvent(Player who) {
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
