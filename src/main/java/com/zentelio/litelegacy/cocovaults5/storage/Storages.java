/*
 * Builds the one Storage backend for a given StorageType, resolving each backend's location
 * against the data folder. JSON and YAML both use the settings' file route as their root
 * directory. H2 gets its own file path, the libraries object and the logs' warn method as a
 * callback.
 */
package com.zentelio.litelegacy.cocovaults5.storage;

import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.zentelio.litelegacy.cocovaults5.storage.file.JsonStorage;
import com.zentelio.litelegacy.cocovaults5.storage.file.YamlStorage;
import com.zentelio.litelegacy.cocovaults5.storage.sql.SqlStorage;
import com.zentelio.litelegacy.cocovaults5.util.Libraries;
import com.zentelio.litelegacy.cocovaults5.util.Logs;

import java.nio.file.Path;

public final class Storages {

    private Storages() {
    }

    public static Storage create(final StorageType type, final Settings settings, final Path dataFolder,
                                 final Libraries libraries, final Logs logs) {
        return switch (type) {
            case JSON -> new JsonStorage(dataFolder.resolve(settings.fileRoute()));
            case YAML -> new YamlStorage(dataFolder.resolve(settings.fileRoute()));
            case H2 -> SqlStorage.h2(dataFolder.resolve(settings.h2File()), libraries, logs::warn);
            // Reached only for a constant that has no case above; the exception message is the
            // constant's name.
            default -> throw new IllegalArgumentException(type.name());
        };
    }
}
