package com.zentelio.litelegacy.cocovaults5.util;

import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.cryptomorin.xseries.XSound;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Plays the configured vault sounds across the supported Minecraft range. Modern Minecraft addresses a
 * sound by its namespaced key (for example {@code minecraft:block.chest.open}) while 1.8-1.12 uses the
 * enum name ({@code BLOCK_CHEST_OPEN}); a single configured value is normalised to both forms via
 * XSeries so it works everywhere, and a bad name is only warned about rather than breaking the plugin.
 */
public final class Sounds {

    /** Which vault event a sound is for. */
    public enum Kind { OPEN, CLOSE, DENIED, PAGE }

    /**
     * For each kind, at most one of the two maps holds an entry, because put returns after storing
     * a custom key.
     */
    private final Map<Kind, XSound> sounds = new EnumMap<>(Kind.class);
    private final Map<Kind, String> custom = new EnumMap<>(Kind.class);
    private volatile boolean enabled;

    /** Resolves the configured sound names. Call once on load and on every reload. */
    public void configure(Settings.Sounds settings, Logs logs) {
        this.enabled = settings.enabled();
        // Both maps are cleared first, so a sound removed from the config stops playing after a
        // reload.
        this.sounds.clear();
        this.custom.clear();

        put(Kind.OPEN, settings.open(), logs);
        put(Kind.CLOSE, settings.close(), logs);
        put(Kind.DENIED, settings.denied(), logs);
        put(Kind.PAGE, settings.page(), logs);
    }

    /**
     * Parses one configured sound. Vanilla names ({@code block.chest.open} in any case, or a bare enum
     * name) map through XSeries so they work on every version; a namespaced name that is NOT vanilla
     * ({@code mcmmo:leveldown}) passes straight through to the server at play time.
     */
    private void put(Kind kind, String configured, Logs logs) {
        // A blank value or "none" leaves that kind silent.
        if (Bytes.isBlank(configured) || configured.trim().equalsIgnoreCase("none")) {
            return;
        }

        String value = configured.trim().toLowerCase(Locale.ROOT);

        if (value.startsWith("minecraft:")) {
            value = value.substring(10); // treat minecraft: as plain vanilla
        } else if (value.contains(":")) {
            this.custom.put(kind, value); // a plugin's custom sound, passed through verbatim
            return;
        }

        // Lower-cased names such as block.chest.open are tried first.
        Optional<XSound> sound = XSound.of(value);

        if (!sound.isPresent()) {
            // Fallback to the enum form: block.chest.open becomes BLOCK_CHEST_OPEN.
            sound = XSound.of(value.replace('.', '_').toUpperCase(Locale.ROOT));
        }

        // isSupported rejects sounds that XSeries knows but the running server lacks.
        if (sound.isPresent() && sound.get().isSupported()) {
            this.sounds.put(kind, sound.get());
        } else {
            logs.warn("Unknown sound '" + configured + "' in Settings.yml (use keys such as block.chest.open).");
        }
    }

    /** Plays the given event's sound for the player, if one is configured. */
    public void play(Player player, Kind kind) {
        if (!this.enabled) {
            return;
        }

        XSound sound = this.sounds.get(kind);

        if (sound != null) {
            // Volume 0.6, pitch 1.0. A vanilla sound takes precedence over a custom key.
            sound.play(player, 0.6F, 1.0F);
            return;
        }

        String key = this.custom.get(kind);

        if (key != null) {
            // playSound takes the name as-is.
            player.playSound(player.getLocation(), key, 0.6F, 1.0F);
        }
    }
}
