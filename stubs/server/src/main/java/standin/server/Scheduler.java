// A plain stand-in for a Minecraft server (the host), not rebuilt: the scheduler of its main thread.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run on the main thread when their tick comes ({@link #tick}); asynchronous ones on a pool,
 * started by the ticks when they are due.
 */
final class Scheduler implements BukkitScheduler {

    private static final String POOL = "Server-Async-";
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, POOL + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private int ids;
    private long tick;

    final class Task implements BukkitTask {

        private final int id;
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private final boolean async;
        private long next;
        private volatile boolean cancelled;

        private Task(int id, Plugin plugin, Runnable body, long next, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.next = next;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private void run() {
            try {
                body.run();
            } catch (Throwable error) {
                Out.log("Task #" + id + " for " + plugin.getName() + " generated an exception", error);
            }
        }
    }

    private static void requireEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        requireEnabled(plugin);
        Task task = new Task(++ids, plugin, body, tick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Math.max turns any period below 1 into 1, so a negative period repeats every tick here.
        // The server treats 0 as 1 but treats a period below -1 as a one-shot task.
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        requireEnabled(plugin);
        // The task starts on the pool at once rather than on the next tick as on the server. It is
        // never added to the task list, so cancel(plugin) does not reach it.
        Task async = new Task(0, plugin, task, 0, -1, true);
        start(async);
        return async;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    private void start(Task task) {
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                if (!task.cancelled) {
                    task.run();
                }
            } finally {
                running.decrementAndGet();
            }
        });
    }

    /** One tick of the main thread: runs every task that is due, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.next <= tick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.next = tick + task.period;
            } else {
                task.cancel();
            }
            if (task.async) {
                start(task);
            } else {
                task.run();
            }
        }
    }

    /** Whether nothing runs off the main thread and no one-shot task is due within two ticks. */
    synchronized boolean quiet() {
        if (running.get() > 0) {
            return false;
        }
        for (Task task : tasks) {
            if (!task.cancelled && task.period < 0 && task.next <= tick + 2) {
                return false;
            }
        }
        return true;
    }

    boolean isPoolThread(Thread thread) {
        return thread.getName().startsWith(POOL);
    }

    /** Cancels the tasks of a plug-in that is being disabled. */
    synchronized void cancel(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }
}
