// Working replacement for NBT-API, which no registry serves, written from CocoVaults' callers.
package de.tr7zw.changeme.nbtapi;

import de.tr7zw.changeme.nbtapi.iface.ReadWriteNBT;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

/**
 * A compound tag held as an adventure-nbt {@link CompoundBinaryTag}. A nested compound is a view
 * (parent and key) onto its root, so changes to it reach the root.
 */
public class NBTCompound implements ReadWriteNBT {

    private final NBTCompound parent;
    private final String key;
    private CompoundBinaryTag root;

    NBTCompound(CompoundBinaryTag root) {
        this.parent = null;
        this.key = null;
        this.root = root;
    }

    private NBTCompound(NBTCompound parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    /** The tag itself; {@link NBT#wrapNMSTag} takes it back. */
    public Object getCompound() {
        // Returns the adventure-nbt tag as it is now, not a native server compound as NBT-API
        // does. Adventure-nbt tags are immutable and later edits build new ones, so the returned
        // object does not follow those edits.
        return tag();
    }

    CompoundBinaryTag tag() {
        return parent == null ? root : parent.tag().getCompound(key);
    }

    private void edit(UnaryOperator<CompoundBinaryTag> change) {
        if (parent == null) {
            root = change.apply(root);
        } else {
            parent.edit(tag -> tag.put(key, change.apply(tag.getCompound(key))));
        }
    }

    @Override
    public void setInteger(String key, int value) {
        edit(tag -> tag.putInt(key, value));
    }

    @Override
    public int getInteger(String key) {
        return tag().getInt(key);
    }

    @Override
    public void setString(String key, String value) {
        edit(tag -> tag.putString(key, value));
    }

    @Override
    public String getString(String key) {
        return tag().getString(key);
    }

    @Override
    public void setShort(String key, short value) {
        edit(tag -> tag.putShort(key, value));
    }

    @Override
    public short getShort(String key) {
        return tag().getShort(key);
    }

    @Override
    public boolean hasTag(String key) {
        return tag().get(key) != null;
    }

    @Override
    public Set<String> getKeys() {
        return tag().keySet();
    }

    @Override
    public ReadWriteNBT getCompound(String key) {
        return tag().get(key) instanceof CompoundBinaryTag ? new NBTCompound(this, key) : null;
    }

    @Override
    public ReadWriteNBT getOrCreateCompound(String key) {
        if (!(tag().get(key) instanceof CompoundBinaryTag)) {
            edit(tag -> tag.put(key, CompoundBinaryTag.empty()));
        }
        return new NBTCompound(this, key);
    }

    @Override
    public void mergeCompound(ReadWriteNBT other) {
        CompoundBinaryTag from = ((NBTCompound) other).tag();
        edit(tag -> merge(tag, from));
    }

    private static CompoundBinaryTag merge(CompoundBinaryTag into, CompoundBinaryTag from) {
        CompoundBinaryTag merged = into;
        for (String name : from.keySet()) {
            BinaryTag value = from.get(name);
            merged = merged.put(name, value instanceof CompoundBinaryTag nested
                    && into.get(name) instanceof CompoundBinaryTag existing ? merge(existing, nested) : value);
        }
        return merged;
    }

    @Override
    public void writeCompound(OutputStream out) {
        try {
            BinaryTagIO.writer().write(tag(), out, BinaryTagIO.Compression.GZIP);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The compound as SNBT. */
    @Override
    public String toString() {
        try {
            return TagStringIO.get().asString(tag());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
