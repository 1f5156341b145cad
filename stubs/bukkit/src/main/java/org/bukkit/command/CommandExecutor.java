// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
