// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.command;

/** A command of the server. */
public abstract class Command {
}
