/*
 * Holds one vault in memory: its item contents, name, icon and size, its open inventory, its
 * viewers and its save bookkeeping. While an Inventory is attached, snapshot() and itemCount()
 * read it live. detach() copies it back into contents. Each change calls touch(), which raises
 * revision. saved() and unchanged() move savedRevision forward, and the vault is dirty while the
 * two differ. Icon changes record their own revision, so a save can only clear an icon change that
 * its snapshot includes.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

import com.zentelio.litelegacy.cocovaults5.util.Items;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Canonical in-memory vault authority and dirty/version boundary. */
public final class Vault {

    private final VaultKey key;
    private final boolean existed;

    /**
     * The logical slot count. The contents array may be longer after construction, until resize()
     * trims it.
     */
    private int size;
    private ItemStack[] contents;
    private String name;
    private ItemStack icon;
    /**
     * Encoded icon as last stored. It is null after setIcon() until a save that includes the icon
     * confirms it.
     */
    private String iconData;
    private boolean iconChanged;
    private long iconRevision;
    private long lastModified;
    private long lastAccess = System.currentTimeMillis();

    private Inventory inventory;
    /**
     * Viewers in the order they were added, each with the mode they opened the vault in.
     */
    private final Map<UUID, ViewMode> viewers = new LinkedHashMap<UUID, ViewMode>();
    /**
     * Item counts taken when the inventory was attached, returned by detach() for the audit diff.
     */
    private Map<String, Integer> sessionStart;
    private boolean adminTouched;

    /**
     * Raised by each change. savedRevision is the highest revision known to be written.
     */
    private long revision;
    private volatile long savedRevision;
    /**
     * Version of the stored row and the last written representation, both replaced together in
     * saved().
     */
    private volatile long version;
    private volatile Stored stored;
    /**
     * Writes in progress. A vault is not idle while this is above zero.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger();

    /** Saved representation compared to suppress identical writes. */
    public static final class Stored {
        private final int size;
        private final String data;
        private final String name;
        private final String icon;

        public Stored(int size, String data, String name, String icon) {
            this.size = size;
            this.data = data;
            this.name = name;
            this.icon = icon;
        }

