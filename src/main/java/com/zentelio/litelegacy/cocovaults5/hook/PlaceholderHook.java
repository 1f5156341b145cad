/*
 * Serves PlaceholderAPI values about a player's vaults under the cocovaults identifier. onRequest
 * answers three fixed keys and attribute_number keys; values from permissions need the player
 * online and return an empty string otherwise. Values from stored summaries go through a per-owner
 * cache that is refreshed in the background once an entry is older than 30 seconds, while the
 * older map keeps being served. forget removes a player's entry, and apply is a static helper that
 * resolves PlaceholderAPI tags in any text.
 */
package com.zentelio.litelegacy.cocovaults5.hook;

import com.zentelio.litelegacy.cocovaults5.CocoVaults;
import com.zentelio.litelegacy.cocovaults5.text.Text;
import com.zentelio.litelegacy.cocovaults5.vault.VaultService;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** PlaceholderAPI expansion exposing vault usage; vault summaries are cached briefly. */
public final class PlaceholderHook extends PlaceholderExpansion {

    /**
     * Cache lifetime in milliseconds; an older entry triggers a refresh on its next request.
     */
    private static final long REFRESH = 30_000L;

    private final CocoVaults plugin;
    /**
     * Written both by requests and by the completion of the summaries future, hence a concurrent
     * map.
     */
    private final Map<UUID, Cached> cache = new ConcurrentHashMap<>();

    private static final class Cached {
        final long time;
        final Map<Integer, VaultService.Summary> vaults;

        Cached(long time, Map<Integer, VaultService.Summary> vaults) {
            this.time = time;
            this.vaults = vaults;
        }
    }

    public PlaceholderHook(CocoVaults plugin) {
        this.plugin = plugin;
    }

    /** Resolves PlaceholderAPI tags in the given text. */
    public static String apply(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    @Override
    public String getIdentifier() {
        return "cocovaults";
    }

    @Override
    public String getAuthor() {
        return "Quillmoor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    /** Drops the cached summaries of a player. */
    public void forget(UUID player) {
        cache.remove(player);
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (offline == null) {
            return "";
        }
        Player player = offline.getPlayer();
        // Keys are matched case-insensitively.
        String key = params.toLowerCase(Locale.ROOT);
        switch (key) {
            case "max_vaults":
                return player == null ? "" : String.valueOf(plugin.perms().maxVaults(player));
            case "available_vaults":
                return player == null ? "" : String.valueOf(plugin.perms().available(player).size());
            case "used_vaults":
                // Counts stored summaries from the cache, so the first request for an owner
                // returns 0 until the read finishes.
                return String.valueOf(vaults(offline.getUniqueId()).size());
        }
        // <attribute>_<number>, e.g. items_2, name_4, size_3, free_5
        int split = key.lastIndexOf('_');
        if (split < 0) {
            return null;
        }
        final int number;
        try {
            number = Integer.parseInt(key.substring(split + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        String kind = key.substring(0, split);
        // Size comes from permissions alone and needs the player online.
        if (kind.equals("size")) {
            return player == null ? "" : String.valueOf(plugin.perms().size(player, number));
        }
        VaultService.Summary summary = vaults(offline.getUniqueId()).get(number);
        switch (kind) {
            case "items":
                // Negative stored counts show as 0 here, unlike the "?" shown in the vault picker.
                return summary == null ? "0" : String.valueOf(Math.max(0, summary.items()));
            case "free":
                // A positive stored size is preferred; otherwise the permission size is used,
                // which needs the player online. Example: size 27 with 10 items gives 17.
                boolean stored = summary != null && summary.size() > 0;
                if (!stored && player == null) {
                    return "";
                }
                int size = stored ? summary.size() : plugin.perms().size(player, number);
                int items = summary == null ? 0 : Math.max(0, summary.items());
                return String.valueOf(Math.max(0, size - items));
            case "name":
                return summary == null || summary.name() == null
                        ? "" : Text.colorize(Text.safeName(summary.name()));
            default:
                return null;
        }
    }

    /**
     * Always returns at once, from the cache; a missing or stale entry only schedules a read.
     */
    private Map<Integer, VaultService.Summary> vaults(UUID owner) {
        Cached cached = cache.get(owner);
        long now = System.currentTimeMillis();
        // The placeholder entry gets a fresh timestamp, so requests within the next 30 seconds
        // start no second read, and a failed read is not retried before then.
        if (cached == null || now - cached.time > REFRESH) {
            // The previous map stays visible while the new one is read.
            cache.put(owner, new Cached(now, cached == null ? Collections.emptyMap() : cached.vaults));
            plugin.vaults().summaries(owner).thenAccept(result -> {
                cache.put(owner, new Cached(System.currentTimeMillis(), result));
            }).exceptionally(error -> {
                plugin.logs().error("Could not read the vaults of " + owner + " for PlaceholderAPI",
                        VaultService.unwrap(error));
                return null;
            });
        }
        return cache.get(owner).vaults;
    }
}
