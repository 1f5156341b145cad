/*
 * Drives a scripted server through ServerRun: each test feeds it lines such as joins, item gives,
 * clicks and console or player commands, then asserts on the transcript it returns and on what the
 * run left under plugins/CocoVaults. That includes vault JSON files, gzip backup archives and
 * audit logs. The helper fill builds the common opening of vaults that each hold one stack, and
 * section cuts out what one echoed command printed. The helpers audit and records read the logs
 * and archives back as searchable text. Each test gets its own TempDir, so no state is carried
 * between tests.
 */
package com.zentelio.litelegacy.cocovaults5;

import static com.zentelio.litelegacy.cocovaults5.ServerRun.NO_COOLDOWN;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.STEVE;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /cv admin jobs, from the console and from an op player, and the audit log they leave. */
class AdminJobsTest {

    /**
     * The prompt each destructive command prints the first time it is typed; counting it shows
     * whether a command ran or only asked for confirmation.
     */
    private static final String CONFIRM = "Run the same command again within 15 seconds to confirm.";

    @Test
    void viewInspectForceopenListAndInfo(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        // An audit file with an old date in its name is planted before the run; the last assertion
        // expects it to be gone afterwards.
        Path logs = Files.createDirectories(folder.resolve("plugins/CocoVaults/logs"));
        Files.writeString(logs.resolve("audit-2020-01-01.log"), "old\n");

        // Mod starts with only the view permission, so the first shift-click in its view must
        // leave the vault unchanged; after gaining edit, the second shift-click removes the
        // diamond stack, which is why the later list shows 1/54 instead of 2/54.
        String out = server.run("join Admin op", "join Steve op", "perm Mod cocovaults.admin.view", "join Mod",
                "Steve: /cv 1", "give Steve DIAMOND 64", "give Steve GOLD_INGOT 10", "click Steve 81 shift",
                "click Steve 82 shift", "close Steve", "Steve: /cv rename 1 Ores",
                "Admin: /cv admin inspect Steve 1", "click Admin 0 shift", "close Admin",
                "Mod: /cv admin view Steve 1", "click Mod 0 shift", "close Mod",
                "cv admin list Steve",
                "perm Mod cocovaults.admin.edit", "Mod: /cv admin view Steve 1", "click Mod 0 shift", "close Mod",
                "Admin: /cv admin list Steve",
                "Admin: /cv admin forceopen 2 Steve", "cv admin forceopen 2 Nobody", "cv admin info");

        // Both the op's inspect and the view-only moderator see the read-only notice, and the
        // diamonds still sit in slot 0 after their shift-clicks.
        assertTrue(section(out, "Admin: /cv admin inspect Steve 1").contains("[Admin] CocoVaults » You are viewing this vault in read-only mode."), out);
        assertTrue(section(out, "click Admin 0 shift").contains("[Admin view] 0: DIAMOND x64"), out);
        assertTrue(section(out, "Mod: /cv admin view Steve 1").contains("[Mod] CocoVaults » You are viewing this vault in read-only mode."), out);
        assertTrue(section(out, "click Mod 0 shift").contains("[Mod view] 0: DIAMOND x64"), out);
        // Names, item counts, sizes and dates: untouched by the read-only views, one stack less after the edit.
        assertTrue(Pattern.compile("\\[console] #1 Ores \\| 2/54 \\| \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d").matcher(out).find(), out);
        assertTrue(out.contains("[Admin] #1 Ores | 1/54 | "), out);
        assertTrue(out.contains("[Admin] CocoVaults » Vaults of Steve (1)"), out);
        assertTrue(section(out, "Admin: /cv admin forceopen 2 Steve").contains("[Steve view] Vault #2"), out);
        assertTrue(out.contains("[Admin] CocoVaults » You have forced Steve to open their vault #2."), out);
        assertTrue(out.contains("[console] CocoVaults » The player Nobody is not connected."), out);
        assertTrue(out.contains("[console] Storage: JSON | Serialization: NBT (NBT-API available)"), out);
        assertTrue(out.contains("[console] Loaded vaults: 2 (open: 1)"), out);

        // Audit lines are matched from a "] " onward so the timestamp before them does not matter.
        String audit = audit(server);
        assertTrue(audit.contains("] Admin INSPECT " + STEVE + ":1 (Steve)"), audit);
        assertTrue(audit.contains("] Mod INSPECT " + STEVE + ":1 (Steve)"), audit);
        assertTrue(audit.contains("] Mod VIEW " + STEVE + ":1 (Steve)"), audit);
        assertTrue(audit.contains("] Steve SESSION " + STEVE + ":1 -64 DIAMOND"), audit);
        assertTrue(audit.contains("] Admin FORCEOPEN Steve:2"), audit);
        // Exactly four session, inspect or view lines must exist, so no extra lines of those kinds
        // may be written for this script.
        assertEquals(4, audit.lines().filter(line -> line.contains(" SESSION ") || line.contains(" INSPECT ")
                || line.contains(" VIEW ")).count(), audit);
        assertFalse(Files.exists(logs.resolve("audit-2020-01-01.log")));
    }

