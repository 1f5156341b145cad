// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.command;

import java.util.List;

/** A command of the server. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command; false when it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** The completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
