/*
 * Exercises storage through whole server runs: migration between the JSON, H2 and YAML backends
 * behind a three-step confirmation, background saving and unloading, scheduled backups, cache
 * eviction and the item codecs. Assertions read both the console output and the files under
 * plugins/CocoVaults. Between runs, ServerRun.setting edits Settings.yml to switch backend or
 * codec; it asserts that the line exists, so the first run must have written those keys. One
 * method polls a vault file from another thread while the server runs.
 */
package com.zentelio.litelegacy.cocovaults5;

import static com.zentelio.litelegacy.cocovaults5.ServerRun.STEVE;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.count;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Migration, the background saves and eviction, the storage backends and the item codecs, on the stand-in server. */
class StorageJobsTest {

    /**
     * Two console lines in one string, separated when run joins its lines with newlines. Slot 81
     * is the hotbar's first slot for Steve's 54-slot vault, so the 64 diamonds go to vault slot 0.
     */
    private static final String PUT_DIAMONDS = "give Steve DIAMOND 64\nclick Steve 81 shift";

    @Test
    void migrateCarriesAVaultFromJsonToH2ToYamlAfterThreeConfirmations(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "");
        Path data = folder.resolve("plugins/CocoVaults");

        // Another action in between starts the count again.
        String json = server.run("join Steve op", "Steve: /cv 1", PUT_DIAMONDS, "close Steve",
                "cv admin migrate JSON H2", "cv admin migrate JSON YAML", "cv admin migrate JSON H2",
                "cv admin migrate JSON H2", "cv admin migrate JSON H2", "wait 20");
        // The first JSON H2 gets 1/3, and JSON YAML differs, so it starts over at 1/3. The three
        // JSON H2 that follow go 1/3, 2/3 and then start: three 1/3, one 2/3 and a single start.
        assertEquals(3, count(json, "Confirmations: [1/3]"), json);
        assertEquals(1, count(json, "Confirmations: [2/3]"), json);
        assertEquals(1, count(json, "MIGRATION STARTED"), json);
        assertTrue(json.contains("[console] ✓ Data collected: 1 vaults"), json);
        assertTrue(json.contains("[console] [||||||||||||||||||||] 1/1 (100.0%)"), json);
        assertTrue(json.contains("[console] Total migrated: 1 vaults"), json);
        assertTrue(json.contains("[console] The current storage mode is still JSON"), json);
        // The H2 database, the H2 library jar in libraries and a pre-migration backup all appear,
        // while the storage mode stays JSON until Settings.yml is edited.
        assertTrue(Files.exists(data.resolve("storage/data.mv.db")));
        assertEquals(1, server.files("libraries", "h2-.*\\.jar").size());
        assertEquals(1, server.files("backups", "pre-migrate-h2-.*\\.cvbackup\\.gz").size());

        // H2 reads the migrated vault and writes a change, then hands it on to YAML.
        server.setting("Storage-Mode: JSON", "Storage-Mode: H2");
        String h2 = server.run("join Steve op", "Steve: /cv 1", "give Steve GOLD_INGOT 10", "click Steve 81 shift",
                "close Steve", "cv admin migrate H2 YAML", "cv admin migrate H2 YAML", "cv admin migrate H2 YAML",
                "wait 20");
        // "storage: H2)" in the start-up output shows this run used H2, so the diamonds come from
        // the migrated copy.
        assertTrue(h2.contains("storage: H2)"), h2);
        assertTrue(h2.contains("[Steve view] 0: DIAMOND x64"), h2);
        assertTrue(h2.contains("[console] Total migrated: 1 vaults"), h2);

