/*
 * Lists every player-facing message as an entry that carries three things: its config key, a
 * built-in template used when the config has no value for it, and a flag for whether the plugin
 * prefix goes in front. Messages.load looks up each entry's path in the config and falls back to
 * the built-in template. Messages.send joins the PREFIX template and the message template when the
 * entry is prefixed, then formats the result and splits it on newlines into chat lines. The
 * templates use <tag> color markup and {name} placeholders, and those placeholders are filled by
 * the Ph passed to Messages.format.
 */
package com.zentelio.litelegacy.cocovaults5.text;

/**
 * Catalog of every player-facing message. Templates are read from the config under
 * these paths (Messages.* / Migration-Messages.* / Importer-Messages.*) and may hold
 * legacy color codes and PlaceholderAPI placeholders.
 */
public enum Msg {

    // ------------------------------------------------------------------ Messages.* — general

    PREFIX("Messages.Prefix", "<aqua>Coco<white>Vaults <dark_gray><bold>\u00BB <reset>", false),
    /**
     * Entries built with the two-argument constructor are prefixed, so send puts the PREFIX
     * template in front of them. PREFIX itself passes false, so it is never placed in front of
     * itself. Setting a key to an empty string, to "", or to [] makes send skip that message
     * silently.
     */
    NO_COMMAND_PERMISSION("Messages.No-Command-Permission", "<red>You do not have permission to execute this command."),
    NOT_EXIST_COMMAND("Messages.Not-Exist-Command", "<red>Non-existent command. Use /cv help to see available commands."),
    /**
     * Each {vault} token is plain text in the template, and it is filled only when the caller's Ph
     * supplies a value for it.
     */
    OPENED_VAULT("Messages.Opened-Vault", "<green>You have opened your vault #{vault}."),
    CLOSED_VAULT("Messages.Closed-Vault", "<green>You have closed your vault #{vault}."),
    NO_VAULT_PERMISSION("Messages.No-Vault-Permission", "<red>You do not have permission to open this vault."),
    VAULT_NOT_EXIST("Messages.Vault-Not-Exist", "<red>The vault #{vault} does not exist."),
    ADMIN_VIEW_VAULT("Messages.Admin-View-Vault", "<green>You are now viewing the vault #{vault} of <yellow>{player}"),
    ADMIN_CLOSED_VAULT("Messages.Admin-Closed-Vault", "<green>You have closed the vault #{vault} of <yellow>{player}"),
    /**
     * PLAYER_NEVER_PLAYED and PLAYER_NOT_ONLINE use the same {player} token, so one Ph shape can
     * serve either of them.
     */
    PLAYER_NEVER_PLAYED("Messages.Player-Never-Played", "<red>The player <yellow>{player} <red>has never played on the server."),
    PLAYER_NOT_ONLINE("Messages.Player-Not-Online", "<red>The player <yellow>{player} <red>is not connected."),
    PLAYER_NO_VAULT("Messages.Player-No-Vault", "<red>The player <yellow>{player} <red>does not have a vault #{vault}."),
    INVALID_VAULT_ID("Messages.Invalid-Vault-Id", "<red>The vault ID must be a valid number greater than 0."),
    /**
     * This entry carries two placeholders, {vault} and {viewers}. A template in the config that
     * drops {viewers} still renders, just without the count.
     */
    VAULT_STILL_OPEN("Messages.Vault-Still-Open", "<green>You have closed your vault #{vault} <gray>(There are still {viewers} viewing)"),
    ERROR_LOADING_VAULT("Messages.Error-Loading-Vault", "<red>Error loading vault. Check console."),
    VAULT_RENAMED("Messages.Vault-Renamed", "<green>You have renamed your vault #{vault} to: {name}"),
    VAULT_ICON_CHANGED("Messages.Vault-Icon-Changed", "<green>You have changed the icon of your vault #{vault}."),
    INVALID_MATERIAL("Messages.Invalid-Material", "<red>The material <yellow>{material} <red>does not exist or is not valid."),
    HAND_EMPTY("Messages.Hand-Empty", "<red>You must have an item in your hand."),
    /**
     * The limit is passed in as {max} instead of being written into the text, so the message can
     * show whatever value the caller supplies.
     */
    NAME_TOO_LONG("Messages.Name-Too-Long", "<red>The vault name is too long (maximum {max} characters)."),
    ADMIN_FORCED_OPEN("Messages.Admin-Forced-Open", "<green>You have forced <yellow>{player} <green>to open their vault #{vault}."),
    /**
     * {types} is filled with whatever string the caller builds. This enum does not format the list
     * itself.
     */
    INVALID_STORAGE_TYPE("Messages.Invalid-Storage-Type", "<red>The storage type <yellow>{type} <red>is not valid. Valid types: {types}"),
    SAME_STORAGE_TYPE("Messages.Same-Storage-Type", "<red>The source and destination cannot be the same storage type."),
    ONLY_PLAYERS("Messages.Only-Players", "<red>This command can only be executed by players."),
    PLAYER_ONLINE_ANOTHER_SERVER("Messages.Player-Online-Another-Server", "<red>The player <yellow>{player} <red>is online on another server. Cannot edit their vault for safety reasons."),
    VAULT_IN_USE("Messages.Vault-In-Use", "<red>This vault is currently being edited by <yellow>{editor}<red>. Please wait until they finish."),
    ITEM_BLACKLISTED("Messages.Item-Blacklisted", "<red>The item <yellow>{material} <red>is blacklisted and cannot be stored in vaults."),
    RELOADED_CONFIG("Messages.Reloaded-Config", "<green>Configuration reloaded successfully."),
    ADMIN_VIEW_USAGE("Messages.Admin-View-Usage", "<red>Usage: <yellow>/cv admin view <player> <vault>"),
    ADMIN_FORCEOPEN_USAGE("Messages.Admin-Forceopen-Usage", "<red>Usage: <yellow>/cv admin forceopen <vault> <player>"),
    ADMIN_MIGRATE_USAGE("Messages.Admin-Migrate-Usage", "<red>Usage: <yellow>/cv admin migrate <source> <destination>"),
    ADMIN_IMPORT_USAGE("Messages.Admin-Import-Usage", "<red>Usage: <yellow>/cv admin import <plugin>"),
    ADMIN_RELOAD_USAGE("Messages.Admin-Reload-Usage", "<red>Usage: <yellow>/cv admin reload"),
    ADMIN_UNKNOWN_SUBCOMMAND("Messages.Admin-Unknown-Subcommand", "<red>Unknown administrative subcommand. Use <yellow>/cv help <red>to see available commands."),
    RENAME_USAGE("Messages.Rename-Usage", "<red>Usage: <yellow>/cv rename <vault> <name>"),
    ICON_USAGE("Messages.Icon-Usage", "<red>Usage: <yellow>/cv icon <vault> <material>/HAND"),
    GUI_USAGE("Messages.Gui-Usage", "<red>Usage: <yellow>/cv gui"),
    OPEN_VAULT_USAGE("Messages.Open-Vault-Usage", "<red>Usage: <yellow>/cv <vault number>"),
    /**
     * Both the config path and the fallback follow the same pattern as the other Messages.*
     * entries, so the key in the config file must match this path exactly, including its case.
     */
    VAULT_DAMAGED("Messages.Vault-Damaged", "<red>Vault #{vault} could not be read safely, so it was left untouched. Please contact an administrator."),
    VAULTS_LOCKED("Messages.Vaults-Locked", "<red>Vaults are locked for maintenance. Please try again in a moment."),
    WORLD_DISABLED("Messages.World-Disabled", "<red>Vaults cannot be opened in this world."),
    GAMEMODE_BLOCKED("Messages.Gamemode-Blocked", "<red>Vaults cannot be opened in <yellow>{gamemode}<red> mode."),
    OPEN_COOLDOWN("Messages.Open-Cooldown", "<red>Please wait a moment before opening another vault."),
    /**
     * {size} sits right before "-slot". With a size of 27, the rendered text reads "beyond your
     * 27-slot limit".
     */
    VAULT_OVERFLOW("Messages.Vault-Overflow", "<yellow>Vault #{vault} still holds items beyond your {size}-slot limit. Take them out and it will shrink."),
    READ_ONLY_VIEW("Messages.Read-Only-View", "<gray>You are viewing this vault in read-only mode."),
    VAULT_SORTED("Messages.Vault-Sorted", "<green>Vault #{vault} has been sorted."),
    SORT_USAGE("Messages.Sort-Usage", "<red>Usage: <yellow>/cv sort <vault>"),

