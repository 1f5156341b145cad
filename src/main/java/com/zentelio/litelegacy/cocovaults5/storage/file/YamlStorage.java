/*
 * Converts vault records to and from YAML text through Bukkit's YamlConfiguration, for the
 * inherited file layout with the yml extension, using the same keys and defaults as the JSON
 * backend.
 */
package com.zentelio.litelegacy.cocovaults5.storage.file;

import com.zentelio.litelegacy.cocovaults5.storage.StorageType;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stores each vault as YAML under {@code <root>/<uuid>/vault_<n>.yml}.
 */
public final class YamlStorage extends FileStorage {

    public YamlStorage(final Path root) {
        super(root, "yml");
    }

    @Override
    public StorageType type() {
        return StorageType.YAML;
    }

    @Override
    protected VaultRecord decode(final UUID owner, final int number, final String content, final long fileTime)
        throws Exception {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(content);
        // isString guards name and icon, so a non-string value such as a number reads as no name
        // instead of its text form; the other keys use the getter defaults, e.g. a missing size
        // gives 54 and a missing version gives 0.
        return new VaultRecord(owner, number,
            yaml.getInt("size", 54),
            yaml.getString("data", ""),
            yaml.isString("custom_name") ? yaml.getString("custom_name") : null,
            yaml.isString("custom_icon") ? yaml.getString("custom_icon") : null,
            yaml.getLong("last_modified", fileTime),
            yaml.getInt("item_count", -1),
            yaml.getLong("version", 0L));
    }

    @Override
    protected String encode(final VaultRecord record) {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("player_uuid", record.owner().toString());
        yaml.set("vault_id", record.number());
        yaml.set("size", record.size());
        // Null data is written as an empty string, so a record without a payload saves and reloads
        // with empty data.
        yaml.set("data", record.data() == null ? "" : record.data());
        yaml.set("last_modified", record.lastModified());
        // A null value leaves the key out, which reads back as null.
        yaml.set("custom_name", record.name());
        yaml.set("custom_icon", record.icon());
        yaml.set("item_count", record.itemCount());
        yaml.set("version", record.version());
        return yaml.saveToString();
    }
}
