package com.zentelio.litelegacy.cocovaults5.codec;

import com.zentelio.litelegacy.cocovaults5.util.Bytes;
import com.zentelio.litelegacy.cocovaults5.util.Items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.inventory.ItemStack;

/**
 * Holds the item codecs, encodes with the selected one and decodes any
 * supported format.
 */
public final class Codecs {

	private final ItemCodec bukkit;
	private final ItemCodec nbt;

	/**
	 * Volatile, so a format chosen through use() is seen by threads that encode afterwards.
	 */
	private volatile ItemCodec writer;

	public Codecs(final boolean nbtAvailable) {
		this.bukkit = new BukkitCodec();
		this.nbt = nbtAvailable ? new NbtCodec() : null;
		// NBT is the default whenever it is available.
		this.writer = nbt != null ? nbt : bukkit;
	}

	/**
	 * Selects the format for new writes. NBT falls back to Base64 when
	 * NBT-API is unavailable.
	 */
	public String use(final String format) {
		this.writer = ("NBT".equalsIgnoreCase(format) && nbt != null) ? nbt : bukkit;
		return writer.name();
	}

	public boolean nbtAvailable() {
		return nbt != null;
	}

	/**
	 * Encodes items into a stored value. Without any items the result is an
	 * empty string.
	 */
	public String encode(final ItemStack[] items) throws Exception {
		// Decode turns the empty string into an empty array, not an array of the original length.
		if (Items.count(items) == 0)
			return "";

		return envelope(writer.write(items));
	}

	/**
	 * Restores items from a stored value, detecting the format by its
	 * content. Data that cannot be read is reported instead of being
	 * silently dropped.
	 */
	public ItemStack[] decode(final String stored) throws DamagedDataException {
		if (stored == null || stored.trim().isEmpty())
			return new ItemStack[0];

		final byte[] bytes;
		try {
			bytes = open(stored);

		} catch (final IOException | IllegalArgumentException ex) {
			throw new DamagedDataException("Stored data is not valid Base64/GZIP", ex);
		}

		// These checks run on the decompressed payload. A leading '{' means SNBT text, and 0x1F
		// 0x8B is a GZIP header, which is treated as binary NBT.
		final boolean snbt = bytes.length > 0 && bytes[0] == '{';
		final boolean binaryNbt = bytes.length > 1 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B;

		if (snbt || binaryNbt) {
			// Fails here instead of returning nothing, so NBT data is never mistaken for an empty
			// vault.
			if (nbt == null)
				throw new DamagedDataException("Vault uses NBT format but NBT-API is not available on this server");

			return nbt.read(bytes);
		}

		// 0xAC 0xED is the Java serialization stream header written by BukkitObjectOutputStream.
		if (bytes.length > 1 && (bytes[0] & 0xFF) == 0xAC && (bytes[1] & 0xFF) == 0xED)
			return bukkit.read(bytes);

		throw new DamagedDataException("Unknown item format");
	}

	public String encodeIcon(final ItemStack icon) throws Exception {
		// An icon is stored as a one-slot array with the current writer. An empty icon gives null.
		return Items.isEmpty(icon) ? null : envelope(writer.write(new ItemStack[] { icon }));
	}

	/**
	 * Returns null both when there is no icon and when the stored data is damaged.
	 */
	public ItemStack decodeIcon(final String stored) {
		try {
			final ItemStack[] items = decode(stored);

			return items.length > 0 && !Items.isEmpty(items[0]) ? items[0] : null;

		} catch (final DamagedDataException ex) {
			return null;
		}
	}

	/*
	 * Compresses the payload with GZIP and encodes it as Base64.
	 */
	private static String envelope(final byte[] raw) throws IOException {
		// The initial buffer size assumes GZIP roughly halves the payload. For example, 1000 raw
		// bytes start with a buffer of 564 bytes.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2 + 64);

		try (final GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(raw);
		}

		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private static byte[] open(final String stored) throws IOException {
		// The MIME decoder ignores line breaks, so values wrapped across lines still decode.
		final byte[] compressed = Base64.getMimeDecoder().decode(stored);

		try (final InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return Bytes.readAll(gzip);
		}
	}
}
