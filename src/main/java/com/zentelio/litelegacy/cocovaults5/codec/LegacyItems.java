package com.zentelio.litelegacy.cocovaults5.codec;

import de.tr7zw.changeme.nbtapi.iface.ReadWriteNBT;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Prepares items stored with very old data versions before they are
 * upgraded.
 */
final class LegacyItems {

	/**
	 * Data version below which potions may lack a tag compound.
	 */
	private static final int POTION_TAGS = 102;

	/**
	 * Data version below which spawn eggs keep their mob id in Damage.
	 */
	private static final int ENTITY_TAG_EGGS = 105;

	/**
	 * Mobs that have no spawn egg of their own.
	 */
	private static final Set<String> NO_EGG = new HashSet<>(Arrays.asList(
		"giant",
		"ender_dragon",
		"wither",
		"snow_golem",
		"iron_golem"
	));

	/**
	 * Indexed by the legacy numeric mob id. Ids not listed stay null. The size of 256 matches the
	 * 0xFF mask in spawnEgg.
	 */
	private static final String[] MOBS = new String[256];

	static {
		for (final String[] entry : new String[][] {
				{ "50", "creeper" }, { "51", "skeleton" }, { "52", "spider" }, { "53", "giant" },
				{ "54", "zombie" }, { "55", "slime" }, { "56", "ghast" }, { "57", "zombie_pigman" },
				{ "58", "enderman" }, { "59", "cave_spider" }, { "60", "silverfish" }, { "61", "blaze" },
				{ "62", "magma_cube" }, { "63", "ender_dragon" }, { "64", "wither" }, { "65", "bat" },
				{ "66", "witch" }, { "67", "endermite" }, { "68", "guardian" }, { "69", "shulker" },
				{ "90", "pig" }, { "91", "sheep" }, { "92", "cow" }, { "93", "chicken" },
				{ "94", "squid" }, { "95", "wolf" }, { "96", "mooshroom" }, { "97", "snow_golem" },
				{ "98", "ocelot" }, { "99", "iron_golem" }, { "100", "horse" }, { "101", "rabbit" },
				{ "120", "villager" }
		})
			MOBS[Integer.parseInt(entry[0])] = entry[1];
	}

	private LegacyItems() {}

	/**
	 * Changes the item in place. Both fixes apply only below data version 105, and potions
	 * additionally need a version below 102.
	 */
	static void prepare(final ReadWriteNBT item, final int dataVersion) {
		if (dataVersion >= ENTITY_TAG_EGGS)
			return;

		final String id = item.getString("id");

		if ("minecraft:spawn_egg".equals(id))
			spawnEgg(item);

		else if ("minecraft:potion".equals(id) && dataVersion < POTION_TAGS && !item.hasTag("tag"))
			// Give old potions the tag compound they may lack.
			item.getOrCreateCompound("tag");
	}

	private static void spawnEgg(final ReadWriteNBT item) {
		// The mask keeps the index in 0..255. For example, Damage 50 and Damage 306 both map to
		// creeper.
		final String mob = MOBS[item.getShort("Damage") & 0xFF];

		final boolean own = mob != null && !NO_EGG.contains(mob);

		// Unknown ids and mobs without an egg become a pig egg. For example, Damage 54 gives
		// minecraft:zombie_spawn_egg, while Damage 99 gives a pig egg whose EntityTag id is
		// minecraft:iron_golem.
		item.setString("id", own ? "minecraft:" + mob + "_spawn_egg" : "minecraft:pig_spawn_egg");
		// Damage is cleared because the mob is now carried by the id or by EntityTag.
		item.setShort("Damage", (short) 0);

		// Mobs without an egg of their own keep their type in EntityTag.
		if (mob != null && !own)
			item.getOrCreateCompound("tag").getOrCreateCompound("EntityTag").setString("id", "minecraft:" + mob);
	}
}
