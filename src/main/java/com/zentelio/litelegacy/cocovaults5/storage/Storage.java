package com.zentelio.litelegacy.cocovaults5.storage;

import java.util.List;
import java.util.UUID;

/**
 * Backing store for vaults. One implementation is active per server (chosen
 * by config).
 */
public interface Storage {

    /** The backend kind this store is declared as. */
    StorageType type();

    /** Initialise tables / folders. */
    void open() throws Exception;

    /** Release everything held by the store. */
    void close();

    /** The vault, or {@code null} if it has never been saved. */
    VaultRecord load(UUID owner, int number) throws Exception;

    /**
     * Writes the vault; {@code expectedVersion} is the version the caller last read.
     *
     * @throws VersionConflictException another server wrote this vault since it was read
     */
    void save(VaultRecord record, long expectedVersion) throws Exception;

    /** Removes a vault; returns true if it existed. */
    boolean delete(UUID owner, int number) throws Exception;

    /** Summaries (no payload) of one player's vaults. */
    List<VaultRecord> list(UUID owner) throws Exception;

    /** Visits every stored vault. */
    void forEach(RecordVisitor visitor) throws Exception;

    /** Number of vaults stored. */
    long count() throws Exception;

    /** Permanently deletes everything. */
    void clear() throws Exception;

    /**
     * This store's cross-server lease, or {@code null} when there is no store
     * to share across.
     */
    default Leases leases() {
        // File stores keep this default, so callers get null and no cross-server claim is ever
        // checked for them.
        return null;
    }

    @FunctionalInterface
    interface RecordVisitor {
        /**
         * An exception thrown here ends the walk, since the file store's forEach lets it propagate
         * unchanged.
         */
        void visit(VaultRecord record) throws Exception;
    }
}
