/*
 * Decides whether an item may go into a vault, using rules read from a configuration section.
 * load() clears all rule collections, reads the mode and the container flag, and parses each
 * "Blacklist" entry. An entry becomes an exact Material, an XMaterial kept for pre-1.13 servers,
 * or an item predicate. blocked() tests an item against these rules, then searches the item's
 * contents when container checks are on. load() must run before blocked() for any rule to apply.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

import com.zentelio.litelegacy.cocovaults5.compat.Server;
import com.cryptomorin.xseries.XEnchantment;
import com.cryptomorin.xseries.XMaterial;
import com.zentelio.litelegacy.cocovaults5.util.Items;
import com.zentelio.litelegacy.cocovaults5.util.Logs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Compatible item blacklist with exact materials, regex, names, lore, models and enchants. */
public final class Blacklist {

    /**
     * Receives warnings for rejected entries and the count of loaded rules.
     */
    private final Logs logs;
    /**
     * Exact materials, checked with a single set lookup before any predicate runs.
     */
    private final Set<Material> materials = EnumSet.noneOf(Material.class);
    /**
     * Only filled on servers older than 1.13, where a modern material name cannot be turned into a
     * Bukkit Material.
     */
    private final Set<XMaterial> variants = EnumSet.noneOf(XMaterial.class);
    /**
     * Regex, name, lore, model and enchant rules. An item matches if any one of them returns true.
     */
    private final List<Predicate<ItemStack>> rules = new ArrayList<Predicate<ItemStack>>();
    private volatile boolean whitelist;
    private volatile boolean checkContainers = true;

    public Blacklist(Logs logs) {
        this.logs = logs;
    }

    @SuppressWarnings("deprecation")
    public void load(ConfigurationSection section) {
        // All three collections are cleared first, so a reload replaces the old rules instead of
        // adding to them.
        materials.clear();
        variants.clear();
        rules.clear();
        // Any Mode other than WHITELIST, in any letter case, gives blacklist mode. This includes a
        // missing Mode.
        whitelist = "WHITELIST".equalsIgnoreCase(section.getString("Blacklist-Settings.Mode", "BLACKLIST"));
        checkContainers = section.getBoolean("Blacklist-Settings.Check-Containers", true);
        for (String raw : section.getStringList("Blacklist")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            // An unknown type, a bad regex, an unknown material or a non-numeric model throws
            // IllegalArgumentException. NumberFormatException is a subclass of it. The bad entry
            // is logged and skipped, and the remaining entries still load.
            try {
                parse(line);
            } catch (IllegalArgumentException ex) {
                logs.warn("Invalid Blacklist entry '" + line + "': " + ex.getMessage());
            }
        }
        // The count comes from the collections, not from the entries, so duplicate materials in
        // the EnumSets count once.
        int rulesCount = materials.size() + variants.size() + rules.size();
        if (rulesCount > 0) {
            logs.info("Loaded " + rulesCount + " " + (whitelist ? "whitelist" : "blacklist") + " rules.");
        }
    }

