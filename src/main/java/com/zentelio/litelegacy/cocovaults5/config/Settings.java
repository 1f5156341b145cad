/*
 * Reads a configuration root into typed, final fields once, at construction, and exposes them
 * through accessors. The constructor reads almost every value under the "Plugin-Settings." prefix,
 * while permission nodes come from the top-level "Permissions." section and GUI text from
 * "GUI-Strings.". Missing keys fall back to the literal defaults written in each call. Many
 * numbers are clamped with Math.max or Math.min. Related values are grouped into nested holder
 * objects (CrossServer, Vaults, Sounds, Backups, Audit, Permissions, Gui, Button) and the SQL and
 * Redis settings types, built by the sql(), gui() and button() helpers. None of these objects has
 * setters, so a changed file needs a new from() call to take effect.
 */
package com.zentelio.litelegacy.cocovaults5.config;

import com.zentelio.litelegacy.cocovaults5.storage.StorageType;
import com.zentelio.litelegacy.cocovaults5.storage.redis.RedisSettings;
import com.zentelio.litelegacy.cocovaults5.storage.sql.SqlSettings;
import com.zentelio.litelegacy.cocovaults5.util.Items;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Typed, immutable view over {@link ConfigFile}'s {@code Settings.yml}.
 *
 * <p>Storage modes are parsed to {@link StorageType}; numeric values are clamped to sane ranges.
 */
public final class Settings {