    /**
     * The block that starts here uses the same Messages.* section. The two-argument entries in it
     * are prefixed like the ones above.
     */
    CONFIRM_ACTION("Messages.Confirm-Action", "<yellow>Run the same command again within {seconds} seconds to confirm."),
    ADMIN_DELETED("Messages.Admin-Deleted", "<green>Deleted vault #{vault} of <yellow>{player}<green>. Backup: <gray>{file}"),
    ADMIN_CLEARED("Messages.Admin-Cleared", "<green>Emptied vault #{vault} of <yellow>{player}<green>. Backup: <gray>{file}"),
    ADMIN_DELETE_USAGE("Messages.Admin-Delete-Usage", "<red>Usage: <yellow>/cv admin delete <player> <vault>"),
    ADMIN_CLEAR_USAGE("Messages.Admin-Clear-Usage", "<red>Usage: <yellow>/cv admin clear <player> <vault>"),
    ADMIN_LIST_USAGE("Messages.Admin-List-Usage", "<red>Usage: <yellow>/cv admin list <player>"),
    ADMIN_LIST_HEADER("Messages.Admin-List-Header", "<gold>Vaults of <yellow>{player} <gray>({count})"),
    /**
     * This entry passes false, so the list rows print without a prefix. The header above it is
     * prefixed because it uses the two-argument constructor.
     */
    ADMIN_LIST_ENTRY("Messages.Admin-List-Entry",
            "<gray>#{vault} <white>{name} <dark_gray>| <yellow>{items}<gray>/<yellow>{size} <dark_gray>| <gray>{last_access}", false),
    /**
     * {player} is written here without any color tag in front of it, so it shows in the gray set
     * at the start of the line.
     */
    ADMIN_LIST_EMPTY("Messages.Admin-List-Empty", "<gray>{player} has no saved vaults."),
    BACKUP_STARTED("Messages.Backup-Started", "<gray>Creating a backup of every vault..."),
    BACKUP_CREATED("Messages.Backup-Created", "<green>Backup created: <yellow>{file} <gray>({count} vaults)"),
    BACKUP_FAILED("Messages.Backup-Failed", "<red>The backup failed: {error}"),
    RESTORE_USAGE("Messages.Restore-Usage", "<red>Usage: <yellow>/cv admin restore <file> [player]"),
    /**
     * {files} receives a single preformatted string from the caller. The template does no joining
     * or splitting of its own.
     */
    RESTORE_NOT_FOUND("Messages.Restore-Not-Found", "<red>Backup <yellow>{file}<red> not found. Latest backups: <gray>{files}"),
    RESTORE_WARNING("Messages.Restore-Warning", "<yellow>This overwrites {scope} with the copy stored in <gold>{file}<yellow>."),
    RESTORE_DONE("Messages.Restore-Done", "<green>Restored <yellow>{count}<green> vaults from <gray>{file}"),
    PURGE_USAGE("Messages.Purge-Usage", "<red>Usage: <yellow>/cv admin purge <empty|inactive> [days]"),
    PURGE_WARNING("Messages.Purge-Warning", "<yellow>This deletes {scope}. A backup is created first."),
    PURGE_DONE("Messages.Purge-Done", "<green>Removed <yellow>{count}<green> vaults. Backup: <gray>{file}"),
    OPERATION_RUNNING("Messages.Operation-Running", "<red>Another maintenance task is still running, wait for it to finish."),
    MAINTENANCE_FAILED("Messages.Maintenance-Failed", "<red>The operation failed: <gray>{error}<red>. See the console for details."),
    /**
     * {version} and {current} are both version strings supplied by the caller. This entry makes no
     * comparison between them.
     */
    UPDATE_AVAILABLE("Messages.Update-Available", "<yellow>CocoVaults <gold>{version}<yellow> is available (this server runs {current})."),

