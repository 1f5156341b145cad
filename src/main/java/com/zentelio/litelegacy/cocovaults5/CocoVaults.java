/*
 * Main plugin class that starts, reloads and stops the vault system. On enable it loads the
 * configuration into an immutable `Settings` snapshot and builds the shared services in order:
 * threads, codecs, locks, storage, vault service, selector, maintenance, then the command,
 * listeners and timers. The `settings` field is swapped whole on reload, and components built with
 * a `() -> settings` supplier read the current snapshot each time. A reload either reconfigures in
 * place or, when storage settings differ, locks every vault and opens the new storage on a worker
 * lane before swapping it in on the main thread. The `ready` flag keeps `onDisable` from tearing
 * down services that a failed enable never built.
 */
package com.zentelio.litelegacy.cocovaults5;

import com.zentelio.litelegacy.cocovaults5.codec.Codecs;
import com.zentelio.litelegacy.cocovaults5.command.CvCommand;
import com.zentelio.litelegacy.cocovaults5.compat.Server;
import com.zentelio.litelegacy.cocovaults5.config.ConfigFile;
import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.zentelio.litelegacy.cocovaults5.gui.Selector;
import com.zentelio.litelegacy.cocovaults5.hook.PlaceholderHook;
import com.zentelio.litelegacy.cocovaults5.importer.AxVaultsImporter;
import com.zentelio.litelegacy.cocovaults5.importer.CocoVaults3Importer;
import com.zentelio.litelegacy.cocovaults5.importer.EnderVaultsImporter;
import com.zentelio.litelegacy.cocovaults5.importer.FairyVaultsImporter;
import com.zentelio.litelegacy.cocovaults5.importer.Importer;
import com.zentelio.litelegacy.cocovaults5.importer.PlayerVaultsXImporter;
import de.tr7zw.changeme.nbtapi.NBT;
import de.tr7zw.changeme.nbtapi.utils.MinecraftVersion;
import com.zentelio.litelegacy.cocovaults5.listener.VaultListener;
import com.zentelio.litelegacy.cocovaults5.maintenance.Backups;
import com.zentelio.litelegacy.cocovaults5.maintenance.Maintenance;
import com.zentelio.litelegacy.cocovaults5.storage.Storage;
import com.zentelio.litelegacy.cocovaults5.storage.Storages;
import com.zentelio.litelegacy.cocovaults5.text.Messages;
import com.zentelio.litelegacy.cocovaults5.text.Msg;
import com.zentelio.litelegacy.cocovaults5.text.Ph;
import com.zentelio.litelegacy.cocovaults5.util.AtomicFiles;
import com.zentelio.litelegacy.cocovaults5.util.AuditLog;
import com.zentelio.litelegacy.cocovaults5.util.Bytes;
import com.zentelio.litelegacy.cocovaults5.util.Lanes;
import com.zentelio.litelegacy.cocovaults5.util.Libraries;
import com.zentelio.litelegacy.cocovaults5.util.Logs;
import com.zentelio.litelegacy.cocovaults5.util.Sounds;
import com.zentelio.litelegacy.cocovaults5.util.Tasks;
import com.zentelio.litelegacy.cocovaults5.util.UpdateChecker;
import com.zentelio.litelegacy.cocovaults5.vault.Blacklist;
import com.zentelio.litelegacy.cocovaults5.vault.Locks;
import com.zentelio.litelegacy.cocovaults5.vault.Perms;
import com.zentelio.litelegacy.cocovaults5.vault.VaultService;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Implements `Listener` so it can register itself for the join and quit handlers at the end of the
 * class.
 */
public final class CocoVaults extends JavaPlugin implements Listener {

    /**
     * Passed to `UpdateChecker` and appended to the resource link in the update log line.
     */
    private static final int RESOURCE_ID = 118484;

    /**
     * Built in a field initializer, so logging works before `onEnable` has read any configuration.
     */
    private final Logs logs = new Logs(getLogger(), getName());
    private final Messages messages = new Messages();
    private final Perms perms = new Perms();
    private final Sounds sounds = new Sounds();
    /**
     * Keyed by lower-cased importer name, with insertion order kept by `LinkedHashMap`; one
     * importer can sit under two keys.
     */
    private final Map<String, Importer> importers = new LinkedHashMap<>();
    /**
     * Every repeating task is kept here so a reload or disable can cancel all of them before
     * starting new ones.
     */
    private final List<BukkitTask> timers = new ArrayList<>();

