/*
 * Runs the H2 storage end to end. It builds Settings from the bundled Settings.yml with
 * Storage-Mode set to H2, then creates a Storage with Storages.create. The Libraries it gets
 * unpacks H2 into the test folder. It checks save, load, list, count, forEach and delete, then
 * closes and reopens the same database to prove the data was written to disk.
 */
package com.zentelio.litelegacy.cocovaults5.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.zentelio.litelegacy.cocovaults5.util.Libraries;
import com.zentelio.litelegacy.cocovaults5.util.Logs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Storage-Mode H2, with H2 unpacked from the packed library by util.Libraries. */
class H2StorageTest {

    @Test
    void h2StoresVaultsAndFindsThemAfterReopening(@TempDir Path data) throws Exception {
        // H2 must not be on the test class path, so a working database afterwards shows the driver
        // came in through Libraries.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.h2.Driver"));
        Settings settings = settings();
        Logs logs = new Logs(Logger.getLogger("CocoVaults"), "CocoVaults");
        UUID owner = UUID.randomUUID();

        // Both storages are created and closed inside the Libraries scope, so the unpacked driver
        // stays available for the reopen.
        try (Libraries libraries = new Libraries(data.resolve("libraries"))) {
            Storage storage = Storages.create(settings.storage(), settings, data, libraries, logs);
            storage.open();
            storage.save(new VaultRecord(owner, 1, 27, "first", "Tools", "CHEST", 1000L, 3, 1L), 0);
            // The null fifth and sixth fields check that the storage accepts nulls there.
            storage.save(new VaultRecord(owner, 2, 54, "second", null, null, 2000L, 1, 1L), 0);

            VaultRecord first = storage.load(owner, 1);
            assertEquals("first", first.data());
            assertEquals("Tools", first.name());
            assertEquals(27, first.size());
            // A vault never saved gives null, not an exception.
            assertNull(storage.load(owner, 3));
            List<VaultRecord> listed = storage.list(owner);
            assertEquals(List.of(1, 2), listed.stream().map(VaultRecord::number).toList());
            // list returns the owner's vaults in number order but without their data, unlike load.
            assertNull(listed.get(0).data());
            assertEquals(2, storage.count());
            List<String> visited = new ArrayList<>();
            // forEach hands over every record with its data, here vault 1 then vault 2.
            storage.forEach(record -> visited.add(record.data()));
            assertEquals(List.of("first", "second"), visited);
            assertTrue(storage.delete(owner, 2));
            // Deleting a vault that is already gone returns false instead of failing.
            assertFalse(storage.delete(owner, 2));
            storage.close();

            // The database lives in storage/data.mv.db under the data folder, the file H2 writes
            // for that path.
            assertTrue(Files.exists(data.resolve("storage/data.mv.db")));
            Storage reopened = Storages.create(settings.storage(), settings, data, libraries, logs);
            reopened.open();
            // One record left after the reopen, because vault 2 was deleted before the close.
            assertEquals(1, reopened.count());
            assertEquals("first", reopened.load(owner, 1).data());
            reopened.close();
        }
    }

    /** The Settings.yml template with Storage-Mode H2. */
    private static Settings settings() throws Exception {
        // Loads Settings.yml from the test class path and changes only the storage mode. The check
        // on settings.storage() makes a moved or renamed key fail here instead of deeper in the
        // test.
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = H2StorageTest.class.getResourceAsStream("/Settings.yml")) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        yaml.set("Plugin-Settings.Storage-Mode", "H2");
        Settings settings = Settings.from(yaml);
        assertEquals(StorageType.H2, settings.storage());
        return settings;
    }
}
