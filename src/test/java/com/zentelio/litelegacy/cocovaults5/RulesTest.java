/*
 * Checks the rules that decide whether a vault may be opened and what it may hold: world, gamemode
 * and cooldown limits with their bypass, the permissions that grant vaults and size them, the item
 * blacklist across each way an item can move, and two viewers on one open vault. As in
 * PlayerJobsTest, console lines go into a fresh server through ServerRun, and a second run on the
 * same folder checks what was saved.
 */
package com.zentelio.litelegacy.cocovaults5;

import static com.zentelio.litelegacy.cocovaults5.PlayerJobsTest.OPEN;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.NO_COOLDOWN;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.inOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the player jobs rest on, played through the stand-in server. */
class RulesTest {

    @Test
    void restrictionsStopOpeningUnlessBypassed(@TempDir Path folder) throws Exception {
        // Each refusal is met alone: the disabled world, then creative mode in a normal world,
        // then a survival open that succeeds. Reopening straight after closing falls inside the
        // 60000 cooldown. cocovaults.bypass.restrictions then lets Alice open vault 1 even back in
        // Nether_Town.
        String out = new ServerRun(folder, """
                Plugin-Settings:
                  Vault-Settings:
                    Open-Cooldown: 60000
                    Disabled-Worlds: [Nether_Town]
                    Blocked-Gamemodes: [creative]
                """).run("join Alice", OPEN, "perm Alice cocovaults.quantity.1",
                "world Alice Nether_Town", "Alice: /cv 1", "world Alice world", "gamemode Alice creative", "Alice: /cv 1",
                "gamemode Alice survival", "Alice: /cv 1", "close Alice", "Alice: /cv 1",
                "perm Alice cocovaults.bypass.restrictions", "world Alice Nether_Town", "Alice: /cv 1");

        // The last "> Alice: /cv 1" anchor is the echo of the final command, so the success after
        // it is the bypassed open.
        inOrder(out, "[Alice] CocoVaults » Vaults cannot be opened in this world.",
                "[Alice] CocoVaults » Vaults cannot be opened in creative mode.",
                "[Alice] CocoVaults » You have opened your vault #1.", "You have closed your vault #1.",
                "[Alice] CocoVaults » Please wait a moment before opening another vault.",
                "> Alice: /cv 1", "[Alice] CocoVaults » You have opened your vault #1.");
    }

    @Test
    void permissionsGiveTheVaultsAndTheirSizes(@TempDir Path folder) throws Exception {
        // Before OPEN the command itself is refused, and with OPEN but no quantity vault 1 is
        // refused. quantity.2 grants vaults 1 and 2, and unlocked.7 adds vault 7 alone, so vault 3
        // stays refused; /cv 0 fails the number check. size.18 gives vault 7 18 slots, while
        // size.2.45 gives vault 2 45.
        String out = new ServerRun(folder, NO_COOLDOWN).run("join Alice", "Alice: /cv 1", OPEN, "Alice: /cv 1",
                "perm Alice cocovaults.quantity.2", "perm Alice cocovaults.unlocked.7", "perm Alice cocovaults.size.18",
                "perm Alice cocovaults.size.2.45", "give Alice STONE",
                "Alice: /cv 0", "Alice: /cv 3", "Alice: /cv 7", "close Alice", "Alice: /cv 2");

        // The hotbar's first slot follows the vault: raw slot size + 27.
        inOrder(out, "[Alice] CocoVaults » You do not have permission to execute this command.",
                "[Alice] CocoVaults » You do not have permission to open this vault.",
                "[Alice] CocoVaults » The vault ID must be a valid number greater than 0.",
                "[Alice] CocoVaults » You do not have permission to open this vault.",
                "[Alice view] Vault #7", "[Alice view] 45: STONE x1", "You have opened your vault #7.",
                "[Alice view] Vault #2", "[Alice view] 72: STONE x1", "You have opened your vault #2.");
    }

    @Test
    void blacklistedItemsStayOutOnClickDragAndClose(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "Blacklist: [TNT]");
        String blocked = "[Alice] CocoVaults » The item TNT is blacklisted and cannot be stored in vaults.";

        // With a 27-slot vault, TNT lands in hotbar slot 54 and the diamonds in 55. The TNT is
        // tried by shift-click, by a number-key swap into slot 3, by placing it from the cursor at
        // slot 0 and by a drag over slots 1 and 2. A drag over Alice's own slots 60 and 61 is
        // allowed and splits the four into two and two.
        String first = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "Alice: /cv 1",
                "give Alice TNT 4", "give Alice DIAMOND 2",
                "click Alice 54 shift", "click Alice 3 number 0", "click Alice 54", "click Alice 0", "drag Alice 1,2",
                "drag Alice 60,61", "click Alice 55 shift",
                "perm Alice cocovaults.bypass.blacklist", "click Alice 60 shift",
                "perm Alice cocovaults.bypass.blacklist false", "close Alice", "show Alice");
        // Each refusal leaves the TNT where it was, on the cursor when it came from there. With
        // the bypass, the two TNT from slot 60 enter vault slot 1. Once the bypass is revoked, the
        // check on close refuses them, and Alice's view shows four TNT again.
        inOrder(first, "> click Alice 54 shift", blocked, "[Alice view] 54: TNT x4",
                "> click Alice 3 number 0", blocked, "> click Alice 0", blocked, "cursor: TNT x4",
                "> drag Alice 1,2", blocked, "cursor: TNT x4", "> drag Alice 60,61", "[Alice view] 61: TNT x2",
                "> click Alice 55 shift", "[Alice view] 0: DIAMOND x2",
                "> click Alice 60 shift", "[Alice view] 1: TNT x2",
                "You have closed your vault #1.", blocked, "> show Alice", "TNT x4");

        String second = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "Alice: /cv 1");
        // Only the diamonds were stored; no TNT reached the save.
        inOrder(second, "[Alice view] Vault #1", "[Alice view] 0: DIAMOND x2");
        assertFalse(second.contains("TNT x"), second);
    }

    @Test
    void secondViewerSharesTheVault(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "");

        // Boss opens Alice's vault 1 while she has it open and sees the emeralds she shift-clicks
        // in. Her close reports one viewer left, and his close still saves them into her vault.
        String first = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "join Boss op",
                "Alice: /cv 1", "Boss: /cv Alice 1", "give Alice EMERALD 3", "click Alice 54 shift", "show Boss",
                "close Alice", "close Boss");
        inOrder(first, "> show Boss", "[Boss view] 0: EMERALD x3",
                "[Alice] CocoVaults » You have closed your vault #1 (There are still 1 viewing)",
                "[Boss] CocoVaults » You have closed the vault #1 of Alice");

        String second = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "Alice: /cv 1");
        inOrder(second, "[Alice view] 0: EMERALD x3");
    }
}
