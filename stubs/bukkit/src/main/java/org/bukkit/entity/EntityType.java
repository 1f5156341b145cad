// Stand-in for the Bukkit API (no registry serves it): only what XSeries calls.
package org.bukkit.entity;

/**
 * Mob types, named as in Minecraft 1.20.5+.
 */
public enum EntityType {
    BAT, BLAZE, CAVE_SPIDER, CHICKEN, COW, CREEPER, ENDER_DRAGON, ENDERMAN, ENDERMITE, GHAST, GIANT,
    GUARDIAN, HORSE, IRON_GOLEM, MAGMA_CUBE, MOOSHROOM, OCELOT, PIG, RABBIT, SHEEP, SHULKER, SILVERFISH,
    SKELETON, SLIME, SNOW_GOLEM, SPIDER, SQUID, VILLAGER, WITCH, WITHER, WOLF, ZOMBIE, ZOMBIFIED_PIGLIN
}