    @Test
    void clearAndDeleteKeepABackupOfTheVault(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        String out = server.run(fill("Steve", 1, "DIAMOND", "Steve", 2, "GOLD_INGOT",
                "Admin: /cv admin clear Steve 1", "Admin: /cv admin clear Steve 1",
                "cv admin delete Steve 2", "cv admin delete Steve 2", "cv admin list Steve"));

        // The backup file names are captured from the messages so the archives and the audit
        // entries can be checked against them.
        Matcher cleared = Pattern.compile("\\[Admin] CocoVaults » Emptied vault #1 of Steve\\. Backup: (cleared-Steve-1-\\S+)").matcher(out);
        Matcher deleted = Pattern.compile("\\[console] CocoVaults » Deleted vault #2 of Steve\\. Backup: (deleted-Steve-2-\\S+)").matcher(out);
        assertTrue(cleared.find() && deleted.find(), out);
        // Every clear and delete was typed twice; the first attempt only prompts, and the second
        // one runs.
        assertTrue(out.contains("[Admin] CocoVaults » " + CONFIRM) && out.contains("[console] CocoVaults » " + CONFIRM), out);
        // Clearing keeps vault 1 listed with no items, while deleting removes vault 2 from the
        // list entirely.
        assertTrue(out.contains("[console] #1 - | 0/54 | "), out);
        assertFalse(out.contains("[console] #2 "), out);

        Path vaults = folder.resolve("plugins/CocoVaults/storage/" + STEVE);
        assertTrue(Files.readString(vaults.resolve("vault_1.json")).contains("\"item_count\": 0"));
        assertFalse(Files.exists(vaults.resolve("vault_2.json")));
        List<String> clearedCopy = records(folder.resolve("plugins/CocoVaults/backups/" + cleared.group(1)));
        List<String> deletedCopy = records(folder.resolve("plugins/CocoVaults/backups/" + deleted.group(1)));
        // The trailing comma in "\"items\":1," stops a count such as 10 from matching.
        assertTrue(clearedCopy.size() == 1 && clearedCopy.get(0).contains("\"number\":1,") && clearedCopy.get(0).contains("\"items\":1,"), clearedCopy.toString());
        assertTrue(deletedCopy.size() == 1 && deletedCopy.get(0).contains("\"number\":2,") && deletedCopy.get(0).contains("\"items\":1,"), deletedCopy.toString());
        String audit = audit(server);
        assertTrue(audit.contains("] Admin CLEAR " + STEVE + ":1 (Steve) backup=" + cleared.group(1)), audit);
        assertTrue(audit.contains("] CONSOLE DELETE " + STEVE + ":2 (Steve) backup=" + deleted.group(1)), audit);
    }

    @Test
    void confirmationNeedsTheSameCommandTwiceFromTheSameSenderWithinTheTimeout(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        // Trace: the first three lines each prompt, because a different action resets
        // confirmation; the wait makes the fourth prompt again; Admin's attempt prompts
        // separately; only the last console line deletes, giving five prompts and one deletion.
        String out = server.run(fill("Steve", 1, "DIAMOND",
                "cv admin delete Steve 1", "cv admin clear Steve 1", "cv admin delete Steve 1", // another action starts over
                "wait 310", "cv admin delete Steve 1",                                            // 15 seconds passed
                "Admin: /cv admin delete Steve 1",                                                // counted per sender
                "cv admin delete Steve 1"));

        assertEquals(5, count(out, "CocoVaults » " + CONFIRM), out);
        assertEquals(1, count(out, "Deleted vault #1 of Steve"), out);
        // section searches for "> cv admin delete Steve 1", which the Admin line's echo does not
        // contain, so its fourth match is the final console line.
        assertTrue(section(out, "cv admin delete Steve 1", 4).contains("[console] CocoVaults » Deleted vault #1 of Steve"), out);
        assertFalse(Files.exists(folder.resolve("plugins/CocoVaults/storage/" + STEVE + "/vault_1.json")));
    }

