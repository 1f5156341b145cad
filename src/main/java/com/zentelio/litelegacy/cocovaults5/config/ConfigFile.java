/*
 * Loads Settings.yml from the plugin data folder and returns it parsed, creating, replacing or
 * merging the file on disk when needed. The jar's bundled Settings.yml, with its version
 * placeholders filled in, serves as the template for every branch. load() decides the action from
 * the file's Config-Version and Plugin-Version stamps and from whether any template leaf key is
 * missing. Before Settings.yml is rewritten it is first moved or copied aside, with unique()
 * supplying a free file name so that no earlier copy is overwritten.
 */
package com.zentelio.litelegacy.cocovaults5.config;

import com.zentelio.litelegacy.cocovaults5.util.AtomicFiles;
import com.zentelio.litelegacy.cocovaults5.util.Bytes;
import com.zentelio.litelegacy.cocovaults5.util.Logs;
import com.zentelio.litelegacy.cocovaults5.util.Versions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bootstraps {@code Settings.yml}:
 *
 * <ul>
 *   <li>First run — atomic write; the {@code @plugin_version@} / {@code @config_version@} placeholders
 *       are applied so the very first file already carries the version stamps.</li>
 *   <li>CocoVaults 3 file — renamed to {@code Settings-v3.yml} and a fresh config is written;
 *       the admin is told to run the import.</li>
 *   <li>File written by a newer CocoVaults — used as is.</li>
 *   <li>Version stamps changed or keys missing — timestamped backup, then a merge that keeps the
 *       user's values.</li>
 *   <li>Corrupt YAML — the plugin refuses to start instead of discarding user data.</li>
 * </ul>
 */
public final class ConfigFile {

    public static final String NAME = "Settings.yml";
    public static final String CONFIG_VERSION = "5.0.0";

    private final JavaPlugin plugin;
    private final Logs logs;

    public ConfigFile(JavaPlugin plugin, Logs logs) {
        this.plugin = plugin;
        this.logs = logs;
    }

    public YamlConfiguration load() throws IOException, InvalidConfigurationException {
        Path path = plugin.getDataFolder().toPath().resolve(NAME);
        String pluginVersion = plugin.getDescription().getVersion();
        // The template is built once up front because the first-run, CocoVaults 3 and merge
        // branches all write or parse this same text.
        String defaults = template(pluginVersion);

        if (!Files.exists(path)) {
            AtomicFiles.write(path, defaults);
            logs.success("Settings.yml created.");
            return parse(defaults);
        }

        String raw = Bytes.readString(path);
        YamlConfiguration existing;
        try {
            existing = parse(raw);
        } catch (InvalidConfigurationException parse) {
            // The original parse error is kept as the cause, and the broken file is left on disk
            // untouched.
            throw new InvalidConfigurationException(
                    "Settings.yml has a syntax error. Fix it (or delete it to get a fresh one) and "
                            + "restart. CocoVaults will not start with a broken configuration. Details: "
                            + parse.getMessage(), parse);
        }

        // A file with no Config-Version yields "", which skips the two branches below and never
        // equals CONFIG_VERSION, so it always goes through backup and merge with the backup
        // labelled "unknown".
        String foundVersion = existing.getString("Config-Version", "");

        if (foundVersion.startsWith("3.")) {
            // When Settings-v3.yml already exists, unique picks Settings-v3-2.yml, then -3 and so
            // on, so an earlier renamed copy is not replaced.
            Path old = unique(path.resolveSibling("Settings-v3.yml"));
            Files.move(path, old, StandardCopyOption.REPLACE_EXISTING);
            AtomicFiles.write(path, defaults);
            logs.warn("CocoVaults 3 configuration detected. It was kept as " + old.getFileName()
                    + " and a new " + NAME + " was created. Run /cv admin import CocoVaults3 to bring "
                    + "the old vaults over.");
            return parse(defaults);
        }

        if (!foundVersion.isEmpty() && Versions.compare(foundVersion, CONFIG_VERSION) > 0) {
            // Never touch a file written by a newer CocoVaults.
            logs.warn("Settings.yml was written by a newer CocoVaults (" + foundVersion
                    + "); it is used as is.");
            return existing;
        }

        YamlConfiguration template = parse(defaults);

        boolean configAligned = CONFIG_VERSION.equals(foundVersion);
        // getString gives null for a missing Plugin-Version, and equals(null) is false, so a
        // missing stamp counts as drift and forces a merge.
        boolean versionDrift = !pluginVersion.equals(existing.getString("Plugin-Version"));

        // A key present in the default template but absent from the admin file forces a merge.
        boolean missingKey = false;
        // getKeys(true) also returns section paths such as "Plugin-Settings". These are skipped so
        // that only leaf values count. For example, a template leaf
        // "Plugin-Settings.Sounds.Enabled" that is absent from the file sets missingKey.
        for (String key : template.getKeys(true)) {
            if (!template.isConfigurationSection(key) && !existing.contains(key)) {
                missingKey = true;
                break;
            }
        }

        if (configAligned && !versionDrift && !missingKey) {
            return existing;
        }

        // The copy is taken before the merge so it holds the file exactly as it was before this
        // run changed it.
        Path backup = backup(path, foundVersion.isEmpty() ? "unknown" : foundVersion);
        String merged = YamlUpdater.merge(defaults, existing,
                new HashSet<>(Arrays.asList("Config-Version", "Plugin-Version")));
        // The merged text is parsed before it is written, so a merge result that does not parse
        // throws here and Settings.yml keeps its previous content.
        YamlConfiguration result = parse(merged);
        AtomicFiles.write(path, merged);
        logs.success("Settings.yml updated to config " + CONFIG_VERSION
                + " keeping your values (backup: old-configs/" + backup.getFileName() + ").");
        return result;
    }

    private String template(String pluginVersion) throws IOException {
        try (InputStream in = plugin.getResource(NAME)) {
            if (in == null) {
                throw new IOException("Settings.yml is missing from the plugin jar");
            }
            return new String(Bytes.readAll(in), StandardCharsets.UTF_8)
                    .replace("@plugin_version@", pluginVersion)
                    .replace("@config_version@", CONFIG_VERSION);
        }
    }

    private static YamlConfiguration parse(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    private Path backup(Path path, String foundVersion) throws IOException {
        Path oldDir = plugin.getDataFolder().toPath().resolve("old-configs");
        Files.createDirectories(oldDir);
        // The stamp has one-second resolution. Two backups of the same version within one second
        // get the same name, and unique then appends -2.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        Path target = unique(oldDir.resolve("Settings-" + foundVersion + "-" + stamp + ".yml"));
        Files.copy(path, target);
        return target;
    }

    /**
     * Returns the wanted path if it is free. Otherwise it inserts -n before the last dot, starting
     * at n = 2 and counting up until a name is unused, so "a.yml" becomes "a-2.yml", then
     * "a-3.yml".
     */
    private static Path unique(Path wanted) {
        if (!Files.exists(wanted)) {
            return wanted;
        }
        String name = wanted.getFileName().toString();
        int dot = name.lastIndexOf('.');
        for (int n = 2; ; n++) {
            Path candidate = wanted.resolveSibling(name.substring(0, dot) + "-" + n + name.substring(dot));
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
    }
}