    // ------------------------------------------------------------------ Migration-Messages.*

    MIGRATION_WARNING_HEADER("Migration-Messages.migration-warning-header", "<yellow><bold>\u26A0 MIGRATION WARNING \u26A0", false),
    /**
     * Every Migration-Messages.* entry passes false, so send shows each of these lines without the
     * prefix. Their keys are lowercase and hyphenated, unlike the Messages.* keys.
     */
    MIGRATION_WARNING_DETAILS("Migration-Messages.migration-warning-details", "<gray>You are about to migrate from <yellow>{source} <gray>to <yellow>{target}", false),
    MIGRATION_WARNING_DANGER("Migration-Messages.migration-warning-danger", "<red><bold>This will DELETE ALL existing data in {target}", false),
    /**
     * The confirmation counters are fixed text, one entry for each step. The 1/3 and 2/3 counts
     * are not placeholders, so they change only if the config is edited.
     */
    MIGRATION_CONFIRMATION_COUNT_1("Migration-Messages.migration-confirmation-count-1", "<gray>Confirmations: <yellow>[1/3]", false),
    MIGRATION_CONFIRMATION_COUNT_2("Migration-Messages.migration-confirmation-count-2", "<gray>Confirmations: <yellow>[2/3]", false),
    MIGRATION_CONFIRMATION_REPEAT("Migration-Messages.migration-confirmation-repeat", "<gray>Run the command <green>2 more times <gray>to confirm.", false),
    /**
     * The 30 seconds is literal text and not a placeholder. It shows whatever the config or this
     * fallback says.
     */
    MIGRATION_TIMEOUT("Migration-Messages.migration-timeout", "<gray>Timeout: <yellow>30 seconds", false),
    MIGRATION_FINAL_WARNING("Migration-Messages.migration-final-warning", "<yellow><bold>\u26A0 FINAL CONFIRMATION REQUIRED \u26A0", false),
    MIGRATION_LAST_CHANCE("Migration-Messages.migration-last-chance", "<red><bold>LAST CHANCE to cancel.", false),
    MIGRATION_FINAL_REPEAT("Migration-Messages.migration-final-repeat", "<gray>Run the command <green>one more time <gray>to start the migration.", false),
    MIGRATION_STARTED_HEADER("Migration-Messages.migration-started-header", "<green><bold>\u2713 MIGRATION STARTED", false),
    MIGRATION_STARTED_DETAILS("Migration-Messages.migration-started-details", "<gray>Source: <yellow>{source} <gray>\u2192 Destination: <yellow>{target}", false),
    /**
     * This fallback holds two newline characters. send splits it into three chat lines, while
     * format returns it as one string with the newlines intact.
     */
    MIGRATION_KICK_MESSAGE("Migration-Messages.migration-kick-message",
            "<red><bold>MIGRATION IN PROGRESS\n<yellow>The server is migrating data from {source} to {target}\n<gray>Reconnect in a few minutes.", false),
    /**
     * Several of the migration entries share the single {value} placeholder, so the caller fills
     * one token whatever quantity it stands for.
     */
    MIGRATION_BACKUP_CREATED("Migration-Messages.migration-backup-created", "<green>\u2713 Backup created: <gray>{value}", false),
    MIGRATION_ADAPTERS_INITIALIZED("Migration-Messages.migration-adapters-initialized", "<green>\u2713 Adapters initialized", false),
    MIGRATION_COLLECTING_DATA("Migration-Messages.migration-collecting-data", "<gray>Collecting data from source...", false),
    MIGRATION_DATA_COLLECTED("Migration-Messages.migration-data-collected", "<green>\u2713 Data collected: <yellow>{value} vaults", false),
    MIGRATION_CLEANING_TARGET("Migration-Messages.migration-cleaning-target", "<gray>Cleaning destination...", false),
    MIGRATION_TARGET_CLEANED("Migration-Messages.migration-target-cleaned", "<green>\u2713 Destination cleaned", false),
    MIGRATION_MIGRATING_DATA("Migration-Messages.migration-migrating-data", "<gray>Migrating data...", false),
    MIGRATION_COMPLETED_HEADER("Migration-Messages.migration-completed-header", "<green><bold>\u2713 MIGRATION COMPLETED SUCCESSFULLY", false),
    MIGRATION_COMPLETED_TOTAL("Migration-Messages.migration-completed-total", "<gray>Total migrated: <yellow>{value} vaults", false),
    MIGRATION_COMPLETED_BACKUP("Migration-Messages.migration-completed-backup", "<gray>Backup: <yellow>{value}", false),
    MIGRATION_REMINDER_HEADER("Migration-Messages.migration-reminder-header", "<yellow><bold>REMINDER:", false),
    MIGRATION_REMINDER_CURRENT("Migration-Messages.migration-reminder-current", "<gray>The current storage mode is still <yellow>{value}", false),
    MIGRATION_REMINDER_CHANGE("Migration-Messages.migration-reminder-change", "<gray>To use <yellow>{value}<gray>, change <yellow>Storage-Mode <gray>in Settings.yml", false),
    MIGRATION_REMINDER_RELOAD("Migration-Messages.migration-reminder-reload", "<gray>and run <green>/cv admin reload", false),
    MIGRATION_ERROR_HEADER("Migration-Messages.migration-error-header", "<red><bold>\u2717 MIGRATION ERROR", false),
    MIGRATION_ERROR_DETAILS("Migration-Messages.migration-error-details", "<gray>Check console for details.", false),
    /**
     * These four entries are the pieces of a progress bar. Their rendered text fills the {bar}
     * placeholder of MIGRATION_PROGRESS_FORMAT below.
     */
    MIGRATION_PROGRESS_BAR_START("Migration-Messages.migration-progress-bar-start", "<gray>[", false),
    MIGRATION_PROGRESS_BAR_FILLED("Migration-Messages.migration-progress-bar-filled", "<green>|", false),
    MIGRATION_PROGRESS_BAR_EMPTY("Migration-Messages.migration-progress-bar-empty", "<dark_gray>|", false),
    MIGRATION_PROGRESS_BAR_END("Migration-Messages.migration-progress-bar-end", "<gray>]", false),
    /**
     * {percentage} is followed by a literal % sign. Messages.format passes text containing % to
     * the placeholder hook when that hook is set and the receiver is a player.
     */
    MIGRATION_PROGRESS_FORMAT("Migration-Messages.migration-progress-format", "{bar} <yellow>{current}<gray>/<yellow>{total} <gray>(<yellow>{percentage}%<gray>)", false),

