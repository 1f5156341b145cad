// Working replacement for NBT-API, which no registry serves, written from CocoVaults' callers.
package de.tr7zw.changeme.nbtapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.tr7zw.changeme.nbtapi.iface.ReadWriteNBT;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Creates, reads and writes NBT compounds, and converts items to and from NBT as Minecraft 1.20.4
 * stores them: {@code id}, {@code Count} and a {@code tag} with {@code Damage}, {@code display}
 * (JSON {@code Name} and {@code Lore}), {@code Enchantments}, {@code HideFlags} and
 * {@code CustomModelData}. Other item data has no place in the Bukkit API here and is not kept.
 */
public final class NBT {

    private static final List<String> COLORS = List.of("black", "dark_blue", "dark_green", "dark_aqua",
            "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red",
            "light_purple", "yellow", "white");
    private static final String[] FORMATS = {"obfuscated", "bold", "strikethrough", "underlined", "italic"};
    /** Minecraft 1.20.4's key of SWEEPING_EDGE; every other key is the constant's name in lower case. */
    private static final String SWEEPING = "sweeping";

    private NBT() {
    }

    /** Nothing to load ahead: this replacement works wherever the Bukkit API does. */
    public static boolean preloadApi() {
        // Always true here. NBT-API's own preloadApi reports whether it managed to load, so a
        // false result never occurs in this replacement.
        return true;
    }

    public static ReadWriteNBT createNBTObject() {
        return new NBTCompound(CompoundBinaryTag.empty());
    }

    /** Reads SNBT, e.g. {@code {id:"minecraft:stone",Count:1b}}. */
    public static ReadWriteNBT parseNBT(String snbt) {
        try {
            return new NBTCompound(TagStringIO.get().asCompound(snbt));
        } catch (IOException e) {
            // Malformed SNBT surfaces as UncheckedIOException here, where NBT-API throws its own
            // NbtApiException.
            throw new UncheckedIOException(e);
        }
    }

