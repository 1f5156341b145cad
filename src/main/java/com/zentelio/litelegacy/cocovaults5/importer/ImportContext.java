package com.zentelio.litelegacy.cocovaults5.importer;

import com.zentelio.litelegacy.cocovaults5.codec.Codecs;
import com.zentelio.litelegacy.cocovaults5.storage.Storage;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;
import com.zentelio.litelegacy.cocovaults5.util.Items;
import com.zentelio.litelegacy.cocovaults5.util.Libraries;
import com.zentelio.litelegacy.cocovaults5.util.Logs;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * What every importer is given, and the only door into the target storage.
 *
 * <p>Everything one import writes shares one {@code version}, fixed when the context is created,
 * and the context counts the vaults, players and failures of the import.
 */
public final class ImportContext {

    private final Storage target;
    private final Codecs codecs;
    private final Logs logs;
    private final Path pluginsFolder;
    private final Path dataFolder;
    private final Libraries libraries;
    private final Set<UUID> players = new HashSet<>();
    /**
     * Fixed once per context, so every record in one import carries the same version.
     */
    private final long version = System.currentTimeMillis();
    private int vaults;
    private int failures;

    public ImportContext(Storage target, Codecs codecs, Logs logs, Path pluginsFolder, Path dataFolder, Libraries libraries) {
        this.target = target;
        this.codecs = codecs;
        this.logs = logs;
        this.pluginsFolder = pluginsFolder;
        this.dataFolder = dataFolder;
        this.libraries = libraries;
    }

    public Path pluginsFolder() {
        return pluginsFolder;
    }

    public Path dataFolder() {
        return dataFolder;
    }

    public Libraries libraries() {
        return libraries;
    }

    public Codecs codecs() {
        return codecs;
    }

    public Logs logs() {
        return logs;
    }

    /** Encodes live items and stores them as the given vault. */
    public void write(UUID owner, int vault, ItemStack[] contents, String name) throws Exception {
        // Vault numbers start at 1. Anything lower fails that vault only.
        if (vault < 1) {
            throw new IllegalArgumentException("vault number " + vault);
        }
        int slots = sizeFor(contents);
        ItemStack[] stored = Items.copy(contents, slots);
        store(new VaultRecord(owner, vault, slots, codecs.encode(stored), name, null,
                System.currentTimeMillis(), Items.count(stored), version));
    }

    /** Carries an existing record across verbatim, under this import's version. */
    public void copy(VaultRecord source) throws Exception {
        store(source.withVersion(version));
    }

    /**
     * Stores an encoded payload as it is, decoding it only to learn the size and item count; a
     * payload this build cannot read fails here, during the import.
     */
    public void writeEncoded(UUID owner, int vault, String payload) throws Exception {
        ItemStack[] contents = codecs.decode(payload);
        store(new VaultRecord(owner, vault, sizeFor(contents), payload, null, null,
                System.currentTimeMillis(), Items.count(contents), version));
    }

    private void store(VaultRecord record) throws Exception {
        target.save(record, -1L);
        // Counted only after save returns. The set counts a player once however many vaults they
        // have.
        vaults++;
        players.add(record.owner());
    }

    private static int sizeFor(ItemStack[] contents) {
        int highest = Items.highestOccupied(contents);
        // The length is capped at Items.MAX_SIZE but never below the highest occupied slot plus
        // one, so the cap never drops an item. chestSize then settles the final size.
        return Items.chestSize(Math.max(Math.min(contents.length, Items.MAX_SIZE), highest + 1));
    }

    public void fail(String what, Throwable why) {
        failures++;
        // Reflective calls wrap the donor's exception. One layer is unwrapped so the log shows the
        // real message.
        if (why instanceof InvocationTargetException wrapped && wrapped.getCause() != null) {
            why = wrapped.getCause();
        }
        logs.warn("Import: skipped " + what + ": " + (why == null ? "unknown error" : why.getMessage()));
    }

    public int vaults() {
        return vaults;
    }

    public int players() {
        return players.size();
    }

    public int failures() {
        return failures;
    }
}
