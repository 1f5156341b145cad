// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit;

/** Server internals that plug-ins may read. */
public interface UnsafeValues {

    int getDataVersion();
}
