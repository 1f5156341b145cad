package com.zentelio.litelegacy.cocovaults5.storage;

import java.util.UUID;

/**
 * Cross-server claim on a vault, used so the same vault can't be open on
 * two servers at once.
 */
public interface Leases {

    /** Attempt to take the lease. False = another holder has a live lease. */
    boolean tryAcquire(UUID vault, String holder, long now, long ttlMillis) throws Exception;

    /** Release a lease iff it is still held by {@code holder}. */
    void release(UUID vault, String holder) throws Exception;

    /** Extend every lease held by {@code holder}. */
    void renew(String holder, long now) throws Exception;

    /** Drop every lease held by {@code holder}. */
    void releaseAll(String holder) throws Exception;

    /** The current holder of the vault's lease, or {@code null} if unclaimed/expired. */
    String holder(UUID vault, long now, long ttl) throws Exception;
}
