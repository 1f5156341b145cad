package com.zentelio.litelegacy.cocovaults5.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The plugin's threading model: a set of striped I/O lanes for keyed work, a bulk executor for
 * unkeyed jobs, and one timer thread for delayed jobs. Kept together so the shutdown can stop all of
 * them in one call.
 *
 * <p>Striping is what keeps many readers from queueing behind one writer: work for the same key
 * always lands on the same lane, so its operations stay ordered, while different keys mostly land on
 * different lanes and run in parallel.</p>
 */
public final class Lanes {

    private final ExecutorService[] lanes;
    private final ExecutorService bulk;
    private final ScheduledExecutorService timer;

    /**
     * Creates the given number of lanes (at least one).
     *
     * @param count how many I/O lanes to create
     */
    public Lanes(int count) {
        // A count below 1 still yields one lane, so floorMod never divides by zero.
        this.lanes = new ExecutorService[Math.max(1, count)];

        for (int i = 0; i < this.lanes.length; i++) {
            this.lanes[i] = Executors.newSingleThreadExecutor(factory("CocoVaults-IO-" + (i + 1)));
        }

        this.bulk = Executors.newSingleThreadExecutor(factory("CocoVaults-Tasks"));
        this.timer = Executors.newSingleThreadScheduledExecutor(factory("CocoVaults-Timer"));
    }

    /**
     * A daemon thread per executor, so a forgotten lane can never keep the JVM alive on its own.
     *
     * @param name the base thread name
     * @return a thread factory naming its first thread {@code name} and later ones with a numbered suffix
     */
    private static ThreadFactory factory(String name) {
        AtomicInteger counter = new AtomicInteger();

        return task -> {
            // A single-thread executor makes a new thread only when its current one dies. The
            // replacement is named name-2, then name-3, and so on.
            Thread thread = new Thread(task, counter.getAndIncrement() == 0 ? name : name + "-" + counter.get());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs {@code task} on the lane belonging to {@code key}. Work that shares a key is strictly
     * ordered; the returned future completes on that lane's thread.
     *
     * @param key  anything that identifies the work (its {@code hashCode} picks the stripe)
     * @param task the work to run
     * @return a future carrying the task's result or its exception
     */
    public <T> CompletableFuture<T> submit(Object key, Callable<T> task) {
        // floorMod keeps the index non-negative for negative hash codes: hash -7 with 4 lanes
        // picks lane 1. Keys with equal hash codes share a lane.
        return call(this.lanes[Math.floorMod(key.hashCode(), this.lanes.length)], task);
    }

    /**
     * Void convenience over {@link #submit} for work with no result.
     *
     * @param key  the ordering key, as in {@link #submit}
     * @param task the work to run
     * @return a future completing once the task has run
     */
    public CompletableFuture<Void> run(Object key, ThrowingRunnable task) {
        // The runnable is wrapped as a Callable returning null to fit CompletableFuture<Void>.
        return submit(key, () -> {
            task.run();
            return null;
        });
    }

    /**
     * Runs work on the shared bulk executor. Not keyed and not striped, so it never blocks a lane.
     *
     * @param task the work to run
     * @return a future carrying the task's result or its exception
     */
    public <T> CompletableFuture<T> bulk(Callable<T> task) {
        return call(this.bulk, task);
    }

    /**
     * Schedules a job on the dedicated timer thread.
     *
     * @param task  the job to run
     * @param delay the delay before it runs
     * @param unit  the unit of {@code delay}
     */
    public void schedule(Runnable task, long delay, TimeUnit unit) {
        // Unlike submit, this passes a rejection after shutdown straight to the caller as an
        // exception.
        this.timer.schedule(task, delay, unit);
    }

    /**
     * Runs {@code task} on {@code executor}, completing the returned future successfully, exceptionally,
     * or rejected (if the executor is already shut down).
     *
     * @param executor the executor to run on
     * @param task     the work to run
     * @return a future carrying the task's result or failure
     */
    private static <T> CompletableFuture<T> call(ExecutorService executor, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();

        try {
            executor.execute(() -> {
                try {
                    // The future completes on the executor thread, so non-async dependent stages
                    // also run there.
                    future.complete(task.call());
                } catch (Throwable error) {
                    future.completeExceptionally(error);
                }
            });
        } catch (RuntimeException rejected) {
            // execute throws RejectedExecutionException once the executor is shut down. The
            // rejection reaches the caller through the future, not as a throw.
            future.completeExceptionally(rejected);
        }

        return future;
    }

    /**
     * Cancels the timer, then drains the lanes and the bulk executor within one shared budget. Queued
     * lane and bulk work finishes in order; new submissions are rejected once shutdown starts. Bulk
     * work still running after the budget is interrupted.
     *
     * @param timeout the total time budget, shared across all lanes
     * @param unit    the unit of {@code timeout}
     * @return true only when every lane drained inside the budget
     * @throws InterruptedException when the waiting thread is interrupted
     */
    public boolean shutdown(long timeout, TimeUnit unit) throws InterruptedException {
        // shutdownNow drops pending delayed jobs so none fire while the lanes drain.
        this.timer.shutdownNow();
        this.bulk.shutdown();

        for (ExecutorService lane : this.lanes) {
            lane.shutdown();
        }

        // One deadline covers everything. With a 10 s budget and a first lane taking 7 s, the
        // remaining waits share at most 3 s.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        boolean clean = true;

        for (ExecutorService lane : this.lanes) {
            // A lane that misses the deadline is left running, not interrupted. It only makes the
            // result false.
            clean &= lane.awaitTermination(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        }

        // Bulk waits with whatever time the lanes left. Its outcome does not affect the returned
        // value.
        if (!this.bulk.awaitTermination(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
            this.bulk.shutdownNow();
        }

        return clean;
    }

    /** Work that produces no result but may fail. */
    @FunctionalInterface
    public interface ThrowingRunnable {

        /**
         * Runs the work.
         *
         * @throws Exception whatever the work failed with
         */
        void run() throws Exception;
    }
}
