/*
 * Turns permission nodes into yes/no checks, vault counts, extra unlocked vaults and vault sizes.
 * has() lets blank nodes, non-players and operators through, and otherwise tries the exact node,
 * "*" and each parent wildcard. The count, unlock and size methods scan the player's effective
 * permissions for numeric suffixes on fixed "cocovaults." prefixes, and skip entries set to false.
 * configure() must be called first, since every method that reads node names or defaults
 * dereferences settings.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.zentelio.litelegacy.cocovaults5.util.Bytes;
import com.zentelio.litelegacy.cocovaults5.util.Items;

import java.util.SortedSet;
import java.util.TreeSet;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** Resolves permission nodes into vault count, exact-vault access and size. */
public final class Perms {

    /**
     * Upper bound for vault numbers and for the vault count of non-operators.
     */
    public static final int MAX_VAULTS = 999;

    private volatile Settings settings;

    public void configure(Settings settings) {
        this.settings = settings;
    }

    /** Checks the exact node, then "*" and each parent wildcard node. */
    public boolean has(CommandSender sender, String node) {
        // A blank node means the action is not restricted. The console and operators always pass.
        if (Bytes.isBlank(node) || !(sender instanceof Player) || sender.isOp()) {
            return true;
        }
        if (sender.hasPermission(node) || sender.hasPermission("*")) {
            return true;
        }
        // Example: "cocovaults.vault.open" checks "cocovaults.*" and then "cocovaults.vault.*".
        // The last part is skipped because the exact node was already checked.
        final String[] parts = node.split("\\.");
        final StringBuilder builder = new StringBuilder();
        for (int index = 0; index < parts.length - 1; index++) {
            if (index > 0) {
                builder.append('.');
            }
            builder.append(parts[index]);
            if (sender.hasPermission(builder + ".*")) {
                return true;
            }
        }
        return false;
    }

    public boolean canOpen(CommandSender sender) {
        return has(sender, settings.permissions().open());
    }

    public boolean canRename(CommandSender sender) {
        return has(sender, settings.permissions().rename());
    }

    public boolean canChangeIcon(CommandSender sender) {
        return has(sender, settings.permissions().icon());
    }

    public boolean canSort(CommandSender sender) {
        return has(sender, settings.permissions().sort());
    }

    public boolean bypassesBlacklist(Player player) {
        // Unlike has(), a blank bypass node denies, and parent wildcards are not tried.
        String node = settings.permissions().bypassBlacklist();
        return !Bytes.isBlank(node) && player.hasPermission(node);
    }

    public boolean bypassesRestrictions(Player player) {
        String node = settings.permissions().bypassRestrictions();
        return !Bytes.isBlank(node) && player.hasPermission(node);
    }

    public boolean isAdmin(CommandSender sender) {
        return has(sender, settings.permissions().admin());
    }

    public boolean admin(CommandSender sender, String capability) {
        // A specific capability is granted by the general admin check or by its own
        // "cocovaults.admin.<capability>" node.
        return isAdmin(sender) || sender.hasPermission("cocovaults.admin." + capability);
    }

    public int maxVaults(Player player) {
        if (player.isOp()) {
            // The operator count comes from settings and is returned without the MAX_VAULTS cap.
            return settings.vaults().opVaults();
        }
        int result = settings.vaults().defaultVaults();
        for (PermissionAttachmentInfo entry : player.getEffectivePermissions()) {
            if (!entry.getValue()) {
                continue;
            }
            // Example: with a default of 1 and nodes quantity.3 and quantity.10, the result is 10.
            // A node with five digits gives -1 and is ignored.
            int value = suffix(entry.getPermission(), "cocovaults.quantity.");
            if (value > result) {
                result = value;
            }
        }
        return Math.min(result, MAX_VAULTS);
    }

    public SortedSet<Integer> available(Player player) {
        SortedSet<Integer> result = new TreeSet<Integer>();
        int maximum = maxVaults(player);
        // Vaults 1 up to the maximum are always available. A TreeSet keeps them sorted and drops
        // duplicates.
        for (int index = 1; index <= maximum; index++) {
            result.add(index);
        }
        if (player.isOp()) {
            return result;
        }
        for (PermissionAttachmentInfo entry : player.getEffectivePermissions()) {
            if (!entry.getValue()) {
                continue;
            }
            // Example: a maximum of 3 plus unlocked.7 gives {1, 2, 3, 7}. Numbers outside
            // 1..MAX_VAULTS are ignored.
            int vault = suffix(entry.getPermission(), "cocovaults.unlocked.");
            if (vault >= 1 && vault <= MAX_VAULTS) {
                result.add(vault);
            }
        }
        return result;
    }

    public boolean canAccess(Player player, int vault) {
        if (vault < 1 || vault > MAX_VAULTS) {
            return false;
        }
        if (player.isOp() || vault <= maxVaults(player)) {
            return true;
        }
        // Vaults above the count are only reachable through the exact unlocked node, which is
        // checked with hasPermission directly.
        return player.hasPermission("cocovaults.unlocked." + vault);
    }

    /**
     * Uses the largest per-vault size node if any, otherwise the largest global size node,
     * otherwise the configured default size.
     */
    public int size(Player player, int vault) {
        if (player.isOp()) {
            return Items.MAX_SIZE;
        }
        int general = 0;
        int specific = 0;
        String vaultNode = "cocovaults.size." + vault + ".";
        for (PermissionAttachmentInfo entry : player.getEffectivePermissions()) {
            if (!entry.getValue()) {
                continue;
            }
            String permission = entry.getPermission();
            // The vault-specific prefix is tried first, and continue stops that node from also
            // counting as a global size. "cocovaults.size.5.54" would fail the global parse
            // anyway, because "5.54" contains a dot. Example for vault 5: nodes size.27 and
            // size.5.54 give 54, while vault 2 gets 27.
            int value = suffix(permission, vaultNode);
            if (valid(value)) {
                specific = Math.max(specific, value);
                continue;
            }
            value = suffix(permission, "cocovaults.size.");
            if (valid(value)) {
                general = Math.max(general, value);
            }
        }
        if (specific > 0) {
            return specific;
        }
        if (general > 0) {
            return general;
        }
        return settings.vaults().defaultSize();
    }

    private static boolean valid(int size) {
        // Valid sizes are whole rows of 9, from one row up to Items.MAX_SIZE. A node such as
        // size.30 is ignored.
        return size >= 9 && size <= Items.MAX_SIZE && size % 9 == 0;
    }

    /** Parses a suffix of one to four digits; returns -1 for anything else. */
    private static int suffix(String permission, String prefix) {
        if (!permission.startsWith(prefix) || permission.length() == prefix.length()) {
            return -1;
        }
        String digits = permission.substring(prefix.length());
        for (int index = 0; index < digits.length(); index++) {
            if (!Character.isDigit(digits.charAt(index))) {
                return -1;
            }
        }
        try {
            // The four-digit limit keeps the value within 0..9999, so parseInt cannot overflow
            // here.
            return digits.length() > 4 ? -1 : Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
