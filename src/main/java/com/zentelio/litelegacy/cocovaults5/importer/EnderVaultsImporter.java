/*
 * Asks the installed EnderVaults plugin, through reflection, for its data storage, gathers a set
 * of player ids, and loads each player's vaults from that storage one player at a time. Each
 * loaded vault's inventory contents are written through the context under a number taken from the
 * vault's metadata or counted on from the previous vault. A player whose load call throws is
 * logged and skipped, and a single bad vault is logged without stopping that player's remaining
 * vaults.
 */
package com.zentelio.litelegacy.cocovaults5.importer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Imports EnderVaults by reflection through the plugin's data storage, copying the items out of
 * each vault it loads.
 */
public final class EnderVaultsImporter implements Importer {

    @Override
    public String name() {
        return "EnderVaults";
    }

    @Override
    public boolean available() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("EnderVaults");
        try {
            // Both the plugin instance and its API class must be present before run's reflective
            // calls are attempted.
            Class.forName("com.github.dig.endervaults.api.EnderVaultsPlugin");
            return plugin != null;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run(ImportContext context, String argument) throws Exception {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("EnderVaults");
        if (plugin == null) {
            throw new IllegalStateException("EnderVaults is not installed");
        }
        Object storage = plugin.getClass().getMethod("getDataStorage").invoke(plugin);
        // load is looked up on the storage's runtime class with a single UUID parameter, and its
        // result is treated as the player's list of vaults.
        Method load = storage.getClass().getMethod("load", UUID.class);
        load.setAccessible(true);

        Set<UUID> owners = owners(storage, plugin);
        for (UUID owner : owners) {
            List<?> vaults;
            try {
                vaults = (List<?>) load.invoke(storage, owner);
            } catch (Exception broken) {
                context.fail("vaults of " + owner, broken);
                continue;
            }
            if (vaults == null) {
                continue;
            }
            // A vault without a positive "order" in its metadata takes the number after the
            // previous one, starting at 1.
            int fallback = 1;
            for (Object vault : vaults) {
                try {
                    Inventory inventory = (Inventory) vault.getClass().getMethod("getInventory").invoke(vault);
                    Map<?, ?> metadata = (Map<?, ?>) vault.getClass().getMethod("getMetadata").invoke(vault);
                    Object order = metadata == null ? null : metadata.get("order");
                    // Example: orders absent, 5, absent give vault numbers 1, 5 and 6, since each
                    // vault's number sets the fallback for the next; zero or negative orders count
                    // as absent.
                    int number = order instanceof Number && ((Number) order).intValue() > 0
                            ? ((Number) order).intValue() : fallback;
                    fallback = number + 1;
                    // The fallback has already advanced for a vault without an inventory, so later
                    // vaults keep their numbers and a gap is left.
                    if (inventory != null) {
                        context.write(owner, number, inventory.getContents(), null);
                    }
                } catch (Exception broken) {
                    context.fail("a vault of " + owner, broken);
                }
            }
        }
    }

    /**
     * Collects owner ids from the first no-argument storage method returning a collection or map
     * that yields any, then from the file names in the plugin's data folder, and finally from every
     * offline player.
     */
    @SuppressWarnings("unchecked")
    private static Set<UUID> owners(Object storage, Plugin plugin) {
        Set<UUID> owners = new LinkedHashSet<>();
        // Every public no-argument method returning a collection or map is invoked here; for a
        // map, its keys are examined rather than its values.
        for (Method method : storage.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            if (!Collection.class.isAssignableFrom(method.getReturnType())
                    && !Map.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            try {
                Object result = method.invoke(storage);
                Iterable<?> keys = result instanceof Map ? ((Map<?, ?>) result).keySet() : (Iterable<?>) result;
                for (Object key : keys) {
                    if (key instanceof UUID) {
                        owners.add((UUID) key);
                    } else if (key instanceof String && ((String) key).length() == 36) {
                        owners.add(UUID.fromString((String) key));
                    }
                }
            } catch (Exception ignored) {
                // Not every collection is keyed by player; only take the ones that read cleanly.
            }
            // The first method that yields at least one id decides the result, and later methods
            // are not consulted.
            if (!owners.isEmpty()) {
                return owners;
            }
        }
        File data = new File(plugin.getDataFolder(), "data");
        String[] names = data.list();
        if (names != null) {
            for (String name : names) {
                try {
                    // File names in the data folder are stripped of .yml or .json and parsed;
                    // names that do not parse are ignored.
                    owners.add(UUID.fromString(name.replace(".yml", "").replace(".json", "")));
                } catch (IllegalArgumentException notMine) {
                    // Not a player file.
                }
            }
        }
        if (owners.isEmpty()) {
            // The offline-player list is the last resort, so every known player gets a load call
            // even if they own no vaults.
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                owners.add(player.getUniqueId());
            }
        }
        return owners;
    }
}