    @Test
    void backupThenRestoreOnePlayerOrEveryone(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        // The backup is taken while each player has one filled vault 1; afterwards Steve gains
        // vault 2 and both players empty their vault 1.
        String first = server.run(fill("Steve", 1, "DIAMOND", "Alex", 1, "GOLD_INGOT",
                "cv admin backup",
                "Steve: /cv 2", "give Steve EMERALD 1", "click Steve 81 shift", "close Steve",
                "Steve: /cv 1", "click Steve 0 shift", "close Steve", "Alex: /cv 1", "click Alex 0 shift", "close Alex"));
        Matcher created = Pattern.compile("\\[console] CocoVaults » Backup created: (manual-\\S+\\.cvbackup\\.gz) \\(2 vaults\\)").matcher(first);
        assertTrue(created.find(), first);
        String file = created.group(1);
        assertEquals(2, records(folder.resolve("plugins/CocoVaults/backups/" + file)).size());
        String name = file.replace(".cvbackup.gz", "");

        // Each restore is typed twice for confirmation; the second pair passes the name without
        // its .cvbackup.gz ending and without a player, so it covers every vault.
        String out = server.run("cv admin restore " + file + " Steve", "cv admin restore " + file + " Steve",
                "cv admin list Steve", "cv admin list Alex",
                "cv admin restore " + name, "cv admin restore " + name, "join Alex op", "Alex: /cv 1");

        assertTrue(out.contains("[console] CocoVaults » This overwrites the vaults of Steve with the copy stored in " + file + "."), out);
        assertTrue(out.contains("[console] CocoVaults » Restored 1 vaults from " + file), out);
        assertTrue(section(out, "cv admin list Steve").contains("(1)\n[console] #1 - | 1/54 | "), out); // vault 2 was not in the copy
        // Alex's vault 1 is still empty after the Steve-only restore, which shows that scope left
        // other players alone.
        assertTrue(section(out, "cv admin list Alex").contains("[console] #1 - | 0/54 | "), out);
        assertTrue(out.contains("[console] CocoVaults » This overwrites every vault with the copy stored in " + file + "."), out);
        assertTrue(out.contains("[console] CocoVaults » Restored 2 vaults from " + file), out);
        assertTrue(section(out, "Alex: /cv 1").contains("[Alex view] 0: GOLD_INGOT x64"), out);
        // Each confirmed restore first saves a pre-restore copy, so two restores leave two files.
        assertEquals(2, server.files("backups", "pre-restore-.*").size());
        String audit = audit(server);
        assertTrue(audit.contains("] CONSOLE BACKUP " + file + " (2)"), audit);
        assertTrue(audit.contains("] CONSOLE RESTORE " + file + " scope=the vaults of Steve vaults=1"), audit);
        assertTrue(audit.contains("] CONSOLE RESTORE " + file + " scope=every vault vaults=2"), audit);
    }

    @Test
    void purgeRemovesEmptyVaultsOrThoseOfPlayersAwayForTheDaysGiven(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        // Both players end up with a filled vault 1 and an empty vault 2 that was only opened and
        // closed.
        server.run(fill("Steve", 1, "DIAMOND", "Alex", 1, "GOLD_INGOT",
                "Steve: /cv 2", "close Steve", "Alex: /cv 2", "close Alex"));
        Path players = folder.resolve("players.yml");
        YamlConfiguration known = YamlConfiguration.loadConfiguration(players.toFile());
        // Alex's last-played time is moved back 100 days directly in players.yml, between 30 and
        // 200, so only the 30-day purge matches Alex.
        for (String id : known.getKeys(false)) {
            if ("Alex".equals(known.getString(id + ".name"))) {
                known.set(id + ".last-played", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100));
            }
        }
        Files.writeString(players, known.saveToString());

        // Trace: purging empty vaults removes both vault 2 files; the 200-day purge matches
        // nobody; the 30-day purge removes Alex's vault 1, leaving only Steve's vault 1 on disk.
        String out = server.run("cv admin purge empty", "cv admin purge empty",
                "cv admin purge inactive 200", "cv admin purge inactive 200",
                "cv admin purge inactive 30", "cv admin purge inactive 30");

