/*
 * Converts vault records to and from JSON objects with Gson, for the file layout inherited from
 * FileStorage with the json extension. Owner and number come from the file path when reading, so
 * the player_uuid and vault_id fields written by encode are not consulted by decode.
 */
package com.zentelio.litelegacy.cocovaults5.storage.file;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentelio.litelegacy.cocovaults5.storage.StorageType;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;

import java.nio.file.Path;
import java.util.UUID;

/**
 * Stores each vault as pretty-printed JSON under {@code <root>/<uuid>/vault_<n>.json}.
 */
public final class JsonStorage extends FileStorage {

    /**
     * Pretty printing gives indented output, and disabled HTML escaping writes characters such as
     * < and = literally in names and payloads.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public JsonStorage(final Path root) {
        super(root, "json");
    }

    @Override
    public StorageType type() {
        return StorageType.JSON;
    }

    @Override
    protected VaultRecord decode(final UUID owner, final int number, final String content, final long fileTime) {
        final JsonObject json = JsonParser.parseString(content).getAsJsonObject();
        // Absent or JSON-null fields fall back to size 54, empty data, no name or icon, the file
        // time for last_modified, item count -1 and version 0. A present but non-numeric size
        // makes the getter throw, which read turns into an IOException.
        return new VaultRecord(owner, number,
            intOf(json, "size", 54),
            string(json, "data", ""),
            string(json, "custom_name", null),
            string(json, "custom_icon", null),
            json.has("last_modified") ? json.get("last_modified").getAsLong() : fileTime,
            intOf(json, "item_count", -1),
            json.has("version") ? json.get("version").getAsLong() : 0L);
    }

    @Override
    protected String encode(final VaultRecord record) {
        final JsonObject json = new JsonObject();
        json.addProperty("player_uuid", record.owner().toString());
        json.addProperty("vault_id", record.number());
        json.addProperty("size", record.size());
        // Null data, as in a summary record, is written as an empty string and reads back as empty
        // data, not null.
        json.addProperty("data", record.data() == null ? "" : record.data());
        json.addProperty("last_modified", record.lastModified());
        // Name and icon are left out when unset, which decode reads back as null.
        if (record.name() != null) {
            json.addProperty("custom_name", record.name());
        }
        if (record.icon() != null) {
            json.addProperty("custom_icon", record.icon());
        }
        json.addProperty("item_count", record.itemCount());
        json.addProperty("version", record.version());
        return GSON.toJson(json);
    }

    private static String string(final JsonObject json, final String key, final String fallback) {
        final JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    private static int intOf(final JsonObject json, final String key, final int fallback) {
        final JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }
}
