// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.command;

/** Both runs and completes a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
