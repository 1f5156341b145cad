/*
 * Drives ConfigFile.load against a fresh plug-in data folder for each test. Before anything is
 * loaded, the test writes the Settings file's starting text, or leaves it absent. It then checks
 * what load returns, what is left on disk and what copies appear beside the file. The cases are a
 * first start, an older file merged with the template, a file with Config-Version 3.2 set aside,
 * and broken YAML left untouched.
 */
package com.zentelio.litelegacy.cocovaults5.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.litelegacy.cocovaults5.util.Logs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.PluginLoading;

/** Settings.yml bootstrap through the real plug-in, loaded from its jar. */
class ConfigFileTest {

    /**
     * JUnit gives each test a new temporary folder, so every test starts with no Settings file and
     * no backups.
     */
    @TempDir
    Path server;

    private JavaPlugin plugin;
    private Path file;

    @BeforeEach
    void construct() throws Exception {
        plugin = PluginLoading.construct(Path.of(System.getProperty("cocovaults.jar")),
                server.resolve("plugins"));
        // Every test reads and writes this path, which is the plug-in's data folder plus
        // ConfigFile.NAME.
        file = plugin.getDataFolder().toPath().resolve(ConfigFile.NAME);
    }

    private YamlConfiguration load() throws Exception {
        // A new ConfigFile for each call, with Logs built from the plug-in's own logger and name.
        return new ConfigFile(plugin, new Logs(plugin.getLogger(), plugin.getName())).load();
    }

    @Test
    void firstStartWritesTheStampedTemplate() throws Exception {
        YamlConfiguration config = load();

        String written = Files.readString(file);
        // The written text must keep no '@' character and must hold both version lines in double
        // quotes.
        assertFalse(written.contains("@"), written);
        assertTrue(written.contains("Config-Version: \"" + ConfigFile.CONFIG_VERSION + "\""));
        assertTrue(written.contains("Plugin-Version: \"" + plugin.getDescription().getVersion() + "\""));
        assertEquals("JSON", config.getString("Plugin-Settings.Storage-Mode"));
    }

    @Test
    void olderFileIsMergedKeepingTheAdminsValues() throws Exception {
        // An older file with only two admin values, both different from the template, so it is
        // easy to tell whether they were kept.
        String old = "Config-Version: \"4.0.0\"\nPlugin-Version: \"4.0.0\"\n"
                + "Plugin-Settings:\n  Storage-Mode: YAML\n  Update-Checker: false\n";
        Files.createDirectories(file.getParent());
        Files.writeString(file, old);

        YamlConfiguration config = load();

        YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(file.toFile());
        // The returned config and a fresh read of the file must agree. The version is raised, the
        // admin's YAML and false survive, and Default-Size is filled in from the template. The
        // fallbacks true and -1 make a missing key fail.
        for (YamlConfiguration yaml : List.of(config, onDisk)) {
            assertEquals(ConfigFile.CONFIG_VERSION, yaml.getString("Config-Version"));
            assertEquals("YAML", yaml.getString("Plugin-Settings.Storage-Mode"));
            assertFalse(yaml.getBoolean("Plugin-Settings.Update-Checker", true));
            assertEquals(27, yaml.getInt("Plugin-Settings.Vault-Settings.Default-Size", -1));
        }
        // Exactly one backup in old-configs beside the file, byte for byte the text that was there
        // before the merge.
        try (Stream<Path> backups = Files.list(file.resolveSibling("old-configs"))) {
            List<Path> copies = backups.toList();
            assertEquals(1, copies.size());
            assertEquals(old, Files.readString(copies.get(0)));
        }
    }

    @Test
    void cocoVaults3FileIsKeptAsideAndReplaced() throws Exception {
        // Config-Version 3.2, with Storage-Mode as a section, not a plain value.
        String v3 = "Config-Version: \"3.2\"\nStorage-Mode:\n  Mode: YAML\n";
        Files.createDirectories(file.getParent());
        Files.writeString(file, v3);

        load();

        // The old text must sit unchanged in Settings-v3.yml, while the main file now holds the
        // current version.
        assertEquals(v3, Files.readString(file.resolveSibling("Settings-v3.yml")));
        assertTrue(Files.readString(file).contains("Config-Version: \"" + ConfigFile.CONFIG_VERSION + "\""));
    }

    @Test
    void brokenYamlRefusesToLoad() throws Exception {
        // The flow sequence is never closed, so the YAML cannot be parsed.
        String broken = "Plugin-Settings:\n  Storage-Mode: [JSON\n";
        Files.createDirectories(file.getParent());
        Files.writeString(file, broken);

        assertThrows(InvalidConfigurationException.class, this::load);
        // A refused file must be left exactly as the admin wrote it.
        assertEquals(broken, Files.readString(file));
    }
}
