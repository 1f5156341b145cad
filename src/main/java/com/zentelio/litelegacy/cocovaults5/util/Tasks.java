package com.zentelio.litelegacy.cocovaults5.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Bukkit scheduling behind one surface, guarded against scheduling for a disabled plugin where noted. */
public final class Tasks {

    private final Plugin plugin;

    /**
     * Creates a task helper bound to the given plugin.
     *
     * @param plugin the plugin work is scheduled on behalf of
     */
    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the task on the server thread: immediately on the main thread, otherwise scheduled while
     * the plugin is enabled.
     *
     * @param task the work to run on the main thread
     */
    public void sync(Runnable task) {
        // On the main thread the task runs inline, before sync returns. From other threads it is
        // queued for a later tick.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else if (this.plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(this.plugin, task);
        }
    }

    /**
     * Runs the task on the server thread after a delay. Returns null once the plugin is disabled.
     *
     * @param delay the delay in ticks
     * @param task  the work to run
     * @return the scheduled task, or null when the plugin is disabled
     */
    public BukkitTask later(long delay, Runnable task) {
        // Callers must null-check the result before cancelling it.
        return this.plugin.isEnabled() ? Bukkit.getScheduler().runTaskLater(this.plugin, task, delay) : null;
    }

    /**
     * Runs the task on the server thread every period, first firing after the delay.
     *
     * @param delay  the initial delay in ticks
     * @param period the repeat interval in ticks
     * @param task   the work to run
     * @return the scheduled repeating task
     */
    public BukkitTask timer(long delay, long period, Runnable task) {
        // Unlike later and async, there is no enabled check here.
        return Bukkit.getScheduler().runTaskTimer(this.plugin, task, delay, period);
    }

    /**
     * Runs the task off the server thread every period, first firing after the delay.
     *
     * @param delay  the initial delay in ticks
     * @param period the repeat interval in ticks
     * @param task   the work to run
     * @return the scheduled repeating task
     */
    public BukkitTask asyncTimer(long delay, long period, Runnable task) {
        // Unlike sync, timer and later, this task runs off the server thread.
        return Bukkit.getScheduler().runTaskTimerAsynchronously(this.plugin, task, delay, period);
    }

    /**
     * Runs the task off the server thread, never blocking the main thread. Ignored when the plugin is
     * disabled.
     *
     * @param task the work to run off the main thread
     */
    public void async(Runnable task) {
        if (this.plugin.isEnabled()) {
            // The task runs on Bukkit's async pool, off the server thread.
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, task);
        }
    }
}
