package com.zentelio.litelegacy.cocovaults5.storage;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable snapshot of one stored vault, independent of any live Bukkit
 * inventory. Produced and consumed by the storage backends.
 */
public final class VaultRecord {

    private final UUID owner;
    private final int number;
    private final int size;

    /** Vault payload; {@code null} when only a summary was requested. */
    private final String data;

    /** Custom display name; {@code null} when unset. */
    private final String name;

    /** Custom icon; {@code null} when unset. */
    private final String icon;

    private final long lastModified;

    /** Item count at save time; {@code -1} when unknown. */
    private final int itemCount;

    /** Version used for save conditions. */
    private final long version;

    public VaultRecord(final UUID owner, final int number, final int size, final String data,
                       final String name, final String icon, final long lastModified,
                       final int itemCount, final long version) {
        // Only owner is checked; a negative number or size, or a null payload, is accepted as
        // given.
        this.owner = Objects.requireNonNull(owner, "owner");
        this.number = number;
        this.size = size;
        this.data = data;
        // An empty name or icon becomes null, so callers test for null alone, and a file holding
        // "" reads back as unset.
        this.name = name == null || name.isEmpty() ? null : name;
        this.icon = icon == null || icon.isEmpty() ? null : icon;
        this.lastModified = lastModified;
        this.itemCount = itemCount;
        this.version = version;
    }

    public UUID owner() {
        return owner;
    }

    public int number() {
        return number;
    }

    public int size() {
        return size;
    }

    public String data() {
        return data;
    }

    public String name() {
        return name;
    }

    public String icon() {
        return icon;
    }

    public long lastModified() {
        return lastModified;
    }

    public int itemCount() {
        return itemCount;
    }

    public long version() {
        return version;
    }

    /** Same vault with a different version. */
    public VaultRecord withVersion(final long newVersion) {
        // lastModified and every other field are kept; only the version changes.
        return new VaultRecord(owner, number, size, data, name, icon, lastModified, itemCount, newVersion);
    }

    /** Same contents and version under a new owner and number. */
    public VaultRecord withOwner(final UUID newOwner, final int newNumber) {
        // The version is carried over unchanged rather than reset, and the new number is not
        // range-checked.
        return new VaultRecord(newOwner, newNumber, size, data, name, icon, lastModified, itemCount, version);
    }

    /** Copy with the payload dropped, for list views. */
    public VaultRecord summary() {
        // itemCount and version survive, so list views can show counts and versions without the
        // payload.
        return new VaultRecord(owner, number, size, null, name, icon, lastModified, itemCount, version);
    }

    @Override
    public String toString() {
        // The payload, name and icon are left out, so the text stays short whatever the vault
        // holds.
        return owner + ":" + number + " (size " + size + ", v" + version + ")";
    }
}