        server.setting("Storage-Mode: H2", "Storage-Mode: YAML");
        String yaml = server.run("join Steve op", "Steve: /cv 1", "give Steve EMERALD 3", "click Steve 81 shift",
                "close Steve");
        assertTrue(yaml.contains("storage: YAML)"), yaml);
        assertTrue(yaml.contains("[Steve view] 1: GOLD_INGOT x10"), yaml);
        // Under YAML, vault 1 sits in a folder named by Steve's UUID; diamonds, gold and emeralds
        // make an item count of 3.
        String stored = Files.readString(data.resolve("storage/" + STEVE + "/vault_1.yml"));
        assertTrue(stored.contains("item_count: 3"), stored);
    }

    @Test
    void migrateRefusesACopyThatCameOutShort(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "");
        // The same vault twice, under the lower- and the upper-case spelling of its owner's folder.
        Path storage = folder.resolve("plugins/CocoVaults/storage");
        // Both files describe vault 1 of one owner, so collection finds two entries while YAML can
        // end up with only one. The migration compares the counts and fails instead of completing.
        for (String owner : List.of(STEVE.toString(), STEVE.toString().toUpperCase())) {
            Files.createDirectories(storage.resolve(owner));
            Files.writeString(storage.resolve(owner + "/vault_1.json"), "{\"size\": 27, \"data\": \"\"}");
        }

        String out = server.run("cv admin migrate JSON YAML", "cv admin migrate JSON YAML",
                "cv admin migrate JSON YAML", "wait 20");
        assertTrue(out.contains("[console] ✓ Data collected: 2 vaults"), out);
        assertTrue(out.contains("[console] ✗ MIGRATION ERROR"), out);
        assertTrue(out.contains("The operation failed: Only 1 of 2 vaults reached YAML."), out);
        assertFalse(out.contains("MIGRATION COMPLETED"), out);
    }

    @Test
    void worldSaveAndAutoSaveWriteAnOpenVaultAndQuittingSavesAndUnloads(@TempDir Path folder) throws Exception {
        // An interval of 200 gives the auto-saves at ticks 200 and 400 that the next comment
        // counts on.
        ServerRun server = new ServerRun(folder, "Plugin-Settings: {Cache-Settings: {Auto-Save-Interval: 200}}");
        Path file = folder.resolve("plugins/CocoVaults/storage/" + STEVE + "/vault_1.json");

        // Lines run on ticks, the auto-save at ticks 200 and 400: one stack is in when `save` runs,
        // two by tick 200, three when Steve quits; the vault stays open throughout.
        CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> {
            // The run goes on another thread so this one can watch the vault file while the server
            // is still up.
            try {
                return server.run("join Steve op", "Steve: /cv 1", PUT_DIAMONDS, "save", "wait 100",
                        "give Steve GOLD_INGOT 10", "click Steve 81 shift", "wait 150",
                        "give Steve EMERALD 3", "click Steve 81 shift", "quit Steve", "cv admin info");
            } catch (Exception error) {
                // A Supplier cannot throw checked exceptions, so a failure is wrapped and comes
                // back out of join.
                throw new CompletionException(error);
            }
        });
        // Distinct item_count values in the order read; a value read again is not added twice in a
        // row.
        List<String> seen = new ArrayList<>();
        while (!run.isDone()) {
            // The file is absent until the first save, and itemCount gives null for a failed read;
            // both are skipped.
            String count = Files.exists(file) ? itemCount(file) : null;
            if (count != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(count))) {
                seen.add(count);
            }
            Thread.sleep(20);
        }
        String out = run.join();
        // Only the first two values are fixed: 1 from the save line and 2 from the auto-save while
        // the vault was open. subList ignores any that follow.
        assertEquals(List.of("1", "2"), seen.subList(0, 2), out);
        assertTrue(out.contains("[console] Loaded vaults: 0 (open: 0)"), out);
        // Unloaded on quit, so the last stack can only have been written then.
        assertEquals("3", itemCount(file));
    }

    @Test
    void scheduledBackupsAppearAndArePrunedToKeep(@TempDir Path folder) throws Exception {
        // Ten minutes are 12000 ticks at 20 a second. tickMillis(0) drops the 50 ms per tick,
        // without which the 36100 ticks waited below would take 1805 s.
        ServerRun server = new ServerRun(folder, "Plugin-Settings: {Backups: {Interval-Minutes: 10, Keep: 2}}")
                .tickMillis(0);

        // Three intervals of 12000 ticks: three automatic backups, the oldest pruned.
        server.run("join Steve op", "Steve: /cv 1", PUT_DIAMONDS, "close Steve", "wait 36100");
        // Keep: 2 leaves two of the three auto- files.
        assertEquals(2, server.files("backups", "auto-.*").size());
    }

    @Test
    void anIdleVaultIsEvictedAndReadFromStorageAgain(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "Plugin-Settings: {Cache-Settings: {TTL-Seconds: 60}}");

        // The reload restarts the timers: the next eviction pass comes 1200 ticks (60 s) after it.
        String out = server.run("join Steve op", "Steve: /cv 1", PUT_DIAMONDS, "close Steve", "wait 20",
                "cv admin reload", "cv admin info", "wait 1210", "cv admin info", "Steve: /cv 1");
        int evicted = out.indexOf("[console] Loaded vaults: 0 (open: 0)");
        // The info right after the reload still counts the closed vault as loaded.
        assertTrue(out.indexOf("[console] Loaded vaults: 1 (open: 0)") > 0, out);
        // The diamonds must be shown after the unload report, so they come from a fresh read of
        // storage, not from the first open.
        assertTrue(evicted > 0 && out.indexOf("[Steve view] 0: DIAMOND x64", evicted) > evicted, out);
    }

    @Test
    void aVaultSavedAsNbtOpensUnderBase64AndADamagedOneIsRefusedUntouched(@TempDir Path folder) throws Exception {
        // Cross-Server is asked for with the JSON backend, so the start-up notice that it stays
        // off can be checked.
        ServerRun server = new ServerRun(folder, "Plugin-Settings: {Cross-Server: true}");
        Path vault = folder.resolve("plugins/CocoVaults/storage/" + STEVE + "/vault_1.json");

        String nbt = server.run("join Steve op", "Steve: /cv 1", PUT_DIAMONDS, "close Steve");
        assertTrue(nbt.contains("Cross-Server needs MySQL, MariaDB or Redis; it stays off with JSON."), nbt);
        // payloadStart strips Base64 and the outer GZIP and reads the first two bytes of the
        // payload the NBT codec wrote.
        assertEquals("1f8b", payloadStart(vault));

        server.setting("Serialization-Type: NBT", "Serialization-Type: Base64");
        Path damaged = vault.resolveSibling("vault_2.json");
        // Vault 2 gets a data string that is expected to be unreadable. Its bytes are kept to
        // prove that the refusal left the file as it was.
        Files.writeString(damaged, "{\"size\": 27, \"data\": \"bm90IGd6aXA=\"}");
        byte[] before = Files.readAllBytes(damaged);
        String base64 = server.run("join Steve op", "Steve: /cv 1", "give Steve GOLD_INGOT 10",
                "click Steve 81 shift", "close Steve", "Steve: /cv 2");
        // The vault written under NBT still opens with Base64 selected.
        assertTrue(base64.contains("[Steve view] 0: DIAMOND x64"), base64);
        // Closing after the gold was added rewrote the payload, and its start now differs from the
        // NBT one.
        assertEquals("aced", payloadStart(vault));
        assertTrue(base64.contains("[Steve] CocoVaults » Vault #2 could not be read safely, so it was left untouched."),
                base64);
        assertArrayEquals(before, Files.readAllBytes(damaged));
    }

    private static String itemCount(Path file) {
        try {
            Matcher count = Pattern.compile("\"item_count\": (\\d+)").matcher(Files.readString(file));
            return count.find() ? count.group(1) : null;
        } catch (Exception replacedMeanwhile) {
            return null;
        }
    }

    /** The first two bytes of a JSON vault's items, once Base64 and GZIP are taken off. */
    private static String payloadStart(Path file) throws Exception {
        // Takes the first data string; assertTrue fails here when the file has none.
        Matcher data = Pattern.compile("\"data\": \"([^\"]+)\"").matcher(Files.readString(file));
        assertTrue(data.find());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data.group(1))))) {
            return HexFormat.of().formatHex(in.readNBytes(2));
        }
    }
}