    /** Reads gzipped binary NBT, as {@link ReadWriteNBT#writeCompound} writes it. */
    public static ReadWriteNBT readNBT(InputStream in) {
        try {
            return new NBTCompound(BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Wraps a tag that {@link NBTCompound#getCompound()} handed out. */
    public static ReadWriteNBT wrapNMSTag(Object tag) {
        // Only an adventure-nbt CompoundBinaryTag is accepted, where NBT-API takes the server's
        // native compound. Any other object fails with a ClassCastException.
        return new NBTCompound((CompoundBinaryTag) tag);
    }

    public static ReadWriteNBT itemStackToNBT(ItemStack item) {
        CompoundBinaryTag.Builder tag = CompoundBinaryTag.builder();
        if (item.getDurability() != 0) {
            tag.putInt("Damage", item.getDurability());
        }
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null) {
            CompoundBinaryTag.Builder display = CompoundBinaryTag.builder();
            if (meta.hasDisplayName()) {
                display.putString("Name", json(meta.getDisplayName()));
            }
            if (meta.hasLore()) {
                ListBinaryTag.Builder<StringBinaryTag> lore = ListBinaryTag.builder(BinaryTagTypes.STRING);
                meta.getLore().forEach(line -> lore.add(StringBinaryTag.stringBinaryTag(json(line))));
                display.put("Lore", lore.build());
            }
            CompoundBinaryTag built = display.build();
            if (built.size() > 0) {
                tag.put("display", built);
            }
            if (meta.hasEnchants()) {
                ListBinaryTag.Builder<CompoundBinaryTag> enchantments = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    enchantments.add(CompoundBinaryTag.builder()
                            .putString("id", enchantmentId(entry.getKey()))
                            .putShort("lvl", entry.getValue().shortValue()).build());
                }
                tag.put("Enchantments", enchantments.build());
            }
            int hidden = 0;
            for (ItemFlag flag : meta.getItemFlags()) {
                hidden |= 1 << flag.ordinal();
            }
            if (hidden != 0) {
                tag.putInt("HideFlags", hidden);
            }
            if (meta.hasCustomModelData()) {
                tag.putInt("CustomModelData", meta.getCustomModelData());
            }
        }
        CompoundBinaryTag.Builder nbt = CompoundBinaryTag.builder()
                .putString("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT))
                .putByte("Count", (byte) item.getAmount());
        CompoundBinaryTag built = tag.build();
        if (built.size() > 0) {
            nbt.put("tag", built);
        }
        return new NBTCompound(nbt.build());
    }

    /** The item, or {@code null} when its id names no material of this server. */
    public static ItemStack itemStackFromNBT(ReadWriteNBT nbt) {
        CompoundBinaryTag item = ((NBTCompound) nbt).tag();
        String id = item.getString("id");
        Material type = id.startsWith("minecraft:") ? Material.getMaterial(id.substring(10).toUpperCase(Locale.ROOT)) : null;
        if (type == null) {
            return null;
        }
        CompoundBinaryTag tag = item.getCompound("tag");
        ItemStack stack = new ItemStack(type, item.getInt("Count"), (short) tag.getInt("Damage"));
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        CompoundBinaryTag display = tag.getCompound("display");
        if (display.get("Name") != null) {
            meta.setDisplayName(legacy(display.getString("Name")));
        }
        List<String> lore = new ArrayList<>();
        for (BinaryTag line : display.getList("Lore", BinaryTagTypes.STRING)) {
            lore.add(legacy(((StringBinaryTag) line).value()));
        }
        meta.setLore(lore);
        for (BinaryTag entry : tag.getList("Enchantments", BinaryTagTypes.COMPOUND)) {
            CompoundBinaryTag enchantment = (CompoundBinaryTag) entry;
            Enchantment known = enchantment(enchantment.getString("id"));
            if (known != null) {
                meta.addEnchant(known, enchantment.getShort("lvl"), true);
            }
        }
        int hidden = tag.getInt("HideFlags");
        for (ItemFlag flag : ItemFlag.values()) {
            if ((hidden & 1 << flag.ordinal()) != 0) {
                meta.addItemFlags(flag);
            }
        }
        if (tag.get("CustomModelData") != null) {
            meta.setCustomModelData(tag.getInt("CustomModelData"));
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /** The enchantment's Minecraft 1.20.4 id, e.g. {@code minecraft:sharpness}. */
    private static String enchantmentId(Enchantment enchantment) {
        String key = enchantment == Enchantment.SWEEPING_EDGE ? SWEEPING : enchantment.getName().toLowerCase(Locale.ROOT);
        return "minecraft:" + key;
    }

    /** The enchantment an id names, or null. */
    private static Enchantment enchantment(String id) {
        String key = id.replace("minecraft:", "");
        return key.equals(SWEEPING) ? Enchantment.SWEEPING_EDGE : Enchantment.getByName(key.toUpperCase(Locale.ROOT));
    }

    /** A legacy-coded text as a JSON text component. */
    private static String json(String text) {
        // The text goes into one plain text field with its section-sign codes left inside.
        // CraftBukkit instead turns legacy codes into the component's colour and format fields;
        // legacy() below reads either form back.
        JsonObject component = new JsonObject();
        component.addProperty("text", text);
        return component.toString();
    }

    /** A JSON text component as legacy-coded text; text that is no component stays as it is. */
    private static String legacy(String json) {
        try {
            StringBuilder out = new StringBuilder();
            legacy(JsonParser.parseString(json), out);
            return out.toString();
        } catch (RuntimeException notJson) {
            return json;
        }
    }

    private static void legacy(JsonElement element, StringBuilder out) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(part -> legacy(part, out));
            return;
        }
        if (!element.isJsonObject()) {
            out.append(element.getAsString());
            return;
        }
        JsonObject part = element.getAsJsonObject();
        String color = part.has("color") ? part.get("color").getAsString() : "";
        if (COLORS.contains(color)) {
            out.append('\u00a7').append("0123456789abcdef".charAt(COLORS.indexOf(color)));
        } else if (color.matches("#[0-9a-fA-F]{6}")) {
            out.append("\u00a7x");
            color.substring(1).chars().forEach(digit -> out.append('\u00a7').append((char) digit));
        }
        for (int i = 0; i < FORMATS.length; i++) {
            if (part.has(FORMATS[i]) && part.get(FORMATS[i]).getAsBoolean()) {
                out.append('\u00a7').append("klmno".charAt(i));
            }
        }
        if (part.has("text")) {
            out.append(part.get("text").getAsString());
        }
        if (part.has("extra")) {
            legacy(part.get("extra"), out);
        }
    }
}
