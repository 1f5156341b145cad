// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults and XSeries call.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Item types under their flattened (1.13+) names, each with its vanilla stack size and durability.
 */
public enum Material {
    /**
     * Only the constants listed here exist, so getMaterial and matchMaterial give null for any
     * other item name that Bukkit would resolve.
     */
    AIR, CAVE_AIR, VOID_AIR,

    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, GLASS, GLASS_PANE,
    BEDROCK, OBSIDIAN, TNT, CHEST, ENDER_CHEST, BARRIER, HOPPER, FURNACE, CRAFTING_TABLE, SPAWNER,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    SHULKER_BOX(1),
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    PINK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE,
    CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE,
    BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,

    DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, COAL, REDSTONE, STICK, ARROW,
    ENDER_EYE, BOOK, PAPER, NAME_TAG, GLASS_BOTTLE, EXPERIENCE_BOTTLE, APPLE, GOLDEN_APPLE,
    ENCHANTED_GOLDEN_APPLE, BREAD, COOKED_BEEF, COMPASS, CLOCK, FIREWORK_ROCKET,
    PLAYER_HEAD, SKELETON_SKULL, ZOMBIE_HEAD, CREEPER_HEAD, DRAGON_HEAD,
    ENDER_PEARL(16), SNOWBALL(16), EGG(16), BUCKET(16), WRITTEN_BOOK(16),
    WRITABLE_BOOK(1), ENCHANTED_BOOK(1), POTION(1), SPLASH_POTION(1), LINGERING_POTION(1),
    WATER_BUCKET(1), LAVA_BUCKET(1), TOTEM_OF_UNDYING(1), SADDLE(1),

    BOW(1, 384), CROSSBOW(1, 465), TRIDENT(1, 250), SHIELD(1, 336), ELYTRA(1, 432), SHEARS(1, 238),
    FISHING_ROD(1, 64), FLINT_AND_STEEL(1, 64),
    WOODEN_SWORD(1, 59), WOODEN_PICKAXE(1, 59), WOODEN_AXE(1, 59), WOODEN_SHOVEL(1, 59), WOODEN_HOE(1, 59),
    STONE_SWORD(1, 131), STONE_PICKAXE(1, 131), STONE_AXE(1, 131), STONE_SHOVEL(1, 131), STONE_HOE(1, 131),
    IRON_SWORD(1, 250), IRON_PICKAXE(1, 250), IRON_AXE(1, 250), IRON_SHOVEL(1, 250), IRON_HOE(1, 250),
    GOLDEN_SWORD(1, 32), GOLDEN_PICKAXE(1, 32), GOLDEN_AXE(1, 32), GOLDEN_SHOVEL(1, 32), GOLDEN_HOE(1, 32),
    DIAMOND_SWORD(1, 1561), DIAMOND_PICKAXE(1, 1561), DIAMOND_AXE(1, 1561), DIAMOND_SHOVEL(1, 1561),
    DIAMOND_HOE(1, 1561),
    NETHERITE_SWORD(1, 2031), NETHERITE_PICKAXE(1, 2031), NETHERITE_AXE(1, 2031), NETHERITE_SHOVEL(1, 2031),
    NETHERITE_HOE(1, 2031),
    LEATHER_HELMET(1, 55), LEATHER_CHESTPLATE(1, 80), LEATHER_LEGGINGS(1, 75), LEATHER_BOOTS(1, 65),
    CHAINMAIL_HELMET(1, 165), CHAINMAIL_CHESTPLATE(1, 240), CHAINMAIL_LEGGINGS(1, 225), CHAINMAIL_BOOTS(1, 195),
    IRON_HELMET(1, 165), IRON_CHESTPLATE(1, 240), IRON_LEGGINGS(1, 225), IRON_BOOTS(1, 195),
    GOLDEN_HELMET(1, 77), GOLDEN_CHESTPLATE(1, 112), GOLDEN_LEGGINGS(1, 105), GOLDEN_BOOTS(1, 91),
    DIAMOND_HELMET(1, 363), DIAMOND_CHESTPLATE(1, 528), DIAMOND_LEGGINGS(1, 495), DIAMOND_BOOTS(1, 429),
    NETHERITE_HELMET(1, 407), NETHERITE_CHESTPLATE(1, 592), NETHERITE_LEGGINGS(1, 555), NETHERITE_BOOTS(1, 481),
    TURTLE_HELMET(1, 275),

    BAT_SPAWN_EGG, BLAZE_SPAWN_EGG, CAVE_SPIDER_SPAWN_EGG, CHICKEN_SPAWN_EGG, COW_SPAWN_EGG,
    CREEPER_SPAWN_EGG, ENDERMAN_SPAWN_EGG, ENDERMITE_SPAWN_EGG, GHAST_SPAWN_EGG, GUARDIAN_SPAWN_EGG,
    HORSE_SPAWN_EGG, MAGMA_CUBE_SPAWN_EGG, MOOSHROOM_SPAWN_EGG, OCELOT_SPAWN_EGG, PIG_SPAWN_EGG,
    RABBIT_SPAWN_EGG, SHEEP_SPAWN_EGG, SHULKER_SPAWN_EGG, SILVERFISH_SPAWN_EGG, SKELETON_SPAWN_EGG,
    SLIME_SPAWN_EGG, SPIDER_SPAWN_EGG, SQUID_SPAWN_EGG, VILLAGER_SPAWN_EGG, WITCH_SPAWN_EGG,
    WOLF_SPAWN_EGG, ZOMBIE_SPAWN_EGG, ZOMBIFIED_PIGLIN_SPAWN_EGG;

    /** XSeries reads this map by reflection. */
    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final int maxStack;
    private final short maxDurability;

    Material() {
        this(64, 0);
    }

    Material(int maxStack) {
        this(maxStack, 0);
    }

    Material(int maxStack, int maxDurability) {
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /** The material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        return BY_NAME.get(name);
    }

    /** Looks a name up leniently: any case, with or without {@code minecraft:}, spaces as underscores. */
    public static Material matchMaterial(String name) {
        String filtered = name.trim();
        if (filtered.regionMatches(true, 0, "minecraft:", 0, 10)) {
            filtered = filtered.substring(10);
        }
        // Unlike Bukkit, this also trims the name and accepts the prefix in any case, but keeps
        // characters other than letters, digits and underscores, which Bukkit strips before the
        // lookup.
        return BY_NAME.get(filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_"));
    }
}