        assertTrue(out.contains("[console] CocoVaults » This deletes every empty vault. A backup is created first."), out);
        assertTrue(out.contains("[console] CocoVaults » This deletes the vaults of players inactive for 30 days. A backup is created first."), out);
        assertTrue(section(out, "cv admin purge empty", 2).contains("Removed 2 vaults."), out);
        assertTrue(section(out, "cv admin purge inactive 200", 2).contains("Removed 0 vaults."), out);
        assertTrue(section(out, "cv admin purge inactive 30", 2).contains("Removed 1 vaults."), out);
        Path storage = folder.resolve("plugins/CocoVaults/storage");
        try (Stream<Path> files = Files.walk(storage)) {
            assertEquals(List.of(STEVE + "/vault_1.json"), files.filter(Files::isRegularFile)
                    .map(file -> storage.relativize(file).toString()).collect(Collectors.toList()));
        }
        // Every confirmed purge writes a pre-purge copy, even the one that removes nothing; the
        // counts are sorted, so the order in which files are listed does not matter.
        List<Integer> copies = new ArrayList<>();
        for (Path copy : server.files("backups", "pre-purge-.*")) {
            copies.add(records(copy).size());
        }
        assertEquals(List.of(0, 1, 2), copies.stream().sorted().toList());
        assertTrue(audit(server).contains("] CONSOLE PURGE the vaults of players inactive for 30 days vaults=1 backup="));
    }

    @Test
    void reloadSwitchesStorageWhileAPlayerIsOnline(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, NO_COOLDOWN);
        // Between the two scripts the Storage-Mode line changes from JSON to H2, so the first
        // reload keeps JSON and the second one switches storage while Steve has vault 1 open.
        String out = server.runChangingSettings(
                List.of("join Steve op", "cv admin reload", "Steve: /cv 1", "give Steve DIAMOND 64", "click Steve 81 shift"),
                "Storage-Mode: JSON", "Storage-Mode: H2",
                List.of("cv admin reload", "Steve: /cv 1", "give Steve GOLD_INGOT 5", "click Steve 81 shift",
                        "close Steve", "cv admin info"));

        assertTrue(section(out, "cv admin reload").contains("[console] CocoVaults » Configuration reloaded successfully."), out);
        String switched = section(out, "cv admin reload", 2);
        assertTrue(switched.contains("[console] Switching storage from JSON to H2...")
                && switched.contains("[Steve] CocoVaults » You have closed your vault #1.")
                && switched.contains("[console] CocoVaults » Configuration reloaded successfully."), out);
        // After the switch, vault 1 opens without the diamonds, which stay in the JSON file
        // instead of moving to the new store.
        assertFalse(section(out, "Steve: /cv 1", 2).contains("DIAMOND"), out);
        assertTrue(out.contains("[console] Storage: H2 | "), out);
        Path data = folder.resolve("plugins/CocoVaults");
        assertTrue(Files.readString(data.resolve("storage/" + STEVE + "/vault_1.json")).contains("\"item_count\": 1"));
        assertTrue(Files.exists(data.resolve("storage/data.mv.db")));

        // A fresh run on the same folder reads vault 1 back from the H2 data and finds only the
        // gold.
        String again = server.run("join Steve op", "Steve: /cv 1");
        assertTrue(again.contains("[Steve view] 0: GOLD_INGOT x5") && !again.contains("DIAMOND"), again);
    }

    /** Lines where each owner opens vault n, puts a stack of the material in it and closes it; then the rest. */
    private static String[] fill(Object... steps) {
        // Every setup begins with Admin joining as an op, so the tests can always send Admin
        // commands.
        List<String> lines = new ArrayList<>(List.of("join Admin op"));
        int i = 0;
        // Steps are consumed in triples of owner, vault number and material while the second item
        // is an Integer and the whole triple fits. For example, fill("Steve", 1, "DIAMOND", "cv
        // admin info") yields the join, open, give, click and close lines for Steve and then "cv
        // admin info".
        for (; i + 2 < steps.length && steps[i + 1] instanceof Integer; i += 3) {
            String owner = (String) steps[i];
            lines.addAll(List.of("join " + owner + " op", owner + ": /cv " + steps[i + 1],
                    "give " + owner + " " + steps[i + 2] + " 64", "click " + owner + " 81 shift", "close " + owner));
        }
        // The steps after the triples are passed through unchanged as script lines.
        for (; i < steps.length; i++) {
            lines.add((String) steps[i]);
        }
        return lines.toArray(new String[0]);
    }

    /** What followed the n-th echo of a console line, up to the next line. */
    private static String section(String out, String line, int n) {
        int at = -1;
        for (int i = 0; i < n; i++) {
            // Each search starts one character past the previous match, so the n-th echo is found
            // and not the same one again.
            at = out.indexOf("> " + line + "\n", at + 1);
            assertTrue(at >= 0, "No " + line + " (" + n + ") in\n" + out);
        }
        // The section runs up to the next echoed input line, or to the end of the transcript, and
        // it begins with the echo itself.
        int end = out.indexOf("\n> ", at + 1);
        return out.substring(at, end < 0 ? out.length() : end);
    }

    private static String section(String out, String line) {
        return section(out, line, 1);
    }

    private static String audit(ServerRun server) throws Exception {
        StringBuilder text = new StringBuilder();
        // All audit files are joined into one string, so an assertion does not depend on which
        // file a line landed in.
        for (Path file : server.files("logs", "audit-.*")) {
            text.append(Files.readString(file));
        }
        return text.toString();
    }

    /** The vault lines of a backup archive (its header left out). */
    private static List<String> records(Path file) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8))) {
            // A backup is gzip-compressed UTF-8 text with one JSON line per vault; the header line
            // is recognised by its "format" field and dropped.
            return in.lines().filter(line -> !line.contains("\"format\"")).toList();
        }
    }
}