    // ------------------------------------------------------------------ Importer-Messages.*

    IMPORTER_NOT_FOUND("Importer-Messages.importer-not-found", "<red>Importer <yellow>{plugin} <red>not found.", false),
    IMPORTER_UNAVAILABLE("Importer-Messages.importer-unavailable", "<red>The plugin <yellow>{plugin} <red>is not available for import.", false),
    IMPORTER_STARTING("Importer-Messages.importer-starting", "<green>Starting import from <yellow>{plugin}<green>...", false),
    /**
     * Like the migration kick text, this fallback holds newline characters, which send would turn
     * into separate chat lines.
     */
    IMPORTER_KICK_MESSAGE("Importer-Messages.importer-kick-message",
            "<red><bold>IMPORT IN PROGRESS\n<yellow>The server is importing data from {plugin}\n<gray>Reconnect in a few minutes.", false),
    IMPORTER_COMPLETED_HEADER("Importer-Messages.importer-completed-header", "<green><bold>\u2713 IMPORT COMPLETED", false),
    IMPORTER_COMPLETED_VAULTS("Importer-Messages.importer-completed-vaults", "<gray>Vaults imported: <yellow>{value}", false),
    IMPORTER_COMPLETED_PLAYERS("Importer-Messages.importer-completed-players", "<gray>Players processed: <yellow>{value}", false),
    /**
     * {value} here is the failure count. The warning sign and the colors are part of the template
     * itself.
     */
    IMPORTER_COMPLETED_FAILED("Importer-Messages.importer-completed-failed", "<yellow>\u26A0 Failures: <red>{value} <gray>(possibly corrupted data)", false),
    IMPORTER_REMINDER("Importer-Messages.importer-reminder", "<gray>Players may need to reconnect to see all changes.", false),
    IMPORTER_ERROR("Importer-Messages.importer-error", "<red>Error during import of <yellow>{plugin}<red>. Check console.", false),
    IMPORTER_AVAILABLE_HEADER("Importer-Messages.importer-available-header", "<yellow>Available importers:", false),
    /**
     * {status} is meant to be filled with the rendered text of one of the two status entries
     * below, but this enum does not enforce that.
     */
    IMPORTER_AVAILABLE_FORMAT("Importer-Messages.importer-available-format", "<gray>- <yellow>{plugin} <gray>({status})", false),
    IMPORTER_STATUS_AVAILABLE("Importer-Messages.importer-status-available", "<green>Available", false),
    IMPORTER_STATUS_UNAVAILABLE("Importer-Messages.importer-status-unavailable", "<red>Not available", false),
    /**
     * The semicolon ends the list of constants. Any new entry must go before it and needs a unique
     * path, because load stores templates per constant but reads them by path.
     */
    IMPORTER_USAGE("Importer-Messages.importer-usage", "<red>Usage: <yellow>/cv admin import <plugin>", false);

