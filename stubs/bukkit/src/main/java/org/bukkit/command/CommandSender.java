// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

/** Who runs a command: a player or the console. */
public interface CommandSender extends Permissible {

    void sendMessage(String message);

    String getName();
}