    /**
     * Replaced as a whole on reload; `volatile` makes the new snapshot visible to code that reads
     * it through the suppliers handed out in `onEnable`.
     */
    private volatile Settings settings;
    private Tasks tasks;
    private Lanes lanes;
    private Codecs codecs;
    private Locks locks;
    private Blacklist blacklist;
    private AuditLog audit;
    private Libraries libraries;
    private VaultService vaults;
    private Selector selector;
    private Maintenance maintenance;
    private PlaceholderHook placeholders;
    private UpdateChecker updates;
    /**
     * Newer version string reported by the update checker; it stays null until the check finds
     * one, and `onJoin` tests it for null.
     */
    private String update;

    /**
     * Set true only on the last step of a successful enable; any early return leaves it false, so
     * `onDisable` skips shutdown.
     */
    private boolean ready;

    @Override
    public void onEnable() {
        long start = System.currentTimeMillis();
        logs.info("Starting CocoVaults v" + getDescription().getVersion()
                + " on " + Bukkit.getBukkitVersion()
                + " (Java " + System.getProperty("java.version") + ")");
        if (Server.atLeast(26, 3)) {
            logs.warn("This edition is made for Minecraft 1.8.8 - 26.2. On " + Server.version()
                    + " use CocoVaults Lite 5: it keeps the same folder and reads these vaults as they are.");
        }

        YamlConfiguration config;
        try {
            // A load failure disables the plugin before any service exists; only the exception
            // message is logged.
            config = new ConfigFile(this, logs).load();
        } catch (Exception e) {
            logs.error(e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        settings = Settings.from(config);
        logs.setDebug(settings.debug());

        // `Settings.from` leaves storage null when `Storage-Mode` names no known type.
        if (settings.storage() == null) {
            logs.error("Unknown Storage-Mode '" + config.getString("Plugin-Settings.Storage-Mode")
                    + "'. CocoVaults is disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        tasks = new Tasks(this);
        lanes = new Lanes(settings.ioThreads());
        // The NBT probe runs before `useSerialization`, because the codec choice depends on
        // whether NBT-API loaded.
        codecs = new Codecs(nbtAvailable());
        useSerialization();

        // Locks are built on the same I/O lanes as storage work, but stay inert until
        // `configureLocks` runs after storage opens.
        locks = new Locks(lanes, logs);
        blacklist = new Blacklist(logs);
        audit = new AuditLog(getDataFolder().toPath().resolve("logs"), logs);
        libraries = new Libraries(getDataFolder().toPath().resolve("libraries"));

        // Messages, permissions, blacklist, sounds and audit are configured before storage opens,
        // so they are ready if opening fails and the failure is reported.
        applySettings(config);

        Storage storage;
        try {
            storage = openStorage(settings);
        } catch (Exception e) {
            logs.error("Could not open the " + settings.storage().display()
                    + " storage: " + e.getMessage()
                    + ". CocoVaults is disabled so no vault opens without its data.", e);
            // On storage failure the resources opened so far are released here. `onDisable` will
            // not do it, since `ready` is still false. The lanes are stopped with no wait because
            // no work was queued.
            libraries.close();
            audit.close();
            try {
                lanes.shutdown(0, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that `InterruptedException` cleared.
                Thread.currentThread().interrupt();
            }
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        vaults = new VaultService(getDataFolder().toPath(), logs, tasks, lanes, codecs, locks,
                perms, blacklist, messages, sounds, audit);
        vaults.configure(settings, storage);
        // Runs after `vaults.configure` so the lock setup uses the storage the service now holds.
        configureLocks(storage);

        selector = new Selector(vaults, perms, messages, sounds, logs, () -> settings);
        // The selector needs the vault service and the vault service needs to open the selector,
        // so the link is closed with a setter after both exist.
        vaults.setSelector(selector::open);

        maintenance = new Maintenance(getDataFolder().toPath(), libraries, logs, tasks, messages,
                vaults, new Backups(getDataFolder().toPath().resolve("backups")), audit,
                () -> settings);

        registerImporters();

        // If `plugin.yml` lacks the `cv` command this throws, ending enable with `ready` still
        // false.
        PluginCommand command = Objects.requireNonNull(getCommand("cv"), "cv command missing from plugin.yml");
        CvCommand executor = new CvCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        getServer().getPluginManager().registerEvents(
                new VaultListener(vaults, selector, blacklist, perms, messages, sounds, tasks, () -> settings), this);
        getServer().getPluginManager().registerEvents(this, this);

        hookPlaceholderApi();
        startTimers();
        checkUpdates();

        ready = true;
        logs.success("CocoVaults enabled in " + (System.currentTimeMillis() - start)
                + " ms (Minecraft " + Server.version() + ", storage: " + storage.type().display()
                + (locks.enabled() ? ", cross-server as '" + locks.server() + "'" : "") + ").");
    }

    @Override
    public void onDisable() {
        if (!ready) {
            return;
        }
        ready = false;

        // Timers are cancelled first, so no autosave, eviction or heartbeat runs while the service
        // shuts down.
        for (BukkitTask timer : timers) {
            timer.cancel();
        }
        timers.clear();

        // Order matters: vault shutdown, then lock release, then up to 15 seconds for lane work to
        // finish. Storage is closed only after that, so queued lane jobs can still reach it.
        // `lanes.shutdown` returns false on timeout.
        vaults.shutdown();
        locks.releaseAllNow();
        try {
            if (!lanes.shutdown(15, TimeUnit.SECONDS)) {
                logs.error("Storage threads did not finish in 15 seconds.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        vaults.storage().close();
        libraries.close();
        audit.close();

        logs.info("CocoVaults disabled.");
    }

    /**
     * Turns off NBT-API's extra features and routes its logging into the plugin logger, then
     * preloads the API. `Throwable` is caught so that linkage errors on an unsupported server also
     * count as unavailable.
     */
    private boolean nbtAvailable() {
        try {
            MinecraftVersion.disableBStats();
            MinecraftVersion.disableUpdateCheck();
            MinecraftVersion.disablePackageWarning();
            MinecraftVersion.replaceLogger(getLogger());
            return NBT.preloadApi();
        } catch (Throwable error) {
            logs.warn("NBT-API does not support this server version (" + error.getMessage() + ").");
            return false;
        }
    }

    private void useSerialization() {
        // `codecs.use` returns the name actually chosen; a case-insensitive mismatch with the
        // configured type means a fallback was picked.
        String used = codecs.use(settings.serialization());
        if (!used.equalsIgnoreCase(settings.serialization())) {
            logs.warn("Serialization-Type " + settings.serialization()
                    + " is not available here; new saves use " + used
                    + ". Vaults already saved as NBT cannot be opened until NBT-API supports this server version.");
        }
    }

    /**
     * Shared by enable and reload, so both apply the same configuration-driven parts in the same
     * order.
     */
    private void applySettings(YamlConfiguration config) {
        messages.load(config);
        perms.configure(settings);
        blacklist.load(config);
        sounds.configure(settings.sounds(), logs);
        audit.configure(settings.audit().enabled(), settings.audit().ownerChanges(),
                settings.audit().keepDays());
    }

    /**
     * Creation and opening both throw to the caller; enable turns that into a disable, and reload
     * into keeping the old storage.
     */
    private Storage openStorage(Settings settings) throws Exception {
        Storage storage = Storages.create(settings.storage(), settings,
                getDataFolder().toPath(), libraries, logs);
        storage.open();
        return storage;
    }

    private void configureLocks(Storage storage) {
        // Cross-server locking is configured only when it is enabled and the storage provides a
        // lease source; otherwise locks get a null source, an empty name and zero times.
        if (settings.crossServer() && storage.leases() != null) {
            locks.configure(storage.leases(), serverName(), settings.cross().timeoutMillis(),
                    settings.cross().lockWaitSeconds());
            // `clearStale` runs right after configuring, while this server's name is set.
            locks.clearStale();
        } else {
            if (settings.crossServer()) {
                logs.warn("Cross-Server needs MySQL, MariaDB or Redis; it stays off with "
                        + storage.type().display() + ".");
            }
            locks.configure(null, "", 0, 0);
        }
    }

    /**
     * Resolves the server name in order: a configured name unless it is blank or `auto`, then a
     * non-empty `server-id.txt`, then a newly generated id. The generated id is written back so it
     * stays the same across restarts. For example, host `Node1` on port 25565 gives `node1-25565-`
     * plus the first four hex characters of a random UUID, all lower-case. If anything throws, the
     * result is `server-25565`.
     */
    private String serverName() {
        String configured = settings.cross().serverName();
        if (!Bytes.isBlank(configured) && !configured.equalsIgnoreCase("auto")) {
            return configured.trim();
        }
        Path file = getDataFolder().toPath().resolve("server-id.txt");
        try {
            if (Files.exists(file)) {
                String id = Bytes.readString(file).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            }
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                // An unresolvable host name falls back to `server` rather than aborting id
                // generation.
                host = "server";
            }
            String id = (host + "-" + getServer().getPort() + "-"
                    + UUID.randomUUID().toString().substring(0, 4)).toLowerCase(Locale.ROOT);
            AtomicFiles.write(file, id);
            return id;
        } catch (Exception e) {
            return "server-" + getServer().getPort();
        }
    }

    private void registerImporters() {
        // The parent of the data folder is the plugins directory, passed to the one importer that
        // reads another plugin's files.
        Path plugins = getDataFolder().toPath().toAbsolutePath().getParent();
        for (Importer importer : Arrays.asList(
                new PlayerVaultsXImporter(plugins),
                new AxVaultsImporter(),
                new EnderVaultsImporter(),
                new FairyVaultsImporter(),
                new CocoVaults3Importer(getDataFolder().toPath()))) {
            // Five importers are registered, each under its lower-cased `name()`.
            importers.put(importer.name().toLowerCase(Locale.ROOT), importer);
        }
        // `legacy` is an alias for the entry under `cocovaults3`; if that key were absent, the
        // alias would map to null.
        importers.put("legacy", importers.get("cocovaults3"));
    }

    private void hookPlaceholderApi() {
        // Skipped when PlaceholderAPI is not installed, so the hook class is never loaded without
        // it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            placeholders = new PlaceholderHook(this);
            placeholders.register();
            messages.setPlaceholderApi(PlaceholderHook::apply);
            logs.info("Hooked into PlaceholderAPI (%cocovaults_...%).");
        } catch (Throwable error) {
            logs.warn("Could not hook into PlaceholderAPI: " + error.getMessage());
        }
    }

    private void restartTimers() {
        for (BukkitTask timer : timers) {
            timer.cancel();
        }
        timers.clear();
        startTimers();
    }

    private void startTimers() {
        // Delays and periods are in ticks, at 20 per second: 1200 is one minute and 40 is two
        // seconds. Autosave uses its configured tick count for both delay and period.
        timers.add(tasks.timer(settings.autoSaveTicks(), settings.autoSaveTicks(), vaults::saveAll));
        timers.add(tasks.timer(1200, 1200, vaults::evict));
        timers.add(tasks.timer(40, 40, vaults::watchdog));
        if (locks.enabled()) {
            long beat = settings.cross().heartbeatTicks();
            // Only the lock heartbeat uses `asyncTimer`; it is added only when cross-server locks
            // are active.
            timers.add(tasks.asyncTimer(beat, beat, locks::heartbeat));
        }
        if (settings.backups().enabled()) {
            // Minutes become ticks at 1200 per minute; for example, 30 minutes gives 36000 ticks.
            long every = settings.backups().intervalMinutes() * 1200L;
            timers.add(tasks.timer(every, every, maintenance::scheduledBackup));
        }
    }

    private void checkUpdates() {
        if (!settings.updateChecker()) {
            return;
        }
        updates = new UpdateChecker(RESOURCE_ID);
        String current = getDescription().getVersion();
        // The check completes later; a null result means no newer version, and anything else is
        // stored for the join notice and logged once.
        updates.check(current).thenAccept(newer -> {
            if (newer == null) {
                return;
            }
            update = newer;
            logs.warn("CocoVaults " + newer + " is available (this server runs " + current
                    + "): https://www.spigotmc.org/resources/" + RESOURCE_ID);
        });
    }

    public void reload(CommandSender sender) {
        YamlConfiguration config;
        try {
            config = new ConfigFile(this, logs).load();
        } catch (Exception e) {
            logs.error(e.getMessage());
            sender.sendMessage("§c" + e.getMessage());
            return;
        }
        Settings next = Settings.from(config);
        // An unknown storage mode is rejected before any state changes, so the running settings
        // stay in force.
        if (next.storage() == null) {
            sender.sendMessage("§cUnknown Storage-Mode '"
                    + config.getString("Plugin-Settings.Storage-Mode") + "'. Nothing was reloaded.");
            return;
        }

        // The old snapshot is kept to compare storage settings and to name the old type in
        // messages.
        Settings previous = settings;
        boolean storageChanged = storageChanged(previous, next);
        settings = next;
        logs.setDebug(next.debug());
        applySettings(config);
        useSerialization();
        // Timers restart before any storage decision, so new autosave and backup intervals take
        // effect even when storage is unchanged.
        restartTimers();

        // Without a storage change, the current storage is kept and only the service and locks are
        // reconfigured.
        if (!storageChanged) {
            vaults.configure(next, vaults.storage());
            configureLocks(vaults.storage());
            messages.send(sender, Msg.RELOADED_CONFIG);
            logs.success("Configuration reloaded by " + sender.getName() + ".");
            return;
        }

        sender.sendMessage("§eSwitching storage from " + previous.storage().display()
                + " to " + next.storage().display() + "...");
        Storage old = vaults.storage();
        // Every vault is locked first; the new storage then opens on a bulk lane, off the main
        // thread. The result is handled back on the main thread through `tasks.sync`.
        vaults.lockAll()
                .thenCompose(ignored -> lanes.bulk(() -> openStorage(next)))
                .whenComplete((storage, error) -> tasks.sync(() -> {
                    if (error != null) {
                        // On failure the vaults are unlocked with `false` and the old storage
                        // stays in use; `VaultService.unwrap` gives the underlying cause for the
                        // log and the sender.
                        vaults.unlockAll(false);
                        logs.error("Could not open the new storage; still using " + old.type().display(),
                                VaultService.unwrap(error));
                        sender.sendMessage("§cCould not open " + next.storage().display() + ": "
                                + VaultService.unwrap(error).getMessage()
                                + ". Still using " + old.type().display() + ".");
                        return;
                    }
                    // On success the locks held under the old setup are released before the vaults
                    // are unlocked with `true` and rebound to the new storage.
                    locks.releaseAllNow();
                    vaults.unlockAll(true);
                    vaults.configure(next, storage);
                    configureLocks(storage);
                    // Timers restart a second time, because the heartbeat timer depends on whether
                    // the new lock setup is enabled.
                    restartTimers();
                    // The old storage is closed on a bulk lane after the switch, so closing it
                    // never blocks the main thread.
                    lanes.bulk(() -> {
                        old.close();
                        return null;
                    });
                    messages.send(sender, Msg.RELOADED_CONFIG);
                    logs.success("Storage switched to " + storage.type().display() + " by "
                            + sender.getName() + ".");
                }));
    }

    /**
     * Any difference in storage type, file paths, database or Redis settings, or the cross-server
     * flag counts as a change. For example, SQLite with a different `sqliteFile` forces a full
     * switch even though the type is the same.
     */
    private static boolean storageChanged(Settings a, Settings b) {
        return a.storage() != b.storage()
                || !a.fileRoute().equals(b.fileRoute())
                || !a.sqliteFile().equals(b.sqliteFile())
                || !a.h2File().equals(b.h2File())
                || !a.mysql().equals(b.mysql())
                || !a.mariadb().equals(b.mariadb())
                || !a.redis().equals(b.redis())
                || a.crossServer() != b.crossServer();
    }

    /**
     * Runs at `MONITOR` priority and only notifies admins when an update was found; the message is
     * sent 40 ticks after joining.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (update != null && perms.isAdmin(event.getPlayer())) {
            tasks.later(40, () -> messages.send(event.getPlayer(), Msg.UPDATE_AVAILABLE,
                    Ph.of("version", update, "current", getDescription().getVersion())));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Lets the placeholder hook drop anything it keeps for a player who left; this does
        // nothing when the hook was never registered.
        if (placeholders != null) {
            placeholders.forget(event.getPlayer().getUniqueId());
        }
    }

    public Settings settings() {
        return settings;
    }

    public Logs logs() {
        return logs;
    }

    public Messages messages() {
        return messages;
    }

    public Perms perms() {
        return perms;
    }

    public VaultService vaults() {
        return vaults;
    }

    public Selector selector() {
        return selector;
    }

    public Maintenance maintenance() {
        return maintenance;
    }

    public AuditLog audit() {
        return audit;
    }

    /**
     * Returns the live map, not a copy, so callers see the alias key as well.
     */
    public Map<String, Importer> importers() {
        return importers;
    }
}
