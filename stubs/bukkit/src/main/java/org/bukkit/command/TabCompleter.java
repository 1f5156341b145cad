// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.command;

import java.util.List;

/** Completes a command's arguments. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
