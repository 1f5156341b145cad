/*
 * Drives the player-facing commands and the ender-chest shortcut by typing console lines into a
 * fresh server process through ServerRun, then matching what it printed with inOrder, which only
 * demands that the expected pieces appear in that order. Each method gets its own temporary
 * folder. A second run on the same ServerRun starts a new process on that folder, so it checks
 * what reached disk rather than what stayed in memory. Expected lines name their source in
 * brackets: a chat reply, an inventory view or a tab list, with "> " echoing each typed line.
 */
package com.zentelio.litelegacy.cocovaults5;

import static com.zentelio.litelegacy.cocovaults5.ServerRun.NO_COOLDOWN;
import static com.zentelio.litelegacy.cocovaults5.ServerRun.inOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.time.Year;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player commands and the ender-chest shortcut, each played through the stand-in server the way a
 * player would (opening a vault is StartTest's, the save on quit StorageJobsTest's). Raw slots: the vault
 * first, then the player's inventory (27 slots), then the hotbar, where {@code give} puts items first.
 */
class PlayerJobsTest {

    /**
     * Console line granting Alice the base permission. RulesTest imports it too, and without it
     * even /cv 1 is refused as a command she may not execute.
     */
    static final String OPEN = "perm Alice cocovaults.open";

    @Test
    void helpShowsTheAdminLinesOnlyToAdmins(@TempDir Path folder) throws Exception {
        // Only Vault-Help is overridden. A bare /cv from Alice and /cv help from the op Boss both
        // print it, and only the op keeps the line beginning /cv admin.
        String out = new ServerRun(folder, """
                Messages:
                  Vault-Help: ["<gold>CocoVaults Help", "/cv <vault> - Open a vault.", "/cv admin info - Status."]
                """).run("join Alice", "join Boss op", "Alice: /cv", "Boss: /cv help");

        inOrder(out, "[Alice] CocoVaults Help", "[Alice] /cv <vault> - Open a vault.",
                "[Boss] CocoVaults Help", "[Boss] /cv <vault> - Open a vault.", "[Boss] /cv admin info - Status.");
        // inOrder would still pass if Alice also saw the admin line, so its absence for her is
        // checked on its own.
        assertFalse(out.contains("[Alice] /cv admin"), out);
    }

    @Test
    void selectorPagesThroughTheVaultsAndOpensOne(@TempDir Path folder) throws Exception {
        // Open-Cooldown 0 lets vault 46 open a second time from the selector right after the
        // command opened it. Date-Format yyyy turns last access into the current year.
        // Show-Locked-Vaults lists vault 47, beyond the quantity.46 grant, as a locked pane.
        String out = new ServerRun(folder, NO_COOLDOWN + """

                GUI-Strings:
                  Selector-Settings:
                    Default-Vault-Name: "Vault #{vault} {items}/{size} {last_access}"
                    Date-Format: yyyy
                    Show-Locked-Vaults: true
                    Filler: {Enabled: true}
                """).run("join Alice", OPEN, "perm Alice cocovaults.quantity.46",
                "Alice: /cv 46", "give Alice STONE 3", "click Alice 54 shift", "close Alice",
                "Alice: /cv gui", "click Alice 50", "click Alice 0", "close Alice", "click Alice 49", "show Alice");

        // Page 1 shows vaults 1 to 45 in slots 0–44, with filler from 45, Close at 49 and Next at
        // 50; an untouched vault shows "-" as its last access. Clicking 50 turns to page 2, where
        // slot 0 is vault 46: its one stack of 3 stone fills 1 of 27 slots. Clicking 0 opens it,
        // and closing returns to page 1, whose Close at 49 leaves Alice in her own Crafting view.
        inOrder(out, "[Alice view] CocoVaults - Page 1", "0: CHEST x1 \"Vault #1 0/27 -\"",
                "44: CHEST x1 \"Vault #45 0/27 -\"", "45: BLACK_STAINED_GLASS_PANE x1", "49: BARRIER x1 \"Close\"",
                "50: ARROW x1 \"Next Page »\"",
                "[Alice view] CocoVaults - Page 2", "0: CHEST x1 \"Vault #46 1/27 " + Year.now() + "\"",
                "1: GRAY_STAINED_GLASS_PANE x1 \"Vault #47 (locked)\"", "48: ARROW x1 \"« Previous Page\"",
                "[Alice view] Vault #46", "[Alice view] 0: STONE x3", "You have opened your vault #46.",
                "You have closed your vault #46.", "[Alice view] CocoVaults - Page 1",
                "> show Alice", "[Alice view] Crafting");
    }

