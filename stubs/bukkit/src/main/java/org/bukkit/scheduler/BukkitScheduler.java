// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread (in ticks of 50 ms) or off it. */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
