package com.zentelio.litelegacy.cocovaults5.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.UnsafeValues;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Server version checks and Bukkit members that differ between server
 * versions.
 *
 * <p>Each version-dependent member is resolved once by reflection and used
 * from here. Versions are compared as a lenient major/minor/patch triple.</p>
 */
public final class Server {

    /** {major, minor, patch} of the running server. */
    private static final int[] VERSION = parse(
            Bukkit.getServer() == null ? "99.0" : Bukkit.getBukkitVersion());

    private static final Set<Material> AIR = airTypes();

    private static final Method TOP_INVENTORY = method(InventoryView.class, "getTopInventory");
    private static final Method SET_TITLE = method(InventoryView.class, "setTitle", String.class);
    private static final Method ENCHANTMENT_NAME = method(Enchantment.class, "getName");
    private static final Method MAIN_HAND = method(PlayerInventory.class, "getItemInMainHand");
    private static final Method OFF_HAND = method(PlayerInventory.class, "getItemInOffHand");
    private static final Method GET_HAND = method(PlayerInteractEvent.class, "getHand");
    private static final Method GET_LOCATION = method(Inventory.class, "getLocation");
    private static final Method IS_ITEM = method(Material.class, "isItem");
    private static final Method SET_UNBREAKABLE = method(ItemMeta.class, "setUnbreakable", boolean.class);
    private static final Method HAS_MODEL = method(ItemMeta.class, "hasCustomModelData");
    private static final Method GET_MODEL = method(ItemMeta.class, "getCustomModelData");
    private static final Method DATA_VERSION = method(UnsafeValues.class, "getDataVersion");

    private static final Class<?> BUNDLE_META = type("org.bukkit.inventory.meta.BundleMeta");
    /**
     * Guarded because method would throw on a null owner instead of returning null.
     */
    private static final Method BUNDLE_ITEMS = BUNDLE_META == null ? null : method(BUNDLE_META, "getItems");

    private static final Class<?> CHAT_TYPE = type("net.md_5.bungee.api.ChatMessageType");
    /**
     * Same guard; the Spigot overload taking a chat type exists only when that enum loads.
     */
    private static final Method SPIGOT_SEND = CHAT_TYPE == null ? null : method(
            Player.Spigot.class, "sendMessage", CHAT_TYPE, BaseComponent[].class);
    private static final Object ACTION_BAR = constant(CHAT_TYPE, "ACTION_BAR");

    /** Cached NMS members for the packet-based action bar. */
    private static volatile Object[] legacyActionBar;

    private Server() {
    }

    /**
     * Defaults to 1.8.0 when the string has no leading digits. For example "1.12.2-..." gives {1,
     * 12, 2}, and "1.9" gives {1, 9, 0}. A part too large for an int throws.
     */
    static int[] parse(final String bukkitVersion) {
        final int[] version = new int[]{1, 8, 0};
        final Matcher match = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(bukkitVersion);
        if (match.find()) {
            version[0] = Integer.parseInt(match.group(1));
            version[1] = Integer.parseInt(match.group(2));
            version[2] = match.group(3) == null ? 0 : Integer.parseInt(match.group(3));
        }
        return version;
    }

    /** Whether the server runs the given minor release or newer. */
    public static boolean atLeast(final int major, final int minor) {
        return atLeast(major, minor, 0);
    }

    /**
     * Compares major, then minor, then patch. With {1, 13, 2}, atLeast(1, 13, 1) is true and
     * atLeast(1, 14, 0) is false.
     */
    public static boolean atLeast(final int major, final int minor, final int patch) {
        if (VERSION[0] != major) {
            return VERSION[0] > major;
        }
        if (VERSION[1] != minor) {
            return VERSION[1] > minor;
        }
        return VERSION[2] >= patch;
    }

    /**
     * A zero patch is dropped: {1, 16, 0} prints as "1.16".
     */
    public static String version() {
        return VERSION[0] + "." + VERSION[1]
                + (VERSION[2] > 0 ? "." + VERSION[2] : "");
    }

    /** 1.16+ understands the {@code #rrggbb} color syntax. */
    public static boolean hexColors() {
        return atLeast(1, 16);
    }

    // -------------------------------------------------------------------
    // Reflective helpers
    // -------------------------------------------------------------------