    @Test
    void renameNamesTheVaultForGood(@TempDir Path folder) throws Exception {
        // With a limit of 12, "&6Gold Stash" is accepted and echoed without its &6 colour code.
        // The 19-character name is refused, and vault 2 is refused because only quantity.1 was
        // granted.
        ServerRun server = new ServerRun(folder, "Plugin-Settings: {Vault-Settings: {Max-Name-Length: 12}}");

        String first = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1",
                "perm Alice cocovaults.rename", "Alice: /cv rename 1 &6Gold Stash",
                "Alice: /cv rename 1 A name far too long", "Alice: /cv rename 2 Other");
        inOrder(first, "[Alice] CocoVaults » You have renamed your vault #1 to: Gold Stash",
                "[Alice] CocoVaults » The vault name is too long (maximum 12 characters).",
                "[Alice] CocoVaults » You do not have permission to open this vault.");

        // In a new process the stored name both titles the vault and labels its selector entry.
        String second = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "Alice: /cv 1",
                "close Alice", "Alice: /cv gui");
        inOrder(second, "[Alice view] Gold Stash", "[Alice view] 0: CHEST x1 \"Gold Stash\"");
    }

    @Test
    void iconChangesWhatTheSelectorShows(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "");

        // HAND takes its material from the emerald just given, not from an argument; NOT_A_BLOCK
        // is refused.
        String first = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.3", "perm Alice cocovaults.icon",
                "Alice: /cv icon 1 DIAMOND_BLOCK", "give Alice EMERALD", "Alice: /cv icon 2 HAND",
                "Alice: /cv icon 3 NOT_A_BLOCK");
        inOrder(first, "[Alice] CocoVaults » You have changed the icon of your vault #1.",
                "[Alice] CocoVaults » You have changed the icon of your vault #2.",
                "[Alice] CocoVaults » The material NOT_A_BLOCK does not exist or is not valid.");

        // After the restart, vaults 1 and 2 keep their icons, while vault 3 keeps the default
        // chest because its change was refused.
        String second = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.3", "Alice: /cv gui");
        inOrder(second, "0: DIAMOND_BLOCK x1 \"Vault #1\"", "1: EMERALD x1 \"Vault #2\"", "2: CHEST x1 \"Vault #3\"");
    }

    @Test
    void sortMergesStacksAndOrdersThem(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "");

        // With a 27-slot vault the hotbar starts at raw slot 54, so the three gives sit in 54, 55
        // and 56. Each is carried to vault slots 8, 0 and 4, leaving the diamonds split and
        // unordered; the sort runs after the vault is closed.
        String first = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "perm Alice cocovaults.sort",
                "Alice: /cv 1", "give Alice DIAMOND 20", "give Alice STONE 5", "give Alice DIAMOND 30",
                "click Alice 54", "click Alice 8", "click Alice 55", "click Alice 0", "click Alice 56", "click Alice 4",
                "close Alice", "Alice: /cv sort 1");
        inOrder(first, "[Alice view] 0: STONE x5", "[Alice view] 4: DIAMOND x30", "[Alice view] 8: DIAMOND x20",
                "[Alice] CocoVaults » Vault #1 has been sorted.");

        // After a restart the 20 and 30 diamonds are one stack of 50 at slot 0 with the stone at
        // 1. The assertFalse proves that nothing remains at slot 2.
        String second = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "Alice: /cv 1");
        inOrder(second, "[Alice view] Vault #1", "[Alice view] 0: DIAMOND x50", "[Alice view] 1: STONE x5");
        assertFalse(second.contains("[Alice view] 2: "), second);
    }

    @Test
    void adminShortcutShowsAnotherPlayersVault(@TempDir Path folder) throws Exception {
        ServerRun server = new ServerRun(folder, "");

        // Carl is no op, so /cv Alice 1 is not a command for him at all. Boss, an op, sees Alice's
        // diamonds at slot 0, and his gold lands at slot 1 beside them. Alice may have vault 2 but
        // never opened it, which gives the does-not-have reply.
        String first = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.2", "Alice: /cv 1",
                "give Alice DIAMOND 5", "click Alice 54 shift", "close Alice", "quit Alice",
                "join Carl", "Carl: /cv Alice 1",
                "join Boss op", "Boss: /cv Alice 1", "give Boss GOLD_INGOT 7", "click Boss 54 shift", "show Boss",
                "close Boss", "Boss: /cv Alice 2");
        inOrder(first, "[Carl] CocoVaults » Non-existent command. Use /cv help to see available commands.",
                "[Boss view] 0: DIAMOND x5", "[Boss] CocoVaults » You are now viewing the vault #1 of Alice",
                "> show Boss", "[Boss view] [ADMIN] Alice - Vault #1", "[Boss view] 1: GOLD_INGOT x7",
                "[Boss] CocoVaults » You have closed the vault #1 of Alice",
                "[Boss] CocoVaults » The player Alice does not have a vault #2.");

        // Gold added through the admin view was saved into Alice's own vault.
        String second = server.run("join Alice", OPEN, "perm Alice cocovaults.quantity.2", "Alice: /cv 1");
        inOrder(second, "[Alice view] 0: DIAMOND x5", "[Alice view] 1: GOLD_INGOT x7");
    }

    @Test
    void tabCompletesWhatThePlayerMayType(@TempDir Path folder) throws Exception {
        // Alice's first candidates are her three permitted vault numbers and the subcommands she
        // may use; rename and sort are absent without their permissions. A lower-case prefix
        // completes to the material name, and admin view offers the online players.
        String out = new ServerRun(folder, "").run("join Alice", OPEN, "perm Alice cocovaults.quantity.3",
                "perm Alice cocovaults.icon", "join Boss op", "tab Alice cv ", "tab Alice cv i", "tab Alice cv icon ",
                "tab Alice cv icon 2 diamond_bl", "tab Boss cv admin mi", "tab Boss cv admin view ");

        // Each expected list ends in a newline, so a longer list with extra candidates would not
        // match.
        inOrder(out, "[Alice tab] 1, 2, 3, gui, icon, help\n", "[Alice tab] icon\n", "[Alice tab] 1, 2, 3\n",
                "[Alice tab] DIAMOND_BLOCK\n", "[Boss tab] migrate\n", "[Boss tab] Alice, Boss\n");
    }

    @Test
    void enderChestOpensTheSelector(@TempDir Path folder) throws Exception {
        String out = new ServerRun(folder, "Plugin-Settings: {Vault-Settings: {Ender-Chest-Opens-Selector: true}}")
                .run("join Alice", OPEN, "perm Alice cocovaults.quantity.1", "join Carl",
                        "interact Alice ENDER_CHEST", "close Alice", "sneak Alice true", "interact Alice ENDER_CHEST",
                        "interact Carl ENDER_CHEST");

        // The right-click outcomes are matched separately, as their place among the view lines is
        // not part of the check.
        inOrder(out, "> interact Alice ENDER_CHEST", "[Alice view] CocoVaults - Page 1",
                "[Alice view] 0: CHEST x1 \"Vault #1\"", "> close Alice");
        inOrder(out, "Alice right-clicked ENDER_CHEST: cancelled", "Alice right-clicked ENDER_CHEST: not cancelled",
                "Carl right-clicked ENDER_CHEST: not cancelled");
        // Nothing after the sneak line opens the selector: neither Alice's sneaking click nor
        // Carl's click, since Carl lacks cocovaults.open.
        assertFalse(out.substring(out.indexOf("> sneak")).contains("CocoVaults - Page"), out);
    }
}
