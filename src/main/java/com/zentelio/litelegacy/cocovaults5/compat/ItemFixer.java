/*
 * Converts an item's NBT compound from one Minecraft data version to another by finding the
 * server's own converter through reflection and wrapping it in an Upgrade lambda. The converter is
 * found once, when the class loads. create chooses the path by server version: below 1.13 it uses
 * the DataConverterManager held in a field of the NMS server, and from 1.13 it uses the Mojang
 * DataFixer with the item_stack type reference and the NBT DynamicOps singleton. If any lookup
 * fails, UPGRADE stays null, so available returns false and upgrade returns null.
 */
package com.zentelio.litelegacy.cocovaults5.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Upgrades a bare {@code NBTTagCompound} from one Minecraft data version to
 * another, using the server's own data converters.
 *
 * <p>Only servers from 1.9 up to before 1.20.5 are handled; everywhere else
 * {@link #available()} is false. The NMS classes are reached by reflection.</p>
 */
public final class ItemFixer {

    /**
     * Resolved when the class loads and never changed afterwards, so a failed lookup is never
     * retried.
     */
    private static final Upgrade UPGRADE = create();

    private ItemFixer() {
    }

    /** Whether {@link #upgrade} can do anything on this server. */
    public static boolean available() {
        return UPGRADE != null;
    }

    /**
     * Upgrades the given {@code NBTTagCompound} from {@code fromVersion} to
     * {@code toVersion}.
     *
     * @return the upgraded NBT, or {@code null} when this server cannot upgrade
     */
    public static Object upgrade(Object nbt, int fromVersion, int toVersion) {
        if (UPGRADE == null) {
            return null;
        }
        try {
            // A conversion that throws also yields null, so callers see the same result as on a
            // server that cannot upgrade.
            return UPGRADE.apply(nbt, fromVersion, toVersion);
        } catch (final Exception | LinkageError ex) {
            return null;
        }
    }

    private static Upgrade create() {
        // Example: 1.8.8 fails the first check and 1.20.5 passes the second, so both get null,
        // while 1.20.4 goes on to the lookup.
        if (!Server.atLeast(1, 9) || Server.atLeast(1, 20, 5)) {
            return null;
        }
        try {
            final String craft = org.bukkit.Bukkit.getServer().getClass().getPackage().getName();
            // Takes the last package segment, so org.bukkit.craftbukkit.v1_12_R1 gives
            // net.minecraft.server.v1_12_R1.
            final String nms = "net.minecraft.server." + craft.substring(craft.lastIndexOf('.') + 1);
            // CraftServer.getServer returns the NMS server object whose fields hold the converter.
            final Object server = org.bukkit.Bukkit.getServer().getClass()
                    .getMethod("getServer").invoke(org.bukkit.Bukkit.getServer());
            return Server.atLeast(1, 13)
                    ? dataFixer(nms, server)
                    : converters(nms, server);
        } catch (final Exception | LinkageError unsupported) {
            // No usable converter on this server.
            return null;
        }
    }

    /** 1.9 to 1.12: {@code DataConverterTypes.ITEM_INSTANCE}. */
    private static Upgrade converters(final String nms, final Object server) throws Exception {
        final Class<?> nbt = Class.forName(nms + ".NBTTagCompound");
        final Class<?> types = Class.forName(nms + ".DataConverterTypes");
        Object itemType = null;
        for (final Object constant : types.getEnumConstants()) {
            if (constant.toString().equals("ITEM_INSTANCE")) {
                itemType = constant;
            }
        }
        final Class<?> manager = Class.forName(nms + ".DataConverterManager");
        // Searches the whole class hierarchy of the NMS server for the first non-null instance
        // field whose type is assignable to the manager class.
        final Object converter = fieldOfType(server, manager);
        if (itemType == null || converter == null) {
            return null;
        }
        Method convert = null;
        // Matches by signature rather than by name: three parameters (a type compatible with
        // DataConverterTypes, NBTTagCompound, int) and an NBTTagCompound return. If several
        // methods match, the last one in the iteration is used.
        for (final Method method : converter.getClass().getMethods()) {
            final Class<?>[] params = method.getParameterTypes();
            if (params.length == 3
                    && method.getReturnType() == nbt
                    && params[0].isAssignableFrom(types)
                    && params[1] == nbt && params[2] == int.class) {
                convert = method;
            }
        }
        if (convert == null) {
            return null;
        }
        final Object type = itemType;
        final Method run = convert;
        // The to argument is not used on this path; only the source version reaches the converter.
        return (nbtCompound, from, to) -> run.invoke(converter, type, nbtCompound, from);
    }

    /**
     * 1.13 to 1.20.4: the Mojang data fixer.
     *
     * <p>{@code DataFixer.update(TypeReference, Dynamic, int, int)}, with the
     * reference named {@code item_stack}.</p>
     */
    private static Upgrade dataFixer(final String nms, final Object server) throws Exception {
        final Class<?> fixer = Class.forName("com.mojang.datafixers.DataFixer");
        final Class<?> reference = Class.forName("com.mojang.datafixers.DSL$TypeReference");
        // Each lookup tries the listed names in order and uses the first class that loads, which
        // covers the different package layouts.
        final Class<?> dynamic = type("com.mojang.serialization.Dynamic", "com.mojang.datafixers.Dynamic");
        final Class<?> ops = type("com.mojang.serialization.DynamicOps", "com.mojang.datafixers.types.DynamicOps");
        final Class<?> references = type(nms + ".DataConverterTypes",
                "net.minecraft.util.datafix.fixes.DataConverterTypes",
                "net.minecraft.util.datafix.fixes.References");
        final Class<?> nbtOps = type(nms + ".DynamicOpsNBT",
                "net.minecraft.nbt.DynamicOpsNBT",
                "net.minecraft.nbt.NbtOps");

        final Object dataFixer = fieldOfType(server, fixer);
        Object itemReference = null;
        final Method name = reference.getMethod("typeName");
        // Keeps the static TypeReference field whose typeName() is item_stack. Non-static fields
        // and fields of other types are skipped before any of them is read.
        for (final Field field : references.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    || !reference.isAssignableFrom(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            final Object value = field.get(null);
            if ("item_stack".equals(name.invoke(value))) {
                itemReference = value;
            }
        }
        Object nbtInstance = null;
        // The ops instance is taken from a static field typed as the ops class itself. If there is
        // more than one, the last one found wins.
        for (final Field field : nbtOps.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == nbtOps) {
                field.setAccessible(true);
                nbtInstance = field.get(null);
            }
        }
        // A missing piece disables the fixer by returning null instead of throwing, so create does
        // not need to catch this case.
        if (dataFixer == null || itemReference == null || nbtInstance == null) {
            return null;
        }
        final Constructor<?> wrap = dynamic.getConstructor(ops, Object.class);
        final Method update = fixer.getMethod("update", reference, dynamic, int.class, int.class);
        final Method value = dynamic.getMethod("getValue");
        final Object type = itemReference;
        final Object operator = nbtInstance;
        return (nbtCompound, from, to) -> {
            // Wraps the raw compound as a Dynamic, runs the fixer, then unwraps it with getValue
            // so the caller gets back raw NBT.
            final Object input = wrap.newInstance(operator, nbtCompound);
            final Object output = update.invoke(dataFixer, type, input, from, to);
            return value.invoke(output);
        };
    }

    private static Class<?> type(final String... candidates) throws ClassNotFoundException {
        for (final String name : candidates) {
            try {
                return Class.forName(name);
            } catch (final ClassNotFoundException ignored) {
                // Try the next name.
            }
        }
        // Reports only the first candidate name. create catches this exception and treats the
        // fixer as unavailable.
        throw new ClassNotFoundException(candidates[0]);
    }

    /** First non-null instance field of the given type, anywhere in the hierarchy. */
    private static Object fieldOfType(final Object instance, final Class<?> type)
            throws IllegalAccessException {
        // Walks from the runtime class up to Object and skips static fields and null values. It
        // returns null when no field matches.
        Class<?> owner = instance.getClass();
        while (owner != null) {
            for (final Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !type.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                final Object value = field.get(instance);
                if (value != null) {
                    return value;
                }
            }
            owner = owner.getSuperclass();
        }
        return null;
    }

    @FunctionalInterface
    private interface Upgrade {

        /**
         * Any exception thrown here is caught by upgrade and turned into a null result.
         */
        Object apply(Object nbt, int from, int to) throws Exception;
    }
}