    private static Class<?> type(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return null;
        }
    }

    private static Method method(final Class<?> owner, final String name, final Class<?>... params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Null for a missing method or any failed call, so callers cannot tell a null result from a
     * failure.
     */
    private static Object call(final Method method, final Object target, final Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object constant(final Class<?> owner, final String name) {
        if (owner == null) {
            return null;
        }
        // The owner must be an enum; for any other class getEnumConstants returns null and the
        // loop throws.
        for (final Object constant : owner.getEnumConstants()) {
            if (((Enum) constant).name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /** Materials that are air, including every {@code _AIR} variant. */
    private static Set<Material> airTypes() {
        final Set<Material> air = EnumSet.noneOf(Material.class);
        for (final Material material : Material.values()) {
            // Matched by name so air variants are found without referring to constants older
            // servers lack.
            if (material == Material.AIR || material.name().endsWith("_AIR")) {
                air.add(material);
            }
        }
        return air;
    }

    // -------------------------------------------------------------------
    // Action bar
    // -------------------------------------------------------------------

    /**
     * Renders a legacy colored line in the action bar, falling back to the raw
     * NMS packet where the Spigot chat API is missing.
     */
    public static void actionBar(final Player player, final String legacyText) {
        final BaseComponent[] components = TextComponent.fromLegacyText(legacyText);
        // The Spigot chat API is preferred; the packet path is only tried when either member is
        // missing.
        if (SPIGOT_SEND != null && ACTION_BAR != null) {
            call(SPIGOT_SEND, player.spigot(), ACTION_BAR, components);
            return;
        }
        try {
            final Object[] legacy = legacyActionBar();
            final Object component = ((Method) legacy[0]).invoke(null,
                    net.md_5.bungee.chat.ComponentSerializer.toString(components));
            final Object handle = ((Method) legacy[1]).invoke(player);
            final Object connection = handle.getClass().getField("playerConnection").get(handle);
            ((Method) legacy[3]).invoke(connection,
                    ((Constructor) legacy[2]).newInstance(component, (byte) 2));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // The action bar is best-effort; failures are ignored.
        }
    }

    /** {@code [serializer, getHandle, packetCtor, sendPacketMethod]}. */
    private static Object[] legacyActionBar() throws ReflectiveOperationException {
        // Unsynchronized, so two threads may both build the array. Both arrays are equivalent, and
        // the array is only published once complete.
        Object[] legacy = legacyActionBar;
        if (legacy != null) {
            return legacy;
        }
        final String craft = org.bukkit.Bukkit.getServer().getClass().getPackage().getName();
        final String nms = "net.minecraft.server." + craft.substring(craft.lastIndexOf('.') + 1) + ".";
        final Class<?> component = Class.forName(nms + "IChatBaseComponent");
        final Class<?> packet = Class.forName(nms + "PacketPlayOutChat");
        legacy = new Object[]{
                Class.forName(nms + "IChatBaseComponent$ChatSerializer").getMethod("a", String.class),
                Class.forName(craft + ".entity.CraftPlayer").getMethod("getHandle"),
                packet.getConstructor(component, byte.class),
                Class.forName(nms + "PlayerConnection").getMethod("sendPacket",
                        Class.forName(nms + "Packet")),
        };
        // Assigned after the array is filled, so readers of the volatile never see a partial
        // array.
        legacyActionBar = legacy;
        return legacy;
    }

    // -------------------------------------------------------------------
    // Inventories
    // -------------------------------------------------------------------

    /**
     * Creates a vault inventory, retrying with a title trimmed to 32
     * characters when the server rejects it.
     */
    public static Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        try {
            return Bukkit.createInventory(holder, size, title);
        } catch (final IllegalArgumentException tooLong) {
            String trimmed = title.length() > 32 ? title.substring(0, 32) : title;
            // Drops a trailing color prefix left by the cut, so the title never ends on half of a
            // color code.
            if (trimmed.endsWith("§")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }
            return Bukkit.createInventory(holder, size, trimmed);
        }
    }

    public static void setTitle(final InventoryView view, final String title) {
        // Does nothing on servers without InventoryView.setTitle.
        call(SET_TITLE, view, title);
    }

    /** The inventory drawn in the top of an open view. */
    public static Inventory topInventory(final InventoryView view) {
        return view == null ? null : (Inventory) call(TOP_INVENTORY, view);
    }

    /** Same, for the common case of asking for the player's current view. */
    public static Inventory openTop(final Player player) {
        return topInventory(player.getOpenInventory());
    }

    /** Enchantment name, or {@code null} where the server has no name for it. */
    public static String enchantmentName(final Enchantment enchantment) {
        final Object name = call(ENCHANTMENT_NAME, enchantment);
        return name == null ? null : name.toString();
    }

    // -------------------------------------------------------------------
    // Items
    // -------------------------------------------------------------------

    /**
     * The holder of an inventory that has no block location, or {@code null}
     * when the inventory belongs to a block.
     *
     * <p>Where {@code Inventory.getLocation()} is missing, the holder is
     * always returned.</p>
     */
    public static InventoryHolder pluginHolder(final Inventory inventory) {
        // A non-null location marks a block inventory.
        if (GET_LOCATION != null && call(GET_LOCATION, inventory) != null) {
            return null;
        }
        return inventory.getHolder();
    }

    /** The item the player holds in their main hand. */
    public static ItemStack itemInHand(final Player player) {
        final PlayerInventory inventory = player.getInventory();
        // Falls back to the single-hand getter when the main-hand method is missing or returns
        // null.
        final Object item = (call(MAIN_HAND, inventory));
        return item != null
                ? (ItemStack) item
                : inventory.getItemInHand();
    }

    /** The off-hand item, or {@code null} where the server has no off hand. */
    public static ItemStack offHand(final Player player) {
        return (ItemStack) call(OFF_HAND, player.getInventory());
    }

    /** Whether the interaction fired for the main hand. True when the hand is unknown. */
    public static boolean mainHand(final PlayerInteractEvent event) {
        final Object hand = call(GET_HAND, event);
        // Only the main hand gives true. A missing getHand or a null hand also counts as main
        // hand.
        return hand == null || "HAND".equals(hand.toString());
    }

    /**
     * Whether the material is air, including the {@code _AIR} variants.
     *
     * <p>A {@code null} material counts as air.</p>
     */
    public static boolean isAir(final Material material) {
        return material == null || AIR.contains(material);
    }

    /**
     * Whether the material may legitimately sit in an inventory.
     *
     * <p>Where {@code Material.isItem()} is missing, every non-air material
     * counts as an item.</p>
     */
    public static boolean isItem(final Material material) {
        if (isAir(material)) {
            return false;
        }
        final Object result = call(IS_ITEM, material);
        // Any non-Boolean result, including null from a missing or failed call, counts as an item.
        return !(result instanceof Boolean) || (Boolean) result;
    }

    /** Adds every {@code HIDE_} item flag the server knows. */
    public static void hideFlags(final ItemMeta meta) {
        for (final ItemFlag flag : ItemFlag.values()) {
            // Matched by prefix so every hide flag the running server defines is added.
            if (flag.name().startsWith("HIDE_")) {
                meta.addItemFlags(flag);
            }
        }
    }

    /** Makes the item unbreakable, through {@link ItemMeta} or its Spigot view. */
    public static void setUnbreakable(final ItemMeta meta) {
        if (SET_UNBREAKABLE != null) {
            // A failed reflective call is swallowed, and the Spigot view is not tried afterwards.
            call(SET_UNBREAKABLE, meta, true);
            return;
        }
        try {
            meta.spigot().setUnbreakable(true);
        } catch (final RuntimeException | LinkageError ignored) {
            // Left breakable where unsupported.
        }
    }

    /** Custom model data, or {@code null} where the item or server has none. */
    public static Integer customModelData(final ItemMeta meta) {
        final Object has = call(HAS_MODEL, meta);
        // A missing hasCustomModelData is treated the same as having no model data.
        if (!(has instanceof Boolean) || !(Boolean) has) {
            return null;
        }
        final Object value = call(GET_MODEL, meta);
        return value instanceof Integer ? (Integer) value : null;
    }

    /**
     * The items carried by a shulker box or bundle, read through their block
     * state or their meta so no versioned NBT handling is needed.
     */
    public static java.util.List<ItemStack> contents(final ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            // This empty list is immutable, unlike the list returned below, so callers must not
            // add to it.
            return java.util.Collections.emptyList();
        }
        final ItemMeta meta = item.getItemMeta();
        final java.util.List<ItemStack> inner = new java.util.ArrayList<>();
        // Block-state meta is checked first, so bundle items are read only from other metas.
        if (meta instanceof org.bukkit.inventory.meta.BlockStateMeta) {
            try {
                final org.bukkit.inventory.meta.BlockStateMeta state =
                        (org.bukkit.inventory.meta.BlockStateMeta) meta;
                if (state.hasBlockState()
                        && state.getBlockState() instanceof org.bukkit.inventory.InventoryHolder) {
                    // Slots are copied as returned, including any empty ones.
                    java.util.Collections.addAll(inner,
                            ((org.bukkit.inventory.InventoryHolder) state.getBlockState())
                                    .getInventory().getContents());
                }
            } catch (final RuntimeException ignored) {
                // Unreadable block state: the items read so far are returned.
            }
        } else if (BUNDLE_ITEMS != null && BUNDLE_META.isInstance(meta)) {
            final Object items = call(BUNDLE_ITEMS, meta);
            if (items instanceof java.util.List) {
                for (final Object entry : (java.util.List<?>) items) {
                    if (entry instanceof ItemStack) {
                        inner.add((ItemStack) entry);
                    }
                }
            }
        }
        return inner;
    }

    /** The Minecraft data version of the running server. */
    public static int dataVersion() {
        final Object version = call(DATA_VERSION, Bukkit.getUnsafe());
        if (version instanceof Integer) {
            return (Integer) version;
        }
        // Without UnsafeValues.getDataVersion, map the server release to its data version.
        if (atLeast(1, 13, 2)) return 1631;
        // Checks run newest first and the first release reached wins. For example, 1.12.1 fails
        // the four checks above 1.12.1 and returns 1241.
        if (atLeast(1, 13, 1)) return 1628;
        if (atLeast(1, 13)) return 1519;
        if (atLeast(1, 12, 2)) return 1343;
        if (atLeast(1, 12, 1)) return 1241;
        if (atLeast(1, 12)) return 1139;
        if (atLeast(1, 11, 2)) return 922;
        if (atLeast(1, 11, 1)) return 921;
        if (atLeast(1, 11)) return 819;
        if (atLeast(1, 10, 2)) return 512;
        if (atLeast(1, 10)) return 510;
        if (atLeast(1, 9, 4)) return 184;
        if (atLeast(1, 9, 2)) return 176;
        if (atLeast(1, 9)) return 169;
        // Anything older than 1.9 falls through to here.
        return 99;
    }
}