    /**
     * The fields are assigned here even though they are declared further down, which Java allows
     * for final instance fields. Each one must be assigned exactly once on every path, or the
     * class will not compile.
     */
    private Settings(ConfigurationSection s) {
        String p = "Plugin-Settings.";

        debug = s.getBoolean(p + "Debug-Mode", false);
        // An unrecognised Storage-Mode makes parse return empty, and the field is then null rather
        // than a default type, so callers of storage() must handle null.
        storage = StorageType.parse(s.getString(p + "Storage-Mode", "JSON")).orElse(null);
        crossServer = s.getBoolean(p + "Cross-Server", false);
        // Trimmed and upper-cased with Locale.ROOT so that, for example, " nbt " compares equal to
        // "NBT" regardless of the server locale.
        serialization = s.getString(p + "Serialization-Type", "NBT").trim().toUpperCase(Locale.ROOT);
        reopenSelector = s.getBoolean(p + "GUI-Behavior.Reopen-Selector-After-Close", true);

        // Values below the floor are raised to it, never rejected. A TTL of 10 becomes 60, and an
        // auto-save interval of 100 becomes 200.
        cacheTtlSeconds = Math.max(60, s.getLong(p + "Cache-Settings.TTL-Seconds", 1800));
        autoSaveTicks = Math.max(200, s.getLong(p + "Cache-Settings.Auto-Save-Interval", 2400));

        // Each clamp only sets a minimum. A heartbeat interval of 20 becomes 100, a timeout of
        // 5000 becomes 30000, and a negative lock wait becomes 0. Large values pass through
        // unchanged.
        cross = new CrossServer(
                s.getString(p + "Cross-Server-Settings.Server-Name", "auto"),
                Math.max(100, s.getLong(p + "Cross-Server-Settings.Heartbeat-Interval", 400)),
                Math.max(30000, s.getLong(p + "Cross-Server-Settings.Heartbeat-Timeout", 60000)),
                Math.max(0, s.getInt(p + "Cross-Server-Settings.Lock-Wait-Seconds", 5)));

        sqliteFile = s.getString(p + "SQLite-Name", "storage/data.db");
        h2File = s.getString(p + "H2-Name", "storage/data");
        fileRoute = s.getString(p + "JSONYAML-Route", "storage/");

        // MySQL and MariaDB get different default JDBC property strings. These apply only when the
        // section has no Properties key.
        String unicode = "useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true";
        mysql = sql(s, p + "MySQL-Driver.", unicode);
        mariadb = sql(s, p + "MariaDB-Driver.", "useUnicode=true&characterEncoding=utf8");

        // Redis values are passed through without clamping, so a port or pool size of 0 or below
        // reaches RedisSettings unchanged.
        redis = new RedisSettings(
                s.getString(p + "Redis-Driver.Host", "127.0.0.1"),
                s.getInt(p + "Redis-Driver.Port", 6379),
                s.getString(p + "Redis-Driver.User", ""),
                s.getString(p + "Redis-Driver.Password", ""),
                s.getInt(p + "Redis-Driver.Database", 0),
                s.getInt(p + "Redis-Driver.Pool-Size", 10),
                s.getInt(p + "Redis-Driver.Timeout", 2000),
                s.getBoolean(p + "Redis-Driver.SSL", false),
                s.getString(p + "Redis-Driver.Key-Prefix", ""));

        // Clamped on both sides to 1..16. For example, 0 becomes 1 and 32 becomes 16.
        ioThreads = Math.max(1, Math.min(16, s.getInt(p + "IO-Threads", 4)));

        // Default-Size goes through clampSize, so 30 becomes 27. Disabled worlds are lower-cased
        // and blocked gamemodes upper-cased, so later lookups must normalise their input the same
        // way.
        vaults = new Vaults(
                clampSize(s.getInt(p + "Vault-Settings.Default-Size", 27)),
                Math.max(0, s.getInt(p + "Vault-Settings.Default-Vaults", 0)),
                Math.max(1, s.getInt(p + "Vault-Settings.Op-Vaults", 999)),
                Math.max(1, s.getInt(p + "Vault-Settings.Max-Name-Length", 100)),
                Math.max(0, s.getLong(p + "Vault-Settings.Open-Cooldown", 500)),
                normalized(s.getStringList(p + "Vault-Settings.Disabled-Worlds"), false),
                normalized(s.getStringList(p + "Vault-Settings.Blocked-Gamemodes"), true),
                s.getBoolean(p + "Vault-Settings.Ender-Chest-Opens-Selector", false));

        sounds = new Sounds(
                s.getBoolean(p + "Sounds.Enabled", true),
                s.getString(p + "Sounds.Open", "block.chest.open"),
                s.getString(p + "Sounds.Close", "block.chest.close"),
                s.getString(p + "Sounds.Denied", "entity.villager.no"),
                s.getString(p + "Sounds.Page", "ui.button.click"));

        // The interval has a floor of 10 minutes and at least one backup is kept. A configured
        // Keep of 0 therefore becomes 1.
        backups = new Backups(
                s.getBoolean(p + "Backups.Enabled", true),
                Math.max(10, s.getLong(p + "Backups.Interval-Minutes", 720)),
                Math.max(1, s.getInt(p + "Backups.Keep", 7)));

        audit = new Audit(
                s.getBoolean(p + "Audit-Log.Enabled", true),
                s.getBoolean(p + "Audit-Log.Log-Owner-Changes", false),
                Math.max(1, s.getInt(p + "Audit-Log.Keep-Days", 30)));

        // These keys have no "Plugin-Settings." prefix. They are read from the top-level
        // Permissions section.
        permissions = new Permissions(
                s.getString("Permissions.Open-Vault", "cocovaults.open"),
                s.getString("Permissions.Admin-Commands", "cocovaults.admin"),
                s.getString("Permissions.Rename-Vault", "cocovaults.rename"),
                s.getString("Permissions.Change-Icon", "cocovaults.icon"),
                s.getString("Permissions.Sort-Vault", "cocovaults.sort"),
                s.getString("Permissions.Bypass-Blacklist", "cocovaults.bypass.blacklist"),
                s.getString("Permissions.Bypass-Restrictions", "cocovaults.bypass.restrictions"));

        gui = gui(s);
        updateChecker = s.getBoolean(p + "Update-Checker", true);
    }

    /**
     * The only way to build an instance. The constructor is private, and each call reads the
     * section afresh.
     */
    public static Settings from(ConfigurationSection root) {
        return new Settings(root);
    }

    // ---------------------------------------------------------------------------------------------
    // plugin settings
    // ---------------------------------------------------------------------------------------------

    private final boolean debug;
    /**
     * Null when Storage-Mode is not a recognised StorageType name.
     */
    private final StorageType storage;
    private final boolean crossServer;
    private final String serialization;
    private final boolean reopenSelector;
    /**
     * At least 60, read from Cache-Settings.TTL-Seconds.
     */
    private final long cacheTtlSeconds;
    /**
     * At least 200, read from Cache-Settings.Auto-Save-Interval.
     */
    private final long autoSaveTicks;
    private final CrossServer cross;
    private final String sqliteFile;
    private final String h2File;
    private final String fileRoute;
    private final SqlSettings mysql;
    private final SqlSettings mariadb;
    private final RedisSettings redis;
    /**
     * Always between 1 and 16 inclusive.
     */
    private final int ioThreads;
    private final Vaults vaults;
    private final Sounds sounds;
    private final Backups backups;
    private final Audit audit;
    private final Permissions permissions;
    private final Gui gui;
    private final boolean updateChecker;

