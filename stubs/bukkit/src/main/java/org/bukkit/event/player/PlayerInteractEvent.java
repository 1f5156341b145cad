// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;

/** A player clicked (here: right-clicked a block). */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final Block clicked;
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Action action, Block clicked) {
        super(who);
        this.action = action;
        this.clicked = clicked;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