        public String icon() {
            return icon;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Stored)) {
                return false;
            }
            Stored stored = (Stored) other;
            // Arrays.equals compares each boxed field with equals and treats two nulls as equal,
            // so a missing name or icon compares correctly.
            return Arrays.equals(new Object[]{size, data, name, icon},
                    new Object[]{stored.size, stored.data, stored.name, stored.icon});
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{size, data, name, icon});
        }
    }

    Vault(VaultKey key, boolean existed, int size, ItemStack[] contents, String name, ItemStack icon,
          String iconData, long lastModified, long version, Stored stored) {
        this.key = key;
        this.existed = existed;
        this.size = size;
        // The copy length is the larger of size and the loaded array length, so slots beyond size
        // are kept at load time.
        this.contents = Items.copy(contents, Math.max(size, contents.length));
        this.name = name;
        this.icon = icon;
        this.iconData = iconData;
        this.lastModified = lastModified;
        this.version = version;
        this.stored = stored;
    }

    public VaultKey key() {
        return key;
    }

    public UUID owner() {
        return key.owner();
    }

    public int number() {
        return key.number();
    }

    /** Whether this instance backed a persisted row when loaded. */
    public boolean existed() {
        return existed;
    }

    public int size() {
        return size;
    }

    public String name() {
        return name;
    }

    public ItemStack icon() {
        return icon;
    }

    public long lastModified() {
        return lastModified;
    }

    public Inventory inventory() {
        return inventory;
    }

    public Map<UUID, ViewMode> viewers() {
        return viewers;
    }

    public boolean isOpen() {
        return inventory != null;
    }

    public boolean isIdle() {
        return inventory == null && viewers.isEmpty() && pendingWrites.get() == 0 && !isDirty();
    }

    public long lastAccess() {
        return lastAccess;
    }

    public void access() {
        lastAccess = System.currentTimeMillis();
    }

    public boolean isDirty() {
        return revision != savedRevision;
    }

    public void touch() {
        // After this, the vault stays dirty until a save reports a written revision at least this
        // high.
        revision++;
        lastModified = System.currentTimeMillis();
        lastAccess = lastModified;
    }

    /** Marks the vault as changed by an administrator during the current session. */
    public void touchByAdmin() {
        adminTouched = true;
        touch();
    }

    public long revision() {
        return revision;
    }

    public ItemStack[] snapshot() {
        // While open, the inventory holds the live items, so it is read instead of the contents
        // array, which may be stale.
        return Items.copy(inventory != null ? inventory.getContents() : contents, size);
    }

    public int itemCount() {
        return Items.count(inventory != null ? inventory.getContents() : contents);
    }

    /** Mutable internal contents, returned without copying. */
    ItemStack[] contents() {
        return contents;
    }

    void setContents(ItemStack[] value) {
        // Later resize() and detach() calls replace this array, so references taken earlier
        // through contents() become stale.
        this.contents = Items.copy(value, size);
    }

    void attach(Inventory inventory) {
        this.inventory = inventory;
        // Counts are taken at attach so that the difference at detach covers exactly this session.
        this.sessionStart = VaultAudit.count(inventory.getContents());
        this.adminTouched = false;
    }

    Map<String, Integer> detach() {
        if (inventory == null) {
            return null;
        }
        // The live inventory is copied back before it is dropped. Without this, changes made
        // during the session would be lost.
        contents = Items.copy(inventory.getContents(), size);
        inventory = null;
        Map<String, Integer> start = sessionStart;
        sessionStart = null;
        return start;
    }

    boolean adminTouched() {
        return adminTouched;
    }

    /** Resizes the vault; on downsize items are compacted and the size grows back to fit any that remain beyond it. */
    int resize(int entered) {
        int applied = entered;
        if (entered < contents.length) {
            // Items are compacted toward the front first. A downsize only falls short if the items
            // still do not fit. Example: entering 27 with the highest occupied index 30 gives
            // Items.chestSize(31).
            Items.compact(contents, entered);
            int highest = Items.highestOccupied(contents);
            if (highest >= entered) {
                applied = Items.chestSize(highest + 1);
            }
        }
        if (applied != size) {
            size = applied;
            contents = Items.copy(contents, applied);
            touch();
        } else if (contents.length != size) {
            contents = Items.copy(contents, size);
        }
        return applied;
    }

    void rename(String value) {
        // A blank or whitespace-only name is stored as null.
        name = value == null || value.trim().isEmpty() ? null : value;
        touch();
    }

    synchronized void setIcon(ItemStack value) {
        icon = value;
        iconData = null;
        iconChanged = true;
        touch();
        // Records the revision that includes this icon, which saved() later compares against.
        iconRevision = revision;
    }

    synchronized ItemStack iconToEncode() {
        // A clone is returned, so encoding cannot observe later edits to the live icon.
        return iconChanged && icon != null ? icon.clone() : null;
    }

    synchronized String storedIconData() {
        return iconChanged ? null : iconData;
    }

    synchronized boolean iconChanged() {
        return iconChanged;
    }

    long version() {
        return version;
    }

    Stored stored() {
        return stored;
    }

    synchronized void saved(long writtenRevision, long newVersion, Stored newStored, boolean iconWritten) {
        version = newVersion;
        stored = newStored;
        // savedRevision only moves forward, so an older write that finishes late cannot mark newer
        // changes as saved.
        if (writtenRevision > savedRevision) {
            savedRevision = writtenRevision;
        }
        // Only acknowledge a change included in the committed snapshot.
        if (iconWritten && iconRevision <= writtenRevision) {
            iconData = newStored.icon();
            iconChanged = false;
        }
    }

    void unchanged(long writtenRevision) {
        // Moves savedRevision forward like saved(), but leaves version, stored and the icon state
        // as they are.
        if (writtenRevision > savedRevision) {
            savedRevision = writtenRevision;
        }
    }

    AtomicInteger pendingWrites() {
        return pendingWrites;
    }
}
