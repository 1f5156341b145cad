// Working replacement for NBT-API, which no registry serves, written from CocoVaults' callers.
package de.tr7zw.changeme.nbtapi.iface;

import java.io.OutputStream;
import java.util.Set;

/** A compound tag that can be read and changed; nested compounds are live views. */
public interface ReadWriteNBT {

    void setInteger(String key, int value);

    /** The number stored under {@code key}, 0 when absent. */
    int getInteger(String key);

    void setString(String key, String value);

    /** The string stored under {@code key}, "" when absent. */
    String getString(String key);

    void setShort(String key, short value);

    short getShort(String key);

    boolean hasTag(String key);

    Set<String> getKeys();

    /** The nested compound, or {@code null} when there is none. */
    ReadWriteNBT getCompound(String key);

    ReadWriteNBT getOrCreateCompound(String key);

    /** Copies every tag of {@code other} in, merging nested compounds. */
    void mergeCompound(ReadWriteNBT other);

    /** Writes this compound as gzipped binary NBT. */
    void writeCompound(OutputStream out);
}
