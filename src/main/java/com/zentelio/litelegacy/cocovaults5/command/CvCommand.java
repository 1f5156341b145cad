/*
 * Parses one player-facing command and its tab completion, either opening or editing the sender's
 * own vaults or routing admin subcommands to the vault service, the maintenance service, the
 * importers and the audit log. onCommand reads the first argument: a number opens that vault, a
 * few keywords run player actions, and "admin" goes through a permission gate keyed on the ADMIN
 * list. The rename, icon and sort actions share one validation path (player(), then a per-action
 * permission, then ownVault) before their change runs inside a vaults().edit callback. Player
 * lookups for admin targets go through known and resolve. The only mutable state is a lazily built
 * list of material names used by tab completion.
 */
package com.zentelio.litelegacy.cocovaults5.command;

import com.zentelio.litelegacy.cocovaults5.CocoVaults;
import com.zentelio.litelegacy.cocovaults5.compat.Server;
import com.zentelio.litelegacy.cocovaults5.importer.Importer;
import com.cryptomorin.xseries.XMaterial;
import com.zentelio.litelegacy.cocovaults5.maintenance.Backups;
import com.zentelio.litelegacy.cocovaults5.storage.StorageType;
import com.zentelio.litelegacy.cocovaults5.text.Messages;
import com.zentelio.litelegacy.cocovaults5.text.Msg;
import com.zentelio.litelegacy.cocovaults5.text.Ph;
import com.zentelio.litelegacy.cocovaults5.text.Text;
import com.zentelio.litelegacy.cocovaults5.util.Items;
import com.zentelio.litelegacy.cocovaults5.vault.Perms;
import com.zentelio.litelegacy.cocovaults5.vault.VaultKey;
import com.zentelio.litelegacy.cocovaults5.vault.VaultService;
import com.zentelio.litelegacy.cocovaults5.vault.ViewMode;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class CvCommand implements TabExecutor {

    /**
     * Admin subcommand names. Membership decides whether a subcommand is dispatched, and list
     * order sets the tab-completion order. Each name is also its own permission node, except
     * "inspect", which is checked against "view".
     */
    private static final List<String> ADMIN = Collections.unmodifiableList(Arrays.asList(
            "reload", "view", "inspect", "forceopen", "list", "delete", "clear",
            "backup", "restore", "purge", "migrate", "import", "info"));

    private final CocoVaults plugin;
    /**
     * Null until the first icon completion asks for it; after that it is filled once and reused
     * for the life of this object.
     */
    private List<String> materials;

    public CvCommand(CocoVaults plugin) {
        this.plugin = plugin;
    }

    /**
     * Keeps each XMaterial constant that is supported on this server and whose Bukkit Material
     * passes Server.isItem, storing its enum name. The result is cached in the field, so the full
     * scan of XMaterial.values() runs only once.
     */
    private List<String> materials() {
        if (materials == null) {
            List<String> collected = new ArrayList<>();
            for (XMaterial material : XMaterial.values()) {
                if (material.isSupported()) {
                    Material bukkit = material.get();
                    if (bukkit != null && Server.isItem(bukkit)) {
                        collected.add(material.name());
                    }
                }
            }
            materials = collected;
        }
        return materials;
    }

    private Messages messages() {
        return plugin.messages();
    }

    private Perms perms() {
        return plugin.perms();
    }

    private VaultService vaults() {
        return plugin.vaults();
    }

    /**
     * Always returns true, so Bukkit never prints the command's registered usage. Every error is
     * reported through Messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            messages().sendHelp(sender, perms().isAdmin(sender));
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "admin" -> admin(sender, args);
            case "gui" -> gui(sender);
            case "rename" -> rename(sender, args);
            case "icon" -> icon(sender, args);
            case "sort" -> sort(sender, args);
            default -> {
                Integer number = number(args[0]);
                // A shortcut for admins. "/cv Steve 2" has a non-numeric first and a numeric
                // second argument and, with the "view" admin node, opens Steve's vault 2 through
                // view(). Without that node, the same input falls through to the unknown-command
                // message.
                if (number == null && args.length == 2 && number(args[1]) != null && perms().admin(sender, "view")) {
                    view(sender, args[0], args[1], false);
                } else if (number == null) {
                    messages().send(sender, Msg.NOT_EXIST_COMMAND);
                } else {
                    // Negative or zero values still reach open(), which rejects anything below 1.
                    // For example, "-3" parses but gets INVALID_VAULT_ID.
                    open(sender, number);
                }
            }
        }
        return true;
    }

    /**
     * Returns the sender as a Player, or sends ONLY_PLAYERS and returns null. Every caller must
     * stop on null.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messages().send(sender, Msg.ONLY_PLAYERS);
        return null;
    }

    /**
     * Checks run in order: the general open permission, then a vault number of at least 1, then
     * access to that specific number. The key always uses the sender's own UUID in OWNER mode.
     */
    private void open(CommandSender sender, int number) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canOpen(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
        } else if (number < 1) {
            messages().send(player, Msg.INVALID_VAULT_ID);
            messages().send(player, Msg.OPEN_VAULT_USAGE);
        } else if (!perms().canAccess(player, number)) {
            messages().send(player, Msg.NO_VAULT_PERMISSION);
        } else {
            vaults().open(player, new VaultKey(player.getUniqueId(), number), ViewMode.OWNER);
        }
    }

    private void gui(CommandSender sender) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canOpen(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
        } else {
            plugin.selector().open(player);
        }
    }

    /**
     * Shared check for rename, icon and sort. args[1] must be a vault number of at least 1 that
     * the player may access, and minArgs counts the subcommand itself. For example, "rename 2"
     * fails minArgs 3 with the usage message, and "rename 0 Ores" gets INVALID_VAULT_ID plus
     * usage. It returns null after messaging the player.
     */
    private Integer ownVault(Player player, String[] args, int minArgs, Msg usage) {
        if (args.length < minArgs) {
            messages().send(player, usage);
            return null;
        }
        Integer number = number(args[1]);
        if (number == null || number < 1) {
            messages().send(player, Msg.INVALID_VAULT_ID);
            messages().send(player, usage);
            return null;
        }
        if (!perms().canAccess(player, number)) {
            messages().send(player, Msg.NO_VAULT_PERMISSION);
            return null;
        }
        return number;
    }

    private void rename(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canRename(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        Integer number = ownVault(player, args, 3, Msg.RENAME_USAGE);
        if (number == null) {
            return;
        }
        // Every argument after the number is joined with single spaces. "rename 2 Ore Storage"
        // gives the name "Ore Storage".
        String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        int max = plugin.settings().vaults().maxNameLength();
        // Two limits apply. Text.visibleLength of the name must not exceed the configured maximum,
        // and the raw string is capped at 255 characters no matter what the configured maximum is.
        if (Text.visibleLength(name) > max || name.length() > 255) {
            messages().send(player, Msg.NAME_TOO_LONG, Ph.of("max", max));
            return;
        }
        // The rename and its confirmation run only when edit invokes this callback. The name is
        // escaped with Text.safeName and inserted through raw() rather than as an ordinary
        // placeholder.
        vaults().edit(player, new VaultKey(player.getUniqueId(), number), vault -> {
            vaults().rename(vault, name);
            messages().send(player, Msg.VAULT_RENAMED, Ph.of("vault", number).raw("name", Text.safeName(name)));
        });
    }

    private void icon(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canChangeIcon(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        Integer number = ownVault(player, args, 3, Msg.ICON_USAGE);
        if (number == null) {
            return;
        }
        ItemStack icon;
        // "HAND" matches in any case and takes the held item, which must not be empty. Any other
        // word is looked up as a material by Items.item, and null means it is unknown.
        if (args[2].equalsIgnoreCase("HAND")) {
            ItemStack hand = Server.itemInHand(player);
            if (Items.isEmpty(hand)) {
                messages().send(player, Msg.HAND_EMPTY);
                return;
            }
            icon = Items.icon(hand);
        } else {
            icon = Items.item(args[2]);
            if (icon == null) {
                messages().send(player, Msg.INVALID_MATERIAL, Ph.of("material", args[2]));
                messages().send(player, Msg.ICON_USAGE);
                return;
            }
        }
        // Copied into an effectively final local because the lambda cannot capture icon, which is
        // assigned in two branches.
        ItemStack chosen = icon;
        vaults().edit(player, new VaultKey(player.getUniqueId(), number), vault -> {
            vaults().setIcon(vault, chosen);
            messages().send(player, Msg.VAULT_ICON_CHANGED, Ph.of("vault", number));
        });
    }

    private void sort(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canSort(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        // Sort needs only the subcommand and the vault number, so minArgs is 2.
        Integer number = ownVault(player, args, 2, Msg.SORT_USAGE);
        if (number == null) {
            return;
        }
        vaults().edit(player, new VaultKey(player.getUniqueId(), number), vault -> {
            vaults().sort(vault);
            messages().send(player, Msg.VAULT_SORTED, Ph.of("vault", number));
        });
    }

    /**
     * "/cv admin" with no subcommand shows the admin help only to admins; everyone else gets the
     * no-permission message.
     */
    private void admin(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (!perms().isAdmin(sender)) {
                messages().send(sender, Msg.NO_COMMAND_PERMISSION);
            } else {
                messages().sendHelp(sender, true);
            }
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        String node = sub.equals("inspect") ? "view" : sub;
        if (!ADMIN.contains(sub)) {
            // Admins are told a subcommand is unknown, while non-admins get the same no-permission
            // reply for known and unknown names alike.
            messages().send(sender, perms().isAdmin(sender) ? Msg.ADMIN_UNKNOWN_SUBCOMMAND : Msg.NO_COMMAND_PERMISSION);
            return;
        }
        if (!perms().admin(sender, node)) {
            messages().send(sender, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        switch (sub) {
            case "reload" -> plugin.reload(sender);
            case "view", "inspect" -> {
                if (args.length < 4) {
                    messages().send(sender, Msg.ADMIN_VIEW_USAGE);
                } else {
                    view(sender, args[2], args[3], sub.equals("inspect"));
                }
            }
            case "forceopen" -> forceOpen(sender, args);
            case "list" -> list(sender, args);
            case "delete", "clear" -> deleteOrClear(sender, args, sub.equals("delete"));
            case "backup" -> plugin.maintenance().backup(sender);
            case "restore" -> restore(sender, args);
            case "purge" -> purge(sender, args);
            case "migrate" -> migrate(sender, args);
            case "import" -> importer(sender, args);
            case "info" -> info(sender);
            default -> messages().send(sender, Msg.ADMIN_UNKNOWN_SUBCOMMAND);
        }
    }

    /**
     * Opens another player's vault for an admin, who must be a player. The vault number is checked
     * before the player lookup, so a bad number never triggers the offline-player search in
     * resolve.
     */
    private void view(CommandSender sender, String targetName, String vaultArg, boolean inspect) {
        Player admin = player(sender);
        if (admin == null) {
            return;
        }
        Integer number = number(vaultArg);
        if (number == null || number < 1) {
            messages().send(admin, Msg.INVALID_VAULT_ID);
            messages().send(admin, Msg.ADMIN_VIEW_USAGE);
            return;
        }
        OfflinePlayer target = known(sender, targetName);
        if (target == null) {
            return;
        }
        // "inspect" is always read-only, while "view" is editable only when the sender also has
        // the "edit" admin node. For example, view plus edit gives ADMIN_EDIT, and inspect plus
        // edit gives ADMIN_READ_ONLY.
        ViewMode mode = !inspect && perms().admin(admin, "edit") ? ViewMode.ADMIN_EDIT : ViewMode.ADMIN_READ_ONLY;
        vaults().open(admin, new VaultKey(target.getUniqueId(), number), mode);
    }

    /**
     * Argument order is number then player, the reverse of view. The target must be online under
     * that exact name, and the vault opens on the target's own screen in OWNER mode. The sender
     * can be the console, and each success is written to the audit log as "name:number".
     */
    private void forceOpen(CommandSender sender, String[] args) {
        if (args.length < 4) {
            messages().send(sender, Msg.ADMIN_FORCEOPEN_USAGE);
            return;
        }
        Integer number = number(args[2]);
        if (number == null || number < 1) {
            messages().send(sender, Msg.INVALID_VAULT_ID);
            messages().send(sender, Msg.ADMIN_FORCEOPEN_USAGE);
            return;
        }
        Player target = Bukkit.getPlayerExact(args[3]);
        if (target == null) {
            messages().send(sender, Msg.PLAYER_NOT_ONLINE, Ph.of("player", args[3]));
            return;
        }
        vaults().open(target, new VaultKey(target.getUniqueId(), number), ViewMode.OWNER);
        messages().send(sender, Msg.ADMIN_FORCED_OPEN, Ph.of("player", target.getName(), "vault", number));
        plugin.audit().log(sender.getName(), "FORCEOPEN", target.getName() + ":" + number);
    }

    /**
     * Prints one line per vault of a known player once the service's summaries complete. On
     * failure, the error is logged with the unwrapped cause and the sender gets the vault-loading
     * error message.
     */
    private void list(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messages().send(sender, Msg.ADMIN_LIST_USAGE);
            return;
        }
        OfflinePlayer target = known(sender, args[2]);
        if (target == null) {
            return;
        }
        // Resolved before the asynchronous call so both the callback's messages and its error log
        // use the name, falling back to the UUID text when the player has no stored name.
        String name = name(target);
        vaults().summaries(target.getUniqueId()).whenComplete((summaries, error) -> {
            if (error != null) {
                plugin.logs().error("Could not list the vaults of " + name, VaultService.unwrap(error));
                messages().send(sender, Msg.ERROR_LOADING_VAULT);
                return;
            }
            if (summaries.isEmpty()) {
                messages().send(sender, Msg.ADMIN_LIST_EMPTY, Ph.of("player", name));
                return;
            }
            messages().send(sender, Msg.ADMIN_LIST_HEADER,
                    Ph.of("player", name, "count", summaries.size()));
            SimpleDateFormat dates = new SimpleDateFormat(plugin.settings().gui().dateFormat());
            // Copying into a TreeMap lists the entries in ascending key order, whatever order the
            // returned map uses.
            for (VaultService.Summary summary : new TreeMap<>(summaries).values()) {
                // Placeholders fall back as follows: a negative item count shows "?", a
                // lastModified of 0 or less shows "-", and a null name shows "-". Dates use the
                // configured GUI pattern.
                Ph ph = Ph.of("vault", summary.number(), "items", summary.items() < 0 ? "?" : summary.items(), "size", summary.size(), "last_access", summary.lastModified() > 0 ? dates.format(new Date(summary.lastModified())) : "-").raw("name", summary.name() == null ? "-" : Text.safeName(summary.name()));
                messages().send(sender, Msg.ADMIN_LIST_ENTRY, ph);
            }
        });
    }

    /**
     * Delete and clear share argument checks, with the order player then number. Only the final
     * maintenance call differs.
     */
    private void deleteOrClear(CommandSender sender, String[] args, boolean delete) {
        Msg usage = delete ? Msg.ADMIN_DELETE_USAGE : Msg.ADMIN_CLEAR_USAGE;
        if (args.length < 4) {
            messages().send(sender, usage);
            return;
        }
        Integer number = number(args[3]);
        if (number == null || number < 1) {
            messages().send(sender, Msg.INVALID_VAULT_ID);
            messages().send(sender, usage);
            return;
        }
        OfflinePlayer target = known(sender, args[2]);
        if (target == null) {
            return;
        }
        if (delete) {
            plugin.maintenance().delete(sender, target, number);
        } else {
            plugin.maintenance().clear(sender, target, number);
        }
    }

    /**
     * args[2] names the backup. An optional fourth argument must resolve to a known player, and
     * when it is absent the target passed on is null.
     */
    private void restore(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messages().send(sender, Msg.RESTORE_USAGE);
            return;
        }
        OfflinePlayer target = null;
        if (args.length >= 4) {
            target = known(sender, args[3]);
            if (target == null) {
                return;
            }
        }
        plugin.maintenance().restore(sender, args[2], target);
    }

    /**
     * Only "empty" and "inactive" are accepted. Days default to 90 and matter only for "inactive":
     * "purge inactive" gives 90, "purge inactive 30" gives 30, "purge inactive x" shows usage, and
     * "empty" always passes 0 and ignores any fourth argument.
     */
    private void purge(CommandSender sender, String[] args) {
        if (args.length < 3 || (!args[2].equalsIgnoreCase("empty") && !args[2].equalsIgnoreCase("inactive"))) {
            messages().send(sender, Msg.PURGE_USAGE);
            return;
        }
        boolean inactive = args[2].equalsIgnoreCase("inactive");
        Integer days = args.length >= 4 ? number(args[3]) : Integer.valueOf(90);
        if (inactive && (days == null || days < 1)) {
            messages().send(sender, Msg.PURGE_USAGE);
            return;
        }
        plugin.maintenance().purge(sender, inactive, inactive ? days : 0);
    }

    private void migrate(CommandSender sender, String[] args) {
        if (args.length < 4) {
            messages().send(sender, Msg.ADMIN_MIGRATE_USAGE);
            return;
        }
        StorageType from = storage(sender, args[2]);
        // The target type is parsed only when the source is valid, so one bad name produces one
        // error pair instead of two. Migrating a type onto itself is refused.
        StorageType to = from == null ? null : storage(sender, args[3]);
        if (from == null || to == null) {
            return;
        }
        if (from == to) {
            messages().send(sender, Msg.SAME_STORAGE_TYPE);
            messages().send(sender, Msg.ADMIN_MIGRATE_USAGE);
            return;
        }
        plugin.maintenance().migrate(sender, from, to);
    }

    /**
     * Returns the parsed type or null. On null it has already sent the valid type names and the
     * migrate usage, so callers just return.
     */
    private StorageType storage(CommandSender sender, String name) {
        StorageType type = StorageType.parse(name).orElse(null);
        if (type == null) {
            messages().send(sender, Msg.INVALID_STORAGE_TYPE, Ph.of("type", name, "types", StorageType.names()));
            messages().send(sender, Msg.ADMIN_MIGRATE_USAGE);
        }
        return type;
    }

    private void importer(CommandSender sender, String[] args) {
        Map<String, Importer> importers = plugin.importers();
        if (args.length < 3) {
            messages().send(sender, Msg.IMPORTER_USAGE);
            availableImporters(sender, importers);
            return;
        }
        // The typed name is lowercased before lookup, so only lowercase map keys can ever match.
        Importer importer = importers.get(args[2].toLowerCase(Locale.ROOT));
        Ph ph = Ph.of("plugin", args[2]);
        if (importer == null) {
            messages().send(sender, Msg.IMPORTER_NOT_FOUND, ph);
            availableImporters(sender, importers);
            return;
        }
        String option = args.length >= 4 ? args[3] : null;
        // An importer reporting itself unavailable can still run when the option is "DATABASE" in
        // any case. Otherwise the option is passed through as given, or as null.
        if (!importer.available() && !"DATABASE".equalsIgnoreCase(option)) {
            messages().send(sender, Msg.IMPORTER_UNAVAILABLE, ph);
            return;
        }
        plugin.maintenance().importFrom(sender, importer, option);
    }

    private void availableImporters(CommandSender sender, Map<String, Importer> importers) {
        messages().send(sender, Msg.IMPORTER_AVAILABLE_HEADER);
        // The LinkedHashSet drops an importer registered under several keys while keeping the
        // map's iteration order.
        for (Importer importer : new LinkedHashSet<>(importers.values())) {
            String status = messages().template(
                    importer.available() ? Msg.IMPORTER_STATUS_AVAILABLE : Msg.IMPORTER_STATUS_UNAVAILABLE);
            messages().send(sender, Msg.IMPORTER_AVAILABLE_FORMAT,
                    Ph.of("plugin", importer.name()).raw("status", status));
        }
    }

    /**
     * Builds plain status lines with color tags and colorizes each one, sending them straight to
     * the sender instead of through Messages.
     */
    private void info(CommandSender sender) {
        VaultService vaults = vaults();
        String backups;
        try {
            List<Path> files = plugin.maintenance().backups().list();
            // The count is followed by the first path list() returns, labelled as latest. Any
            // exception while listing shows "?".
            backups = files.size() + (files.isEmpty() ? "" : " (latest " + files.get(0).getFileName() + ")");
        } catch (Exception e) {
            backups = "?";
        }
        String nbt = vaults.codecs().nbtAvailable() ? "available" : "NOT available";
        List<String> lines = new ArrayList<>();
        lines.add("<gold>" + plugin.getName() + " <yellow>" + plugin.getDescription().getVersion()
                + " <gray>on " + Bukkit.getBukkitVersion());
        lines.add("<gray>Storage: <white>" + vaults.storage().type().display()
                + " <gray>| Serialization: <white>" + plugin.settings().serialization()
                + " <gray>(NBT-API " + nbt + ")");
        // The cross-server line appears when the storage reports leases or the setting is enabled.
        // It then shows whether locks are enabled, this server's name and the held lock count.
        if (vaults.storage().leases() != null || plugin.settings().crossServer()) {
            lines.add("<gray>Cross-server: <white>" + (vaults.locks().enabled()
                    ? "on as '" + vaults.locks().server() + "', " + vaults.locks().heldCount() + " locks held" : "off"));
        }
        lines.add("<gray>Loaded vaults: <white>" + vaults.loadedCount()
                + " <gray>(open: <white>" + vaults.openCount() + "<gray>)"
                + (vaults.inMaintenance() ? " <red>[maintenance]" : ""));
        lines.add("<gray>Backups: <white>" + backups);
        for (String line : lines) {
            sender.sendMessage(Text.colorize(line));
        }
    }

    /**
     * Accepts a resolved player who is online, has played before, or was given as a full UUID. A
     * never-seen UUID is therefore allowed, while an unknown name gets PLAYER_NEVER_PLAYED.
     */
    private OfflinePlayer known(CommandSender sender, String input) {
        OfflinePlayer target = resolve(input);
        if (target == null || (!target.isOnline() && !target.hasPlayedBefore() && !isUuid(input))) {
            messages().send(sender, Msg.PLAYER_NEVER_PLAYED, Ph.of("player", input));
            return null;
        }
        return target;
    }

    /**
     * Tries an exact online name, then a UUID string, then a case-insensitive scan of every known
     * offline player. That last step grows with the number of players the server has seen.
     */
    static OfflinePlayer resolve(String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return online;
        }
        if (isUuid(input)) {
            return Bukkit.getOfflinePlayer(UUID.fromString(input));
        }
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (input.equalsIgnoreCase(player.getName())) {
                return player;
            }
        }
        return null;
    }

    private static boolean isUuid(String input) {
        try {
            // The 36-character check limits matches to the canonical form, since UUID.fromString
            // also parses shorter dash-separated strings.
            return input.length() == 36 && UUID.fromString(input) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String name(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    /**
     * Trims whitespace and returns null both for non-numeric text and for values outside the int
     * range, which also raise NumberFormatException.
     */
    private static Integer number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Collects candidates for the argument being typed, then keeps those starting with it
     * case-insensitively, up to 80.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        String first = args[0].toLowerCase(Locale.ROOT);
        Player player = sender instanceof Player p ? p : null;
        if (args.length == 1) {
            if (player != null) {
                int added = 0;
                // The counter is tested before each add, so at most 10 numbers are offered. The
                // eleventh iteration sees added == 10 and breaks.
                for (int number : perms().available(player)) {
                    if (added++ == 10) {
                        break;
                    }
                    options.add(String.valueOf(number));
                }
                options.add("gui");
                if (perms().canRename(player)) {
                    options.add("rename");
                }
                if (perms().canChangeIcon(player)) {
                    options.add("icon");
                }
                if (perms().canSort(player)) {
                    options.add("sort");
                }
            }
            options.add("help");
            // "admin" is added once, as soon as any subcommand name passes perms().admin for the
            // sender.
            for (String sub : ADMIN) {
                if (perms().admin(sender, sub)) {
                    options.add("admin");
                    break;
                }
            }
        } else if (first.equals("admin")) {
            admin(sender, args, options);
        } else if (args.length == 2 && (first.equals("rename") || first.equals("icon") || first.equals("sort")) && player != null) {
            int added = 0;
            // Same counting as the first argument, but up to 20 vault numbers.
            for (int number : perms().available(player)) {
                if (added++ == 20) {
                    break;
                }
                options.add(String.valueOf(number));
            }
        } else if (args.length == 3 && first.equals("icon")) {
            options.add("HAND");
            options.addAll(materials());
        } else if (args.length == 3 && first.equals("rename")) {
            // A hint rather than a value. After prefix filtering it appears only while the typed
            // text is empty or starts with "<".
            options.add("<name>");
        }
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) {
                matches.add(option);
            }
            // Checked after each add, so the result never exceeds 80 entries even when all
            // materials match.
            if (matches.size() == 80) {
                break;
            }
        }
        return matches;
    }

    /**
     * Fills options for "/cv admin ..." completions. At the second argument it lists each
     * subcommand the sender may run, checking "inspect" under the "view" node as dispatch does.
     */
    private void admin(CommandSender sender, String[] args, List<String> options) {
        if (args.length == 2) {
            for (String sub : ADMIN) {
                if (perms().admin(sender, sub.equals("inspect") ? "view" : sub)) {
                    options.add(sub);
                }
            }
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            // The player comes third and a vault number fourth, with "1" offered as a sample. List
            // takes no number, so it gets nothing at the fourth position.
            case "view", "inspect", "list", "delete", "clear" -> {
                if (args.length == 3) {
                    onlineNames(options);
                } else if (args.length == 4 && !sub.equals("list")) {
                    options.add("1");
                }
            }
            case "forceopen" -> {
                if (args.length == 3) {
                    options.add("1");
                } else if (args.length == 4) {
                    onlineNames(options);
                }
            }
            case "migrate" -> {
                if (args.length == 3 || args.length == 4) {
                    for (StorageType type : StorageType.values()) {
                        options.add(type.display());
                    }
                }
            }
            case "import" -> {
                if (args.length == 3) {
                    for (Importer importer : new LinkedHashSet<>(plugin.importers().values())) {
                        options.add(importer.name());
                    }
                } else if (args.length == 4 && args[2].equalsIgnoreCase("CocoVaults3")) {
                    options.add("DATABASE");
                }
            }
            case "restore" -> {
                if (args.length == 3) {
                    try {
                        List<Path> files = plugin.maintenance().backups().list();
                        // Offers up to the first 20 backups from list(), with every occurrence of
                        // the backup extension removed from each file name. Any listing failure
                        // simply leaves no suggestions.
                        for (Path path : files.subList(0, Math.min(20, files.size()))) {
                            options.add(path.getFileName().toString().replace(Backups.EXTENSION, ""));
                        }
                    } catch (Exception ignored) {
                    }
                } else if (args.length == 4) {
                    onlineNames(options);
                }
            }
            case "purge" -> {
                if (args.length == 3) {
                    options.addAll(Arrays.asList("empty", "inactive"));
                } else if (args.length == 4 && args[2].equalsIgnoreCase("inactive")) {
                    options.addAll(Arrays.asList("30", "60", "90", "180"));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Appends the name of every online player with no filtering, since the caller applies the
     * prefix match.
     */
    private static void onlineNames(List<String> options) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            options.add(player.getName());
        }
    }
}
