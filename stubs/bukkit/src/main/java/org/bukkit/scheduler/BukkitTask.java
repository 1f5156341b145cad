// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    void cancel();
}