    public boolean debug() { return debug; }
    public StorageType storage() { return storage; }
    public boolean crossServer() { return crossServer; }
    /** Upper-case name of the payload serialization type. */
    public String serialization() { return serialization; }
    /** Reopen the selector GUI when a vault is closed. */
    public boolean reopenSelector() { return reopenSelector; }
    public long cacheTtlSeconds() { return cacheTtlSeconds; }
    public long autoSaveTicks() { return autoSaveTicks; }
    public CrossServer cross() { return cross; }
    public String sqliteFile() { return sqliteFile; }
    public String h2File() { return h2File; }
    public String fileRoute() { return fileRoute; }
    public SqlSettings mysql() { return mysql; }
    public SqlSettings mariadb() { return mariadb; }
    public RedisSettings redis() { return redis; }
    public int ioThreads() { return ioThreads; }
    public Vaults vaults() { return vaults; }
    public Sounds sounds() { return sounds; }
    public Backups backups() { return backups; }
    public Audit audit() { return audit; }
    public Permissions permissions() { return permissions; }
    public Gui gui() { return gui; }
    public boolean updateChecker() { return updateChecker; }

    // ---------------------------------------------------------------------------------------------
    // nested settings
    // ---------------------------------------------------------------------------------------------

    public static final class CrossServer {
        private final String serverName;
        /**
         * At least 100, read from Heartbeat-Interval.
         */
        private final long heartbeatTicks;
        /**
         * At least 30000, read from Heartbeat-Timeout.
         */
        private final long timeoutMillis;
        /**
         * Never negative, with a default of 5.
         */
        private final int lockWaitSeconds;

        CrossServer(String serverName, long heartbeatTicks, long timeoutMillis, int lockWaitSeconds) {
            this.serverName = serverName;
            this.heartbeatTicks = heartbeatTicks;
            this.timeoutMillis = timeoutMillis;
            this.lockWaitSeconds = lockWaitSeconds;
        }

        public String serverName() { return serverName; }
        public long heartbeatTicks() { return heartbeatTicks; }
        public long timeoutMillis() { return timeoutMillis; }
        public int lockWaitSeconds() { return lockWaitSeconds; }
    }

    public static final class Vaults {
        /**
         * Always a multiple of 9 produced by clampSize.
         */
        private final int defaultSize;
        /**
         * At least 0. The other counts in this holder, opVaults and maxNameLength, are at least 1.
         */
        private final int defaultVaults;
        private final int opVaults;
        private final int maxNameLength;
        /**
         * At least 0, with a default of 500.
         */
        private final long openCooldownMillis;
        /**
         * An unmodifiable set built by normalized(), so duplicates that differ only in case or
         * surrounding spaces collapse into one entry.
         */
        private final Set<String> disabledWorlds;
        private final Set<String> blockedGamemodes;
        private final boolean enderChestSelector;

        Vaults(int defaultSize, int defaultVaults, int opVaults, int maxNameLength,
               long openCooldownMillis, Set<String> disabledWorlds, Set<String> blockedGamemodes,
               boolean enderChestSelector) {
            this.defaultSize = defaultSize;
            this.defaultVaults = defaultVaults;
            this.opVaults = opVaults;
            this.maxNameLength = maxNameLength;
            this.openCooldownMillis = openCooldownMillis;
            this.disabledWorlds = disabledWorlds;
            this.blockedGamemodes = blockedGamemodes;
            this.enderChestSelector = enderChestSelector;
        }

        public int defaultSize() { return defaultSize; }
        public int defaultVaults() { return defaultVaults; }
        public int opVaults() { return opVaults; }
        public int maxNameLength() { return maxNameLength; }
        public long openCooldownMillis() { return openCooldownMillis; }
        /** Lowercase world names where vaults cannot be opened. */
        public Set<String> disabledWorlds() { return disabledWorlds; }
        /** Uppercase gamemode names where vaults cannot be opened. */
        public Set<String> blockedGamemodes() { return blockedGamemodes; }
        public boolean enderChestSelector() { return enderChestSelector; }
    }

    public static final class Sounds {
        private final boolean enabled;
        private final String open;
        private final String close;
        private final String denied;
        private final String page;

        Sounds(boolean enabled, String open, String close, String denied, String page) {
            this.enabled = enabled;
            this.open = open;
            this.close = close;
            this.denied = denied;
            this.page = page;
        }

