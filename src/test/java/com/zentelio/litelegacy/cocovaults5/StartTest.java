/*
 * Checks the start-up path: the plug-in reports that it is enabled, and the items an op puts in a
 * vault are there again when a new server process starts on the same folder.
 */
package com.zentelio.litelegacy.cocovaults5;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the plug-in enables in the stand-in server, and a vault's items outlive a restart. */
class StartTest {

    @Test
    void itemsPutInAVaultAreThereAfterARestart(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "");

        // Raw slot 81 is the hotbar's first slot, so Steve's vault 1 has 54 slots (81 − 27).
        // Shift-clicks on 81 and 82 move the diamonds and gold into vault slots 0 and 1.
        String first = server.run("join Steve op", "Steve: /cv 1", "give Steve DIAMOND 64",
                "give Steve GOLD_INGOT 10", "click Steve 81 shift", "click Steve 82 shift", "close Steve");
        assertTrue(first.contains("CocoVaults enabled"), first);
        assertTrue(first.contains("[Steve view] 0: DIAMOND x64"), first);

        String second = server.run("join Steve op", "Steve: /cv 1");
        assertTrue(second.contains("[Steve view] 0: DIAMOND x64"), second);
        assertTrue(second.contains("[Steve view] 1: GOLD_INGOT x10"), second);
    }
}
