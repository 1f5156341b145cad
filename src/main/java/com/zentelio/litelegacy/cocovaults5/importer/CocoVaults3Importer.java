/*
 * Finds each player's vault file in the vaults folder, named by the player's UUID, and hands each
 * stored inventory string to the context unchanged as an encoded payload, with the vault key
 * shifted up by one. When a settings file is present, it must declare JSON or YAML storage before
 * any file is read. Failures are caught per file and per vault and reported through the context,
 * so one bad entry does not stop the rest.
 */
package com.zentelio.litelegacy.cocovaults5.importer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentelio.litelegacy.cocovaults5.util.Bytes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Imports CocoVaults 3 from its JSON or YAML vault files.
 *
 * <p>3.x keyed vaults from zero, so vault "3" is our number 4. A vault without an inventory is
 * skipped.
 */
public final class CocoVaults3Importer implements Importer {

    private final Path folder;

    public CocoVaults3Importer(Path dataFolder) {
        this.folder = dataFolder;
    }

    @Override
    public String name() {
        return "CocoVaults3";
    }

    @Override
    public boolean available() {
        return Files.isDirectory(folder.resolve("vaults"));
    }

    @Override
    public void run(ImportContext context, String argument) throws Exception {
        Path settings = folder.resolve("Settings-v3.yml");
        if (Files.exists(settings)) {
            // A missing settings file is not an error, and a missing mode defaults to JSON;
            // upper-casing lets a lowercase yaml pass the check below.
            String mode = YamlConfiguration.loadConfiguration(settings.toFile())
                    .getString("Storage-Mode.Mode", "JSON").toUpperCase(Locale.ROOT);
            if (!mode.equals("JSON") && !mode.equals("YAML")) {
                throw new IllegalStateException("CocoVaults 3 used " + mode + "; CocoVaults Lite Legacy can only import JSON/YAML data");
            }
        }
        if (!Files.isDirectory(folder.resolve("vaults"))) {
            throw new IllegalStateException("No CocoVaults 3 vaults/ folder found");
        }

        // Only names ending in .json or .yml are listed, so lastIndexOf('.') below always finds
        // the extension; a null array means the folder could not be listed, and nothing is
        // imported.
        File[] files = folder.resolve("vaults").toFile().listFiles((dir, name) ->
                name.endsWith(".json") || name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            UUID owner;
            try {
                // A file whose base name is not a UUID is skipped without counting as a failure.
                owner = UUID.fromString(name.substring(0, name.lastIndexOf('.')));
            } catch (IllegalArgumentException notAPlayerFile) {
                continue;
            }
            try {
                if (name.endsWith(".json")) {
                    JsonObject root = JsonParser.parseString(Bytes.readString(file.toPath())).getAsJsonObject();
                    if (!root.has("vaults")) {
                        continue;
                    }
                    for (Map.Entry<String, JsonElement> vault : root.getAsJsonObject("vaults").entrySet()) {
                        JsonElement inventory = vault.getValue().getAsJsonObject().get("inventory");
                        // Vaults whose inventory is absent or JSON null are left out and are not
                        // counted as failures.
                        if (inventory != null && !inventory.isJsonNull()) {
                            write(context, owner, vault.getKey(), inventory.getAsString());
                        }
                    }
                } else {
                    ConfigurationSection vaults = YamlConfiguration.loadConfiguration(file).getConfigurationSection("vaults");
                    if (vaults == null) {
                        continue;
                    }
                    for (String key : vaults.getKeys(false)) {
                        String inventory = vaults.getString(key + ".inventory");
                        if (!Bytes.isBlank(inventory)) {
                            write(context, owner, key, inventory);
                        }
                    }
                }
            } catch (Exception broken) {
                context.fail(name, broken);
            }
        }
    }

    private void write(ImportContext context, UUID owner, String key, String inventory) {
        try {
            // The key is trimmed and parsed, then shifted: key "0" becomes vault 1 and " 3"
            // becomes 4; a non-numeric key, or a payload the codecs cannot decode, is logged as a
            // failure for that vault alone.
            context.writeEncoded(owner, Integer.parseInt(key.trim()) + 1, inventory);
        } catch (Exception broken) {
            context.fail(owner + " vault " + key, broken);
        }
    }
}