    private void parse(final String line) {
        // Example: "regex:.*_SWORD" gives type "regex" and value ".*_SWORD". An entry with no
        // colon, or one that starts with ':', has colon <= 0, so its type is "" and the whole line
        // is read as a material name.
        int colon = line.indexOf(':');
        final String type = colon > 0 ? line.substring(0, colon).toLowerCase(Locale.ROOT) : "";
        final String value = colon > 0 ? line.substring(colon + 1).trim() : line;
        switch (type) {
            case "":
            case "minecraft":
                // Case "" only occurs when there is no type prefix, so the whole line is used.
                // "minecraft:stone" passes only "stone".
                material(colon > 0 ? value : line);
                break;
            case "regex": {
                // The pattern is upper-cased to match the upper-case enum name. matches() needs a
                // full match, so "SWORD" does not match DIAMOND_SWORD but ".*SWORD" does.
                final Pattern pattern = compile(value.toUpperCase(Locale.ROOT));
                rules.add(new Predicate<ItemStack>() {
                    public boolean test(ItemStack item) {
                        return pattern.matcher(item.getType().name()).matches();
                    }
                });
                break;
            }
            case "name": {
                // Name patterns keep their case and must fully match the display name after color
                // codes are removed. Items without a display name never match.
                final Pattern pattern = compile(value);
                rules.add(new Predicate<ItemStack>() {
                    public boolean test(ItemStack item) {
                        ItemMeta meta = item.getItemMeta();
                        return meta != null && meta.hasDisplayName()
                                && pattern.matcher(ChatColor.stripColor(meta.getDisplayName())).matches();
                    }
                });
                break;
            }
            case "lore": {
                final Pattern pattern = compile(value);
                rules.add(new Predicate<ItemStack>() {
                    public boolean test(ItemStack item) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
                            return false;
                        }
                        // The item matches as soon as any single lore line fully matches, after
                        // color codes are removed.
                        for (String loreLine : meta.getLore()) {
                            if (pattern.matcher(ChatColor.stripColor(loreLine)).matches()) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                break;
            }
            case "model": {
                // A non-numeric value throws NumberFormatException here. load() then logs it and
                // skips the entry.
                final int model = Integer.parseInt(value);
                rules.add(new Predicate<ItemStack>() {
                    public boolean test(ItemStack item) {
                        Integer current = item.hasItemMeta() ? Server.customModelData(item.getItemMeta()) : null;
                        // A null value, from no item meta or no custom model data, never matches.
                        return current != null && current == model;
                    }
                });
                break;
            }
            case "enchant": {
                // The "minecraft:" prefix is removed so that "minecraft:sharpness" and "sharpness"
                // give the same rule. The comparison ignores case.
                final String wanted = value.toLowerCase(Locale.ROOT).replace("minecraft:", "");
                rules.add(new Predicate<ItemStack>() {
                    public boolean test(ItemStack item) {
                        for (Enchantment enchantment : item.getEnchantments().keySet()) {
                            if (enchantmentMatches(enchantment, wanted)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                break;
            }
            default:
                throw new IllegalArgumentException("unknown rule type '" + type + "'");
        }
    }

    private void material(String value) {
        // Bukkit's own lookup is tried first. XMaterial is only used for names that Bukkit cannot
        // resolve on this server.
        Material material = Material.matchMaterial(value);
        if (material != null) {
            materials.add(material);
            return;
        }
        Optional<XMaterial> variant = XMaterial.matchXMaterial(value.toUpperCase(Locale.ROOT));
        if (variant.isPresent() && variant.get().isSupported()) {
            if (Server.atLeast(1, 13)) {
                Material resolved = variant.get().get();
                if (resolved == null) {
                    throw new IllegalArgumentException("unknown material");
                }
                materials.add(resolved);
            } else {
                // Bukkit cannot resolve modern names before flattening, so retain the XMaterial itself.
                variants.add(variant.get());
            }
            return;
        }
        throw new IllegalArgumentException("unknown material");
    }

    private static boolean enchantmentMatches(Enchantment enchantment, String wanted) {
        try {
            // The portable XEnchantment name is tried first. If resolving it fails on this server
            // version, the compatibility name from Server is used instead.
            XEnchantment resolved = XEnchantment.of(enchantment);
            if (resolved != null && resolved.name().equalsIgnoreCase(wanted)) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall through to the version-specific compatibility name below.
        }
        String compatibility = Server.enchantmentName(enchantment);
        return compatibility != null && compatibility.equalsIgnoreCase(wanted);
    }

    private static Pattern compile(String expression) {
        try {
            // PatternSyntaxException is rethrown with only its description, so the logged warning
            // stays short.
            return Pattern.compile(expression);
        } catch (PatternSyntaxException ex) {
            throw new IllegalArgumentException(ex.getDescription());
        }
    }

    public boolean isEmpty() {
        return materials.isEmpty() && variants.isEmpty() && rules.isEmpty();
    }

    /** Returns the blocked item or a blocked item nested inside a container item. */
    public ItemStack blocked(ItemStack item) {
        // With no rules at all, nothing is blocked, even in whitelist mode.
        return Items.isEmpty(item) || isEmpty() ? null : blocked(item, 0);
    }

    private ItemStack blocked(ItemStack item, int depth) {
        // In blacklist mode (whitelist false), an item that matches is returned. In whitelist
        // mode, an item that does not match is returned. An item that passes here still has its
        // contents checked.
        if (matches(item) != whitelist) {
            return item;
        }
        // Only items with meta can hold contents; nesting is followed at most a few levels deep.
        if (!checkContainers || depth > 3 || !item.hasItemMeta()) {
            return null;
        }
        // The search is depth-first and returns the first blocked item it finds. Empty slots are
        // skipped.
        for (ItemStack inner : Server.contents(item)) {
            if (Items.isEmpty(inner)) {
                continue;
            }
            ItemStack blocked = blocked(inner, depth + 1);
            if (blocked != null) {
                return blocked;
            }
        }
        return null;
    }

    private boolean matches(ItemStack item) {
        if (materials.contains(item.getType())) {
            return true;
        }
        if (!variants.isEmpty()) {
            try {
                // Looking up the XMaterial of an item can throw for unsupported types. That case
                // counts as no match.
                if (variants.contains(XMaterial.matchXMaterial(item))) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // A rejected material is unsupported on this version and therefore cannot match.
            }
        }
        for (Predicate<ItemStack> rule : rules) {
            if (rule.test(item)) {
                return true;
            }
        }
        return false;
    }
}
