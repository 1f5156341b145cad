/*
 * Checks Codecs, which turns an ItemStack array into one stored string and back. Each of the two
 * formats, picked with use, must give back equal items. Unreadable input must end in
 * DamagedDataException. Items written at an old data version must come back upgraded. The stored
 * strings for the last two tests are built by hand with envelope, and a single server with the
 * plug-in loaded serves the whole class.
 */
package com.zentelio.litelegacy.cocovaults5.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.PluginLoading;

/** Item storage through Codecs: both formats, damaged data, and items saved by old versions. */
class CodecsTest {

	/**
	 * JUnit makes a new test instance for each test method by default, so a format picked with use
	 * in one test does not carry over into another.
	 */
	private final Codecs codecs = new Codecs(true);

	/** Codecs run inside a server (compat.Server asks it for the data version): load the plug-in into one. */
	@BeforeAll
	static void server() throws Exception {
		// Runs once for the class, so all tests share this server. The cocovaults.jar system
		// property must name the built jar, or Path.of throws before any test runs.
		PluginLoading.construct(Path.of(System.getProperty("cocovaults.jar")),
				Files.createTempDirectory("codecs").resolve("plugins"));
	}

	@Test
	void bothFormatsGiveItemsBackEqual() throws Exception {
		final ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1, (short) 120);
		final ItemMeta meta = sword.getItemMeta();
		meta.setDisplayName("§cBlade of \"Coco\"");
		meta.setLore(List.of("§7Sharp", "Old"));
		// Level 7 is above what the game normally allows for Sharpness; the true flag lets the
		// meta keep it, so the codec must store levels as given.
		meta.addEnchant(Enchantment.SHARPNESS, 7, true);
		sword.setItemMeta(meta);
		// The null in the middle must come back as null at index 1, so a format may not drop or
		// compact empty slots.
		final ItemStack[] items = { sword, null, new ItemStack(Material.STONE, 32) };

		for (final String format : new String[] { "Base64", "NBT" }) {
			// use returns the format it switched to; the check makes sure each round trip really
			// runs under the named format.
			assertEquals(format, codecs.use(format));
			assertArrayEquals(items, codecs.decode(codecs.encode(items)), format);
		}
	}

	@Test
	void damagedDataIsRefused() throws Exception {
		// Five cases, each of which must end in DamagedDataException rather than in another
		// exception or in items. The first is text that is not Base64. The next is a well-formed
		// envelope naming an unknown item id. The last three are envelopes whose bytes are not
		// item data. The input string is the failure message, so a case that wrongly decodes is
		// named in the report.
		for (final String stored : new String[] {
				"not base64 at all!",
				envelope("{length:1,slot_0:{id:\"minecraft:no_such_item\",Count:1b}}".getBytes(StandardCharsets.UTF_8)),
				envelope(new byte[] { 0x1F, (byte) 0x8B, 8, 0, 1, 2, 3 }),
				envelope(new byte[] { (byte) 0xAC, (byte) 0xED, 0, 5, 1 }),
				envelope(new byte[] { 1, 2, 3 }) })
			assertThrows(DamagedDataException.class, () -> codecs.decode(stored), stored);
	}

	@Test
	void oldSpawnEggsBecomeTheirMobsEgg() throws Exception {
		// DataVersion 100 marks the items as older than the running server, which sends them
		// through the upgrade path. Both slots use the shared spawn_egg id with a numeric Damage
		// value, and the assertions expect 50 to become a creeper egg and 53 a pig egg.
		final String stored = envelope(("{length:2,DataVersion:100,"
				+ "slot_0:{id:\"minecraft:spawn_egg\",Count:1b,Damage:50s},"
				+ "slot_1:{id:\"minecraft:spawn_egg\",Count:1b,Damage:53s}}").getBytes(StandardCharsets.UTF_8));

		final ItemStack[] items = codecs.decode(stored);

		assertEquals(Material.CREEPER_SPAWN_EGG, items[0].getType());
		// A giant has no egg of its own.
		assertEquals(Material.PIG_SPAWN_EGG, items[1].getType());
	}

	/**
	 * Builds a stored string in the shape decode reads: raw bytes gzipped, then Base64.
	 */
	private static String envelope(final byte[] raw) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The try must close before toByteArray, because closing the gzip stream writes its
		// trailer; without that the data would end early.
		try (final GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(raw);
		}

		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
