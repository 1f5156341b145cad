// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners. */
public abstract class Event {
}
