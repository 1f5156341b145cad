package com.zentelio.litelegacy.cocovaults5.codec;

import org.bukkit.inventory.ItemStack;

/**
 * Converts an array of items to a byte payload and back.
 */
public interface ItemCodec {

	String name();

	byte[] write(final ItemStack[] items) throws Exception;

	/**
	 * The result has the stored length, and empty slots are null.
	 */
	ItemStack[] read(final byte[] data) throws DamagedDataException;
}
