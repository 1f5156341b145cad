/*
 * Serializes an item array with Bukkit's object streams as an int count followed by one object per
 * slot, writing empty stacks as null, and reads the same layout back. Reading rejects counts
 * outside 0 to 1024 and turns every failure into DamagedDataException.
 */
package com.zentelio.litelegacy.cocovaults5.codec;

import com.zentelio.litelegacy.cocovaults5.util.Items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Stores items with Bukkit's object serialization.
 */
public final class BukkitCodec implements ItemCodec {

	@Override
	public String name() {
		return "Base64";
	}

	@Override
	public byte[] write(final ItemStack[] items) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		try (final BukkitObjectOutputStream oos = new BukkitObjectOutputStream(out)) {
			// The count goes first so read can size its array before reading any objects.
			oos.writeInt(items.length);

			for (final ItemStack stack : items)
				oos.writeObject(Items.isEmpty(stack) ? null : stack);
		}

		return out.toByteArray();
	}

	@Override
	public ItemStack[] read(final byte[] data) throws DamagedDataException {
		try (final BukkitObjectInputStream ois = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
			final int length = ois.readInt();

			if (length < 0 || length > 1024)
				throw new DamagedDataException("Invalid item count " + length);

			final ItemStack[] items = new ItemStack[length];

			for (int i = 0; i < length; i++) {
				final Object object = ois.readObject();

				// A null entry is an empty slot; any other object that is not an ItemStack means
				// the stream is not an item array.
				if (object != null && !(object instanceof ItemStack))
					throw new DamagedDataException("Unexpected object " + object.getClass().getName() + " in slot " + i);

				items[i] = (ItemStack) object;
			}

			return items;

		} catch (final DamagedDataException ex) {
			// Rethrown unchanged so the broader catch below does not wrap it a second time.
			throw ex;

		} catch (final Exception | LinkageError ex) {
			// LinkageError is caught too, so class loading failures during deserialization are
			// also reported as damaged data.
			throw new DamagedDataException("Unreadable Bukkit item data", ex);
		}
	}
}
