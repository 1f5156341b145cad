package com.zentelio.litelegacy.cocovaults5.importer;

import static com.zentelio.litelegacy.cocovaults5.ServerRun.NO_COOLDOWN;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.STEVE;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.stub;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.litelegacy.cocovaults5.ServerRun;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code /cv admin import}: each donor's data, written the way the donor writes it, becomes vaults that
 * {@code /cv <n>} shows. The reflective donors run as their stand-in jars in plugins/.
 */
class ImportTest {

    /** Imports, then Steve opens the given vaults one after the other. */
    static String importAndOpen(ServerRun server, String importer, int... vaults) throws Exception {
        // Two fixed lines, then an open and a close per vault, so vaults 1 and 2 give 6 lines.
        String[] lines = new String[vaults.length * 2 + 2];
        lines[0] = "cv admin import " + importer;
        // Steve joins only after the import, so his data is imported while he is offline.
        lines[1] = "join Steve op";
        for (int i = 0; i < vaults.length; i++) {
            lines[2 + i * 2] = "Steve: /cv " + vaults[i];
            lines[3 + i * 2] = "close Steve";
        }
        return server.run(lines);
    }

    static void contains(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "Missing: " + part + "\n" + out);
        }
    }

    /** A Bukkit object stream holding one object. */
    static byte[] objectStream(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /** A Bukkit object stream of a slot count and then each slot, as PlayerVaultsX and CocoVaults 3 wrote it. */
    static byte[] slotStream(ItemStack... slots) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(slots.length);
            for (ItemStack slot : slots) {
                out.writeObject(slot);
            }
        }
        return bytes.toByteArray();
    }

    /** Runs one statement on an H2 file database, with the H2 that the donor's jar carries. */
    static void sql(Path jar, Path database, String statement, Object... values) throws Exception {
        // With the platform loader as parent, the test classpath cannot supply H2, so the file is
        // written by the same H2 the donor jar reads it with.
        try (URLClassLoader h2 = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // The driver is built directly, because DriverManager hands out only drivers visible
            // to the caller's class loader.
            Driver driver = (Driver) h2.loadClass("org.h2.Driver").getDeclaredConstructor().newInstance();
            try (Connection connection = driver.connect("jdbc:h2:" + database.toAbsolutePath(), new Properties());
                 PreparedStatement prepared = connection.prepareStatement(statement)) {
                for (int i = 0; i < values.length; i++) {
                    // JDBC parameters count from 1.
                    prepared.setObject(i + 1, values[i]);
                }
                prepared.execute();
            }
        }
    }

    @Test
    void playerVaultsXCardboardBoxAndBukkitPayloads(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        // CardboardBox: a slot count, then each slot as length-prefixed gzipped NBT, a single 0 for an empty one.
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(box)) {
            ByteArrayOutputStream nbt = new ByteArrayOutputStream();
            BinaryTagIO.writer().write(CompoundBinaryTag.builder().putString("id", "minecraft:diamond")
                    .putByte("Count", (byte) 5).build(), nbt, BinaryTagIO.Compression.GZIP);
            out.writeInt(2);
            out.writeInt(1);
            // Slot 0 is left empty, so the diamonds appear in slot 1 of the view.
            out.write(0);
            out.writeInt(nbt.size());
            out.write(nbt.toByteArray());
        }
        Path file = folder.resolve("plugins/PlayerVaults/newvaults/" + STEVE + ".yml");
        Files.createDirectories(file.getParent());
        // The MIME encoder wraps with CRLF, and re-indenting each break keeps the Base64 inside
        // the YAML block scalar. vault2 is a plain one-line Bukkit slot stream, so one file tests
        // both payload kinds.
        Files.writeString(file, "vault1: |-\n  " + Base64.getMimeEncoder().encodeToString(box.toByteArray()).replace("\r\n", "\n  ")
                + "\nvault2: " + Base64.getEncoder().encodeToString(slotStream(new ItemStack(Material.GOLD_INGOT, 7))) + "\n");

        String out = importAndOpen(server, "PlayerVaultsX", 1, 2);
        contains(out, "Vaults imported: 2", "Players processed: 1", "[Steve view] 1: DIAMOND x5",
                "[Steve view] 0: GOLD_INGOT x7");
    }

    @Test
    void cocoVaults3JsonFilesKeyedFromZero(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The slot stream is gzipped before it is Base64-encoded into the JSON.
        try (GZIPOutputStream gzip = new GZIPOutputStream(payload)) {
            gzip.write(slotStream(new ItemStack(Material.EMERALD, 3)));
        }
        Path file = folder.resolve("plugins/CocoVaults/vaults/" + STEVE + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"vaults\": {\"2\": {\"inventory\": \""
                + Base64.getEncoder().encodeToString(payload.toByteArray()) + "\"}}}");

        // The JSON key "2" opens as vault 3 because the keys count from zero.
        contains(importAndOpen(server, "legacy", 3), "Vaults imported: 1", "[Steve view] 0: EMERALD x3");
    }

    @Test
    void axVaultsRowsThroughItsDatabase(@TempDir Path folder) throws Exception {
        Path jar = stub("axvaults", "AxVaults.jar");
        ServerRun server = new ServerRun(folder, NO_COOLDOWN, jar);
        // The path has no extension because H2 adds .mv.db. The AxVaults jar opens this same path
        // in its data folder, so it sees these rows.
        Path database = folder.resolve("plugins/AxVaults/data");
        // The table is created before the server starts, and the jar's CREATE TABLE IF NOT EXISTS
        // then leaves these rows in place.
        sql(jar, database, "CREATE TABLE axvaults_data (id INT, uuid VARCHAR(36), storage BLOB)");
        // The null first element leaves slot 0 empty, so the diamonds show in slot 1.
        sql(jar, database, "INSERT INTO axvaults_data VALUES (2, ?, ?)", STEVE.toString(),
                objectStream(new ItemStack[]{null, new ItemStack(Material.DIAMOND, 4)}));

        contains(importAndOpen(server, "AxVaults", 2), "Vaults imported: 1", "[Steve view] 1: DIAMOND x4");
    }

    @Test
    void enderVaultsThroughItsDataStorage(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN, stub("endervaults", "EnderVaults.jar"));
        Path file = folder.resolve("plugins/EnderVaults/data/" + STEVE + ".yml");
        Files.createDirectories(file.getParent());
        // The vault number comes from order: 4, not from the key a1, so vault 4 is the one opened.
        Files.writeString(file, "vaults:\n  a1:\n    size: 27\n    order: 4\n    contents: "
                + Base64.getEncoder().encodeToString(objectStream(new ItemStack[]{new ItemStack(Material.IRON_INGOT, 12)})) + "\n");

        contains(importAndOpen(server, "EnderVaults", 4), "Vaults imported: 1", "[Steve view] 0: IRON_INGOT x12");
    }

    @Test
    void fairyVaultsNumberedInRowOrder(@TempDir Path folder) throws Exception {
        Path jar = stub("fairyvaults", "FairyVaults.jar");
        ServerRun server = new ServerRun(folder, NO_COOLDOWN, jar);
        Path database = folder.resolve("plugins/FairyVaults/data");
        sql(jar, database, "CREATE TABLE vault_users (id INT, player_id VARCHAR(36))");
        sql(jar, database, "CREATE TABLE vaults (id INT, user_id INT, items BLOB)");
        // User row 7 ties the vaults below to Steve through vaults.user_id.
        sql(jar, database, "INSERT INTO vault_users VALUES (7, ?)", STEVE.toString());
        // Rows 10 and 11 become vaults 1 and 2 by row order, not by their ids.
        sql(jar, database, "INSERT INTO vaults VALUES (10, 7, ?)", objectStream(new ItemStack[]{new ItemStack(Material.STONE, 2)}));
        sql(jar, database, "INSERT INTO vaults VALUES (11, 7, ?)", objectStream(new ItemStack[]{new ItemStack(Material.COAL, 9)}));
        // Row 12 does not read as an object stream, so it is reported with its row id and counted
        // as a failure while the other rows still import.
        sql(jar, database, "INSERT INTO vaults VALUES (12, 7, ?)", "not an inventory".getBytes());

        contains(importAndOpen(server, "FairyVaults", 1, 2), "Vaults imported: 2", "Failures: 1",
                "skipped FairyVaults vault 12 of " + STEVE + ": Not a serialized VirtualInventory",
                "[Steve view] 0: STONE x2", "[Steve view] 0: COAL x9");
    }

    @Test
    void aBrokenEntryIsSkippedAndCounted(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        Path file = folder.resolve("plugins/PlayerVaults/vaults/" + STEVE + ".yml");
        Files.createDirectories(file.getParent());
        // vault2 holds Base64 that does not read as a slot stream, so it is skipped and counted
        // while vault1 still imports.
        Files.writeString(file, "vault1: " + Base64.getEncoder().encodeToString(slotStream(new ItemStack(Material.APPLE, 2)))
                + "\nvault2: bm90IGEgdmF1bHQ=\n");

        contains(importAndOpen(server, "PlayerVaultsX", 1), "Vaults imported: 1", "Failures: 1",
                "skipped " + STEVE + " vault2", "[Steve view] 0: APPLE x2");
    }

    @Test
    void importWithoutANameListsTheFiveWithTheirStatus(@TempDir Path folder) throws Exception {
        // Only the EnderVaults jar is in plugins/ and no donor files exist, so EnderVaults alone
        // is Available.
        String out = new ServerRun(folder, "", stub("endervaults", "EnderVaults.jar")).run("cv admin import");

        contains(out, "- PlayerVaultsX (Not available)", "- AxVaults (Not available)", "- EnderVaults (Available)",
                "- FairyVaults (Not available)", "- CocoVaults3 (Not available)");
    }
}
