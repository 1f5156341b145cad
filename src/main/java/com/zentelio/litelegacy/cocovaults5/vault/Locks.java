/*
 * Manages one cross-server lease per player through a Leases store. The held set records which
 * players this server currently holds a lease for. configure() installs the store, and while it is
 * null, locking is off and every operation succeeds at once. acquire() makes repeated attempts
 * through Lanes, 250 ms apart, until the lease is won or the deadline passes. release() removes
 * the player from held before freeing the stored lease. heartbeat() renews this server's leases,
 * and clearStale() and releaseAllNow() release all of them.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

import com.zentelio.litelegacy.cocovaults5.storage.Leases;
import com.zentelio.litelegacy.cocovaults5.util.Lanes;
import com.zentelio.litelegacy.cocovaults5.util.Logs;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Applies one cross-server lease per player's complete vault set. */
public final class Locks {

    /** Denial that carries which server holds the lock. */
    public static final class LockedException extends Exception {
        private final String holder;
        public LockedException(String holder) {
            // A null holder appears as "?" in the message as well as in holder().
            super("Vaults are locked by server " + (holder == null ? "?" : holder));
            this.holder = holder;
        }
        /** The holding server, or "?" when unknown. */
        public String holder() {
            return holder == null ? "?" : holder;
        }
    }

    private final Lanes lanes;
    private final Logs logs;
    /**
     * Players whose lease this server holds. It is a concurrent set because the callbacks on the
     * lanes add to it.
     */
    private final Set<UUID> held = ConcurrentHashMap.newKeySet();

    private volatile Leases leases;
    private volatile String server = "";
    private volatile long timeout;
    private volatile int waitSeconds;

    public Locks(Lanes lanes, Logs logs) {
        this.lanes = lanes;
        this.logs = logs;
    }

    public void configure(Leases leases, String server, long timeoutMillis, int waitSeconds) {
        this.leases = leases;
        this.server = server;
        this.timeout = timeoutMillis;
        this.waitSeconds = waitSeconds;
    }

    public boolean enabled() {
        return leases != null;
    }

    public String server() {
        return server;
    }

    public int heldCount() {
        return held.size();
    }

    public boolean holds(UUID player) {
        // When locking is off, every player counts as held, so callers never block.
        return leases == null || held.contains(player);
    }

    public CompletableFuture<Void> acquire(UUID player, boolean wait) {
        // The volatile store is read once, so a configure() call during the operation cannot swap
        // the store partway through.
        final Leases store = leases;
        if (store == null || held.contains(player)) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> result = new CompletableFuture<Void>();
        // With wait false the deadline is now, so only one attempt is made. With waitSeconds 5 the
        // deadline is now plus 5000 ms, which allows about 20 attempts.
        long deadline = System.currentTimeMillis() + (wait ? waitSeconds * 1000L : 0L);
        attempt(store, player, deadline, result);
        return result;
    }

    private void attempt(final Leases store, final UUID player, final long deadline,
                         final CompletableFuture<Void> result) {
        lanes.run(player, () -> {
            long now = System.currentTimeMillis();
            // The lease is claimed under this server's id and timeout. On success the player joins
            // held before the future completes.
            if (store.tryAcquire(player, server, now, timeout)) {
                held.add(player);
                result.complete(null);
            } else if (now >= deadline) {
                // The denial reports whoever holds the lease at the same instant the attempt
                // failed.
                result.completeExceptionally(new LockedException(store.holder(player, now, timeout)));
            } else {
                lanes.schedule(() -> attempt(store, player, deadline, result), 250L, TimeUnit.MILLISECONDS);
            }
        }).whenComplete(new java.util.function.BiConsumer<Void, Throwable>() {
            public void accept(Void ignored, Throwable error) {
                if (error != null) {
                    result.completeExceptionally(error);
                }
            }
        });
    }

    public CompletableFuture<Void> release(final UUID player) {
        final Leases store = leases;
        // The player is removed from held before the store is called, so a failed release still
        // leaves the player unheld locally. The failure is logged, and the returned future still
        // completes with the error.
        if (store == null || !held.remove(player)) {
            return CompletableFuture.completedFuture(null);
        }
        return lanes.run(player, () -> store.release(player, server))
                .whenComplete(new java.util.function.BiConsumer<Void, Throwable>() {
            public void accept(Void ignored, Throwable error) {
                if (error != null) {
                    logs.warn("Could not release the lock of " + player + ": " + error.getMessage());
                }
            }
        });
    }

    public CompletableFuture<String> holder(final UUID player) {
        final Leases store = leases;
        if (store == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Returns null when locking is off. Otherwise the lookup uses the current time and the
        // configured timeout.
        return lanes.submit(player, () -> store.holder(player, System.currentTimeMillis(), timeout));
    }

    public void heartbeat() {
        final Leases store = leases;
        // One renew call covers all of this server's leases. It is skipped while nothing is held,
        // and failures are only logged.
        if (store != null && !held.isEmpty()) {
            try {
                store.renew(server, System.currentTimeMillis());
            } catch (Exception ex) {
                logs.warn("Cross-server heartbeat failed: " + ex.getMessage());
            }
        }
    }

    public void clearStale() {
        final Leases store = leases;
        if (store == null) {
            return;
        }
        try {
            store.releaseAll(server);
        } catch (Exception ex) {
            logs.warn("Could not clear stale cross-server locks: " + ex.getMessage());
        }
    }

    public void releaseAllNow() {
        final Leases store = leases;
        if (store == null) {
            return;
        }
        // The local set is cleared before the store release, so holds() is false at once even if
        // the store call fails.
        held.clear();
        clearStale();
    }
}
