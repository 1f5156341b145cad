/*
 * Runs a scripted server with a PlaceholderAPI jar in its plugins folder and searches the
 * collected console and chat output. The first test fills two vaults, renames one and asks
 * PlaceholderAPI to parse every %cocovaults_…% placeholder. The second sets a message template
 * through the Settings text and checks that its placeholders resolve when a vault opens.
 */
package com.zentelio.litelegacy.cocovaults5.hook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.litelegacy.cocovaults5.ServerRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The %cocovaults_…% expansion, with the PlaceholderAPI stand-in jar in plugins/. */
class PlaceholderTest {

    static final Path PAPI = ServerRun.stub("placeholderapi", "PlaceholderAPI.jar");

    @Test
    void papiParseReadsTheVaults(@TempDir Path folder) throws Exception {
        String all = "%cocovaults_max_vaults% %cocovaults_available_vaults% %cocovaults_used_vaults%"
                + " %cocovaults_items_2% %cocovaults_free_2% %cocovaults_size_1% %cocovaults_name_1%";
        String out = new ServerRun(folder, ServerRun.NO_COOLDOWN, PAPI).run(
                "join Steve", "perm Steve cocovaults.open", "perm Steve cocovaults.rename",
                "perm Steve cocovaults.quantity.3", "perm Steve cocovaults.unlocked.5",
                "Steve: /cv 1", "give Steve DIAMOND 64", "click Steve 54 shift", "close Steve",
                "Steve: /cv 2", "give Steve GOLD_INGOT 10", "give Steve IRON_INGOT 5",
                "click Steve 54 shift", "click Steve 55 shift", "close Steve",
                "Steve: /cv rename 1 Treasure",
                // The first request starts reading the summaries; the second one sees them.
                "papi parse Steve " + all, "papi parse Steve " + all);

        // Traced from the script: quantity.3 gives a maximum of 3, and two vaults hold items.
        // Vault 2 got two stacks, so 27 slots leave 25 free. Vault 1 is 27 slots and is named
        // Treasure.
        assertTrue(out.contains("[console] 3 4 2 2 25 27 Treasure"), out);
    }

    @Test
    void aMessageTemplateResolvesPlaceholders(@TempDir Path folder) throws Exception {
        // The Settings text replaces only Opened-Vault. {vault} is filled in by the plug-in, while
        // the %…% parts go through PlaceholderAPI.
        String out = new ServerRun(folder, """
                Messages:
                  Opened-Vault: "<green>Vault #{vault} of %cocovaults_max_vaults%, %cocovaults_size_1% slots."
                """, PAPI).run("join Steve", "perm Steve cocovaults.open", "perm Steve cocovaults.quantity.2",
                "Steve: /cv 1");

        // quantity.2 makes the maximum 2, and the line arrives prefixed and addressed to Steve.
        assertTrue(out.contains("[Steve] CocoVaults » Vault #1 of 2, 27 slots."), out);
    }
}
