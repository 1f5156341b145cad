/*
 * Writes items into one NBT compound holding the slot count, the server's data version and a
 * "slot_<index>" compound for each non-empty item, and reads it back from binary NBT or SNBT text.
 * On read, each slot inherits the container's data version if it lacks one, is upgraded to the
 * server's version, and becomes an ItemStack. Slot failures are collected and reported together.
 */
package com.zentelio.litelegacy.cocovaults5.codec;

import com.zentelio.litelegacy.cocovaults5.compat.ItemFixer;
import com.zentelio.litelegacy.cocovaults5.compat.Server;
import de.tr7zw.changeme.nbtapi.NBT;
import de.tr7zw.changeme.nbtapi.NBTCompound;
import de.tr7zw.changeme.nbtapi.iface.ReadWriteNBT;
import com.zentelio.litelegacy.cocovaults5.util.Items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Stores items as NBT through NBT-API, together with the data version they
 * were saved with.
 */
public final class NbtCodec implements ItemCodec {

	private static final String DATA_VERSION = "DataVersion";

	private final int dataVersion;
	private final boolean fixedByNbtApi;
	private final boolean flattening;

	public NbtCodec() {
		this.dataVersion = Server.dataVersion();
		// From 1.20.5 on, upgrade leaves the conversion to NBT-API.
		this.fixedByNbtApi = Server.atLeast(1, 20, 5);
		// Legacy item preparation runs only on servers from 1.13 on.
		this.flattening = Server.atLeast(1, 13);
	}

	@Override
	public String name() {
		return "NBT";
	}

	@Override
	public byte[] write(final ItemStack[] items) {
		final ReadWriteNBT compound = NBT.createNBTObject();

		// The length is stored because empty slots are skipped: length 3 with only slot_1 reads
		// back as [null, item, null].
		compound.setInteger("length", items.length);
		compound.setInteger(DATA_VERSION, dataVersion);

		for (int i = 0; i < items.length; i++)
			if (!Items.isEmpty(items[i]))
				compound.getOrCreateCompound("slot_" + i).mergeCompound(NBT.itemStackToNBT(items[i]));

		final ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

		compound.writeCompound(out);

		return out.toByteArray();
	}

	@Override
	public ItemStack[] read(final byte[] data) throws DamagedDataException {
		final ReadWriteNBT compound;

		try {
			// A leading '{' selects SNBT text and anything else is read as binary NBT; parse
			// errors arrive as RuntimeException.
			compound = data.length > 0 && data[0] == '{' ? NBT.parseNBT(new String(data, StandardCharsets.UTF_8)) : NBT.readNBT(new ByteArrayInputStream(data));

		} catch (final RuntimeException ex) {
			throw new DamagedDataException("Unreadable NBT data", ex);
		}

		final int length = compound.getInteger("length");

		if (length < 0 || length > 1024)
			throw new DamagedDataException("Invalid NBT length " + length);

		// Slots without their own data version inherit the one the
		// container was saved with.
		final Integer stored = compound.hasTag(DATA_VERSION) ? compound.getInteger(DATA_VERSION) : null;

		final ItemStack[] items = new ItemStack[length];
		final List<Integer> broken = new ArrayList<>();
		Throwable cause = null;

		for (int i = 0; i < length; i++) {
			final ReadWriteNBT slot = compound.getCompound("slot_" + i);

			// Missing or empty slot compounds stay null as empty slots.
			if (slot == null || slot.getKeys().isEmpty())
				continue;

			try {
				if (stored != null && !slot.hasTag(DATA_VERSION))
					slot.setInteger(DATA_VERSION, stored);

				final ReadWriteNBT fixed = upgrade(slot);
				final ItemStack item = NBT.itemStackFromNBT(fixed);

				// An item that decodes as air counts as broken rather than vanishing.
				if (Items.isEmpty(item))
					throw new IllegalStateException("item decoded as air: " + fixed);

				items[i] = item;

			} catch (final RuntimeException | LinkageError ex) {
				// The loop goes on after a failure so every broken slot is listed, keeping only
				// the first cause.
				broken.add(i);

				if (cause == null)
					cause = ex;
			}
		}

		// A single broken slot fails the whole read and no partial array is returned.
		if (!broken.isEmpty())
			throw new DamagedDataException("Unreadable items in slots " + broken, cause);

		return items;
	}

	/*
	 * Upgrades an item saved with an older data version. From 1.20.5 on
	 * NBT-API handles this itself; older servers go through ItemFixer.
	 */
	private ReadWriteNBT upgrade(final ReadWriteNBT item) {
		// Without a saved data version there is no starting point, so the item is returned
		// unchanged.
		if (!item.hasTag(DATA_VERSION))
			return item;

		final int from = item.getInteger(DATA_VERSION);

		if (from >= dataVersion)
			return item;

		// Preparation runs before the NBT-API check, so it also applies on 1.20.5 and later.
		if (flattening)
			LegacyItems.prepare(item, from);

		if (fixedByNbtApi || !ItemFixer.available())
			return item;

		try {
			final ReadWriteNBT wrapper = NBT.createNBTObject();
			wrapper.mergeCompound(item);

			final Object upgraded = ItemFixer.upgrade(((NBTCompound) wrapper).getCompound(), from, dataVersion);

			// A null result from the fixer keeps the original item.
			return upgraded == null ? item : NBT.wrapNMSTag(upgraded);

		} catch (final RuntimeException | LinkageError ex) {
			// Keep the item as it is if the fixer fails.
			return item;
		}
	}
}
