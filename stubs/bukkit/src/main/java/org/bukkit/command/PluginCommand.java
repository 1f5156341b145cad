// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            // Bukkit throws CommandException here, tests the sender's permission and sends the
            // usage text when the executor returns false; this stub does neither of the last two.
            throw new IllegalStateException("Cannot execute command '" + label + "': "
                    + owner.getName() + " is disabled");
        }
        CommandExecutor target = executor != null ? executor
                : owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
        return target == null || target.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer
                : executor instanceof TabCompleter ? (TabCompleter) executor
                : owner instanceof TabCompleter ? (TabCompleter) owner : null;
        List<String> result = target == null ? null : target.onTabComplete(sender, this, alias, args);
        return result == null ? Collections.emptyList() : result;
    }
}