        public boolean enabled() { return enabled; }
        public String open() { return open; }
        public String close() { return close; }
        public String denied() { return denied; }
        public String page() { return page; }
    }

    public static final class Backups {
        private final boolean enabled;
        /**
         * At least 10, with a default of 720.
         */
        private final long intervalMinutes;
        private final int keep;

        Backups(boolean enabled, long intervalMinutes, int keep) {
            this.enabled = enabled;
            this.intervalMinutes = intervalMinutes;
            this.keep = keep;
        }

        public boolean enabled() { return enabled; }
        public long intervalMinutes() { return intervalMinutes; }
        public int keep() { return keep; }
    }

    public static final class Audit {
        private final boolean enabled;
        private final boolean ownerChanges;
        /**
         * At least 1, with a default of 30.
         */
        private final int keepDays;

        Audit(boolean enabled, boolean ownerChanges, int keepDays) {
            this.enabled = enabled;
            this.ownerChanges = ownerChanges;
            this.keepDays = keepDays;
        }

        public boolean enabled() { return enabled; }
        public boolean ownerChanges() { return ownerChanges; }
        public int keepDays() { return keepDays; }
    }

    public static final class Permissions {
        private final String open;
        private final String admin;
        private final String rename;
        private final String icon;
        private final String sort;
        private final String bypassBlacklist;
        private final String bypassRestrictions;

        Permissions(String open, String admin, String rename, String icon, String sort,
                    String bypassBlacklist, String bypassRestrictions) {
            this.open = open;
            this.admin = admin;
            this.rename = rename;
            this.icon = icon;
            this.sort = sort;
            this.bypassBlacklist = bypassBlacklist;
            this.bypassRestrictions = bypassRestrictions;
        }

        public String open() { return open; }
        public String admin() { return admin; }
        public String rename() { return rename; }
        public String icon() { return icon; }
        public String sort() { return sort; }
        public String bypassBlacklist() { return bypassBlacklist; }
        public String bypassRestrictions() { return bypassRestrictions; }
    }

    public static final class Gui {
        private final String vaultTitle;
        private final String adminTitle;
        private final String selectorTitle;
        /**
         * Clamped to 1..45 by gui(), so 0 becomes 1 and 60 becomes 45.
         */
        private final int perPage;
        private final String defaultIcon;
        private final String defaultName;
        private final List<String> lore;
        private final String dateFormat;
        private final Button previous;
        private final Button next;
        private final Button close;
        /**
         * Built with slot -1, and disabled unless Filler.Enabled is true.
         */
        private final Button filler;
        private final boolean showLocked;
        /**
         * Always enabled and built with slot -1. Only material and name come from the file.
         */
        private final Button locked;
        private final List<String> lockedLore;

        Gui(String vaultTitle, String adminTitle, String selectorTitle, int perPage,
            String defaultIcon, String defaultName, List<String> lore, String dateFormat,
            Button previous, Button next, Button close, Button filler, boolean showLocked,
            Button locked, List<String> lockedLore) {
            this.vaultTitle = vaultTitle;
            this.adminTitle = adminTitle;
            this.selectorTitle = selectorTitle;
            this.perPage = perPage;
            this.defaultIcon = defaultIcon;
            this.defaultName = defaultName;
            this.lore = lore;
            this.dateFormat = dateFormat;
            this.previous = previous;
            this.next = next;
            this.close = close;
            this.filler = filler;
            this.showLocked = showLocked;
            this.locked = locked;
            this.lockedLore = lockedLore;
        }

        public String vaultTitle() { return vaultTitle; }
        public String adminTitle() { return adminTitle; }
        public String selectorTitle() { return selectorTitle; }
        public int perPage() { return perPage; }
        public String defaultIcon() { return defaultIcon; }
        public String defaultName() { return defaultName; }
        public List<String> lore() { return lore; }
        public String dateFormat() { return dateFormat; }
        public Button previous() { return previous; }
        public Button next() { return next; }
        public Button close() { return close; }
        public Button filler() { return filler; }
        public boolean showLocked() { return showLocked; }
        public Button locked() { return locked; }
        public List<String> lockedLore() { return lockedLore; }
    }

    public static final class Button {
        private final boolean enabled;
        private final String material;
        private final String name;
        /**
         * Navigation buttons take the slot from the file, with defaults 48, 50 and 49. The filler
         * and locked buttons always have -1.
         */
        private final int slot;

        Button(boolean enabled, String material, String name, int slot) {
            this.enabled = enabled;
            this.material = material;
            this.name = name;
            this.slot = slot;
        }