    /**
     * The config key is read with ConfigurationSection.getString, so the dots in it are section
     * separators. Messages.* resolves under the Messages section.
     */
    private final String path;
    /**
     * The built-in template is used both when the config lacks the key and when template() finds
     * no stored value for the entry.
     */
    private final String fallback;
    /**
     * This flag is checked only in Messages.send. format and sendHelp never add the prefix,
     * whatever this flag says.
     */
    private final boolean prefixed;

    /**
     * The two-argument form sets prefixed to true, which is why the general Messages.* entries
     * write no third argument.
     */
    Msg(String path, String fallback) {
        this(path, fallback, true);
    }

    /**
     * The fields are final and set once for each constant, so path, fallback and prefixed stay
     * fixed for the life of the class.
     */
    Msg(String path, String fallback, boolean prefixed) {
        this.path = path;
        this.fallback = fallback;
        this.prefixed = prefixed;
    }

    /**
     * Messages.load passes this path together with the fallback to getString, so a missing key
     * produces the built-in template.
     */
    public String path() {
        return path;
    }

    /** Built-in default used when the config does not define the key. */
    public String fallback() {
        // This built-in template never comes from the config. Messages.template also falls back to
        // it when the entry has no stored value.
        return fallback;
    }

    /** Whether {@code Messages.send} prepends the plugin prefix. */
    public boolean prefixed() {
        // A false value keeps the message free of PREFIX. Every constant without a third argument
        // returns true.
        return prefixed;
    }
}
