// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event;

/** An event whose outcome a handler may cancel. */
public interface Cancellable {

    boolean isCancelled();
}