        public boolean enabled() { return enabled; }
        public String material() { return material; }
        public String name() { return name; }
        /** Configured slot; -1 for buttons without a configured slot. */
        public int slot() { return slot; }
    }

    // ---------------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------------

    private static SqlSettings sql(ConfigurationSection s, String p, String defaultProperties) {
        // The MySQL and MariaDB sections share this layout. Only the key prefix and the default
        // Properties string differ, and no value is clamped.
        return new SqlSettings(
                s.getString(p + "Host", "127.0.0.1"),
                s.getInt(p + "Port", 3306),
                s.getString(p + "Database", "CocoVaults"),
                s.getString(p + "User", "root"),
                s.getString(p + "Password", ""),
                s.getInt(p + "Pool-Size", 10),
                s.getLong(p + "Max-Lifetime", 1_800_000L),
                s.getLong(p + "Connection-Timeout", 30_000L),
                s.getString(p + "Table-Prefix", ""),
                s.getString(p + "Properties", defaultProperties));
    }

    /**
     * Title keys sit directly under "GUI-Strings.", while selector-specific keys sit under
     * "GUI-Strings.Selector-Settings.". Vault-Item-Lore is read from the outer prefix, not the
     * selector one.
     */
    private static Gui gui(ConfigurationSection s) {
        String g = "GUI-Strings.";
        String sel = g + "Selector-Settings.";
        return new Gui(
                s.getString(g + "Vault-Title", "Vault #{vault}"),
                s.getString(g + "Admin-Vault-Title",
                        "<dark_red>[ADMIN] <yellow>{player} <gray>- Vault #{vault}"),
                s.getString(g + "Selector-Title", "<black>CocoVaults <yellow>- <black>Page {page}"),
                Math.max(1, Math.min(45, s.getInt(sel + "Vaults-Per-Page", 45))),
                s.getString(sel + "Default-Vault-Icon", "CHEST"),
                s.getString(sel + "Default-Vault-Name", "<yellow>Vault #{vault}"),
                s.getStringList(g + "Vault-Item-Lore"),
                s.getString(sel + "Date-Format", "dd/MM/yyyy HH:mm"),
                button(s, g + "Navigation.Previous-Page", "ARROW", "<red>« Previous Page", 48),
                button(s, g + "Navigation.Next-Page", "ARROW", "<green>Next Page »", 50),
                button(s, g + "Navigation.Close", "BARRIER", "<red>Close", 49),
                new Button(
                        s.getBoolean(sel + "Filler.Enabled", false),
                        s.getString(sel + "Filler.Material", "BLACK_STAINED_GLASS_PANE"),
                        s.getString(sel + "Filler.Name", " "),
                        -1),
                s.getBoolean(sel + "Show-Locked-Vaults", false),
                new Button(true,
                        s.getString(sel + "Locked-Vault.Material", "GRAY_STAINED_GLASS_PANE"),
                        s.getString(sel + "Locked-Vault.Name", "<red>Vault #{vault} <gray>(locked)"),
                        -1),
                s.getStringList(sel + "Locked-Vault.Lore"));
    }

    /**
     * The path is joined to each key with a leading dot, so it must be passed without a trailing
     * one.
     */
    private static Button button(ConfigurationSection s, String path, String material,
                                 String name, int slot) {
        return new Button(
                true,
                s.getString(path + ".Material", material),
                s.getString(path + ".Name", name),
                s.getInt(path + ".Slot", slot));
    }

    /** Rounds a requested size down to a valid inventory size (multiple of 9, between 9 and 54). */
    private static int clampSize(int size) {
        // Rounds down by subtracting the remainder. 30 gives 27 and 60 gives 54 before the upper
        // bound applies. Values under 9, including negatives such as -5 whose remainder is -5, end
        // up at 9.
        return Math.max(9, Math.min(Items.MAX_SIZE, size - size % 9));
    }

    /**
     * Trims each entry and lower-cases it, or upper-cases it when upper is true, using
     * Locale.ROOT. For example, " World_Nether " and "world_nether" both become "world_nether" and
     * are stored once. An empty list gives an empty unmodifiable set.
     */
    private static Set<String> normalized(List<String> values, boolean upper) {
        Set<String> out = new HashSet<>();
        for (String value : values) {
            String trimmed = value.trim();
            out.add(upper ? trimmed.toUpperCase(Locale.ROOT) : trimmed.toLowerCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(out);
    }
}
