/*
 * Runs admin maintenance jobs over the vault storage: manual and scheduled backups, restore,
 * deleting or clearing one vault, purge, storage migration and importing through an Importer.
 * Destructive commands only run after the same sender repeats them within a time window, which
 * confirm tracks per sender under a key built from the action and its arguments. Whole-storage
 * jobs go through exclusive, which lets one job run at a time through the busy flag, can lock
 * every vault, runs the work on the bulk lane and then runs the returned Runnable through
 * tasks.sync. Each destructive path exports a backup before it changes storage, and successful
 * actions are written to the audit log.
 */
package com.zentelio.litelegacy.cocovaults5.maintenance;

import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.zentelio.litelegacy.cocovaults5.importer.ImportContext;
import com.zentelio.litelegacy.cocovaults5.importer.Importer;
import com.zentelio.litelegacy.cocovaults5.storage.Storage;
import com.zentelio.litelegacy.cocovaults5.storage.StorageType;
import com.zentelio.litelegacy.cocovaults5.storage.Storages;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;
import com.zentelio.litelegacy.cocovaults5.text.Messages;
import com.zentelio.litelegacy.cocovaults5.text.Msg;
import com.zentelio.litelegacy.cocovaults5.text.Ph;
import com.zentelio.litelegacy.cocovaults5.util.AuditLog;
import com.zentelio.litelegacy.cocovaults5.util.Libraries;
import com.zentelio.litelegacy.cocovaults5.util.Logs;
import com.zentelio.litelegacy.cocovaults5.util.Tasks;
import com.zentelio.litelegacy.cocovaults5.vault.Locks;
import com.zentelio.litelegacy.cocovaults5.vault.VaultKey;
import com.zentelio.litelegacy.cocovaults5.vault.VaultService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Maintenance {

    private final Path dataFolder;
    private final Libraries libraries;
    private final Logs logs;
    private final Tasks tasks;
    private final Messages messages;
    private final VaultService vaults;
    private final Backups backups;
    private final AuditLog audit;
    private final Supplier<Settings> settings;
    /**
     * Set only by exclusive. scheduledBackup reads it to skip a run while a job is active, but
     * never sets it itself.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Holds one entry per sender key from who(), so a new action from the same sender replaces the
     * pending one and restarts its count at 1.
     */
    private final Map<String, Confirmation> confirmations = new HashMap<>();

    /**
     * Records the last action key, how many times in a row it was requested, and the time in
     * milliseconds of the latest request.
     */
    private static final class Confirmation {
        final String action;
        final int count;
        final long time;
        Confirmation(String action, int count, long time) {
            this.action = action;
            this.count = count;
            this.time = time;
        }
    }

    public Maintenance(Path dataFolder, Libraries libraries, Logs logs, Tasks tasks,
                       Messages messages, VaultService vaults, Backups backups, AuditLog audit,
                       Supplier<Settings> settings) {
        this.dataFolder = dataFolder;
        this.libraries = libraries;
        this.logs = logs;
        this.tasks = tasks;
        this.messages = messages;
        this.vaults = vaults;
        this.backups = backups;
        this.audit = audit;
        this.settings = settings;
    }

    public Backups backups() {
        return backups;
    }

    /**
     * True from the moment exclusive claims the flag until its completion callback has run.
     */
    public boolean busy() {
        return busy.get();
    }

    /**
     * Players are keyed by UUID string, while every non-player sender shares the key "console" and
     * so shares one confirmation entry.
     */
    private static String who(CommandSender sender) {
        return sender instanceof Player p ? p.getUniqueId().toString() : "console";
    }

    // Counts how many times in a row the sender has requested the same action within the timeout.
    public int confirm(CommandSender sender, String action, int timeoutSeconds) {
        String who = who(sender);
        long now = System.currentTimeMillis();
        Confirmation previous = confirmations.get(who);
        // The window is measured from the previous request, so it slides. With a 30 s timeout,
        // requests at 0 s, 20 s and 45 s give 1, 2 and 3. A different action, or a gap over 30 s,
        // gives 1.
        int count = previous != null && previous.action.equals(action)
                && now - previous.time <= timeoutSeconds * 1000L ? previous.count + 1 : 1;
        // The entry is stored on every call, including the first, so the next call compares
        // against this request's time.
        confirmations.put(who, new Confirmation(action, count, now));
        return count;
    }

    /**
     * Called once an action starts, so that repeating the command afterwards begins a new
     * confirmation at 1 instead of running the action again.
     */
    public void forget(CommandSender sender) {
        confirmations.remove(who(sender));
    }

    /**
     * The Callable does the work off the caller and returns a Runnable for the reply. That
     * Runnable runs only on success and is skipped when it is null.
     */
    private void exclusive(CommandSender sender, boolean withLock, Callable<Runnable> work) {
        // A second job started while one is running gets OPERATION_RUNNING and does nothing.
        if (!busy.compareAndSet(false, true)) {
            messages.send(sender, Msg.OPERATION_RUNNING);
            return;
        }
        // Without the lock, an already completed future lets the work start at once.
        CompletableFuture<Void> lock = withLock ? vaults.lockAll() : CompletableFuture.completedFuture(null);
        lock.thenCompose(v -> vaults.lanes().bulk(work))
                .whenComplete((done, error) -> tasks.sync(() -> {
                    try {
                        // Unlocking comes before any result is reported. It also runs when lockAll
                        // itself failed, because the error then reaches this callback.
                        if (withLock) vaults.unlockAll(true);
                        if (error != null) {
                            // Unwrapping gives the root cause for both the log and the message.
                            // String.valueOf turns a null message into "null" for the placeholder.
                            Throwable root = VaultService.unwrap(error);
                            logs.error("Maintenance task failed: " + root.getMessage(), root);
                            messages.send(sender, Msg.MAINTENANCE_FAILED,
                                    Ph.of("error", String.valueOf(root.getMessage())));
                        } else if (done != null) {
                            done.run();
                        }
                    } finally {
                        // In finally so that an exception from the reply Runnable still frees the
                        // flag for the next job.
                        busy.set(false);
                    }
                }));
    }

    public void backup(CommandSender sender) {
        messages.send(sender, Msg.BACKUP_STARTED);
        // The export waits for saveAll, so it reads storage after in-memory vaults were written.
        vaults.saveAll().whenComplete((ignored, error) -> tasks.sync(() ->
                exclusive(sender, false, () -> {
                    // Runs without the vault lock, because withLock is false, and accepts every
                    // record.
                    Backups.Result result = backups.export(vaults.storage(), "manual", r -> true);
                    audit.log(sender.getName(), "BACKUP",
                            result.file().getFileName() + " (" + result.count() + ")");
                    return () -> messages.send(sender, Msg.BACKUP_CREATED,
                            Ph.of("file", result.file().getFileName(), "count", result.count()));
                })));
    }

    public void scheduledBackup() {
        Settings.Backups config = settings.get().backups();
        if (!config.enabled() || busy.get()) return;
        // Runs straight on the bulk lane instead of through exclusive, so it neither sets busy nor
        // locks vaults. Failures are only logged.
        vaults.saveAll().whenComplete((i, error) -> vaults.lanes().bulk(() -> {
            Backups.Result result = backups.export(vaults.storage(), "auto", r -> true);
            // After each export, older "auto" backups beyond config.keep() are pruned.
            backups.prune("auto", config.keep());
            logs.debug("Automatic backup " + result.file().getFileName()
                    + " (" + result.count() + " vaults)");
            return null;
        }).whenComplete((v, e) -> {
            if (e != null) logs.error("Automatic backup failed: "
                    + VaultService.unwrap(e).getMessage());
        }));
    }

    public void restore(CommandSender sender, String name, OfflinePlayer player) {
        Path file;
        try {
            file = backups.find(name);
            // For an unknown name, the reply lists at most the first five backups, or "-" when
            // there are none.
            if (file == null) {
                List<String> files = new ArrayList<>();
                for (Path path : backups.list()) {
                    if (files.size() == 5) break;
                    files.add(path.getFileName().toString());
                }
                messages.send(sender, Msg.RESTORE_NOT_FOUND, Ph.of("file", name,
                        "files", files.isEmpty() ? "-" : String.join(", ", files)));
                return;
            }
        } catch (Exception e) {
            // Exceptions from find or list end the command here with BACKUP_FAILED.
            messages.send(sender, Msg.BACKUP_FAILED, Ph.of("error", e.getMessage()));
            return;
        }
        String scope = player == null ? "every vault" : "the vaults of " + name(player);
        // The key holds both the file and the scope, so confirming a different file or player
        // starts over at 1. The first call warns and the second, within 30 s, proceeds.
        if (confirm(sender, "restore:" + file + ":" + scope, 30) < 2) {
            messages.send(sender, Msg.RESTORE_WARNING, Ph.of("scope", scope, "file", file.getFileName()));
            messages.send(sender, Msg.CONFIRM_ACTION, Ph.of("seconds", 30));
            return;
        }
        forget(sender);
        // A null target means the whole storage is restored.
        final UUID target = player == null ? null : player.getUniqueId();
        Path backup = file;
        exclusive(sender, true, () -> {
            Storage storage = vaults.storage();
            // Snapshot the vaults about to be overwritten.
            backups.export(storage, "pre-restore", r -> target == null || r.owner().equals(target));
            // A full restore empties storage. A per-player restore deletes only that owner's
            // vaults, leaving the rest untouched.
            if (target == null) {
                storage.clear();
            } else {
                for (VaultRecord owned : storage.list(target)) storage.delete(target, owned.number());
            }
            // Taken once, so every restored record carries the same version stamp.
            long version = System.currentTimeMillis();
            // A one-element array lets the lambda increment a count that is read after read
            // returns.
            long[] imported = {0};
            backups.read(backup, record -> {
                // The backup file may hold every owner, so records are filtered again by owner
                // here.
                if (target == null || record.owner().equals(target)) {
                    storage.save(record.withVersion(version), -1);
                    imported[0]++;
                }
            });
            audit.log(sender.getName(), "RESTORE",
                    backup.getFileName() + " scope=" + scope + " vaults=" + imported[0]);
            return () -> messages.send(sender, Msg.RESTORE_DONE,
                    Ph.of("count", imported[0], "file", backup.getFileName()));
        });
    }

    /**
     * Works on one vault on the owner's lane instead of through exclusive, so it is not blocked by
     * or counted in busy.
     */
    public void delete(CommandSender sender, OfflinePlayer target, int number) {
        VaultKey key = new VaultKey(target.getUniqueId(), number);
        // A 15 s window. The key includes the VaultKey, so switching vaults restarts the count.
        if (confirm(sender, "delete:" + key, 15) < 2) {
            messages.send(sender, Msg.CONFIRM_ACTION, Ph.of("seconds", 15));
            return;
        }
        forget(sender);
        Locks locks = vaults.locks();
        locks.acquire(key.owner(), false)
                .thenCompose(held -> {
                    // Bridges the tasks.sync callback into the chain, so storage work starts only
                    // after the cached vault was forgotten.
                    CompletableFuture<Void> isolated = new CompletableFuture<>();
                    tasks.sync(() -> {
                        vaults.forget(key);
                        isolated.complete(null);
                    });
                    return isolated;
                })
                .thenCompose(v -> vaults.lanes().submit(key.owner(), () -> {
                    Storage storage = vaults.storage();
                    VaultRecord record = storage.load(key.owner(), number);
                    // A missing record makes no backup file and deletes nothing. The null result
                    // becomes PLAYER_NO_VAULT below.
                    if (record == null) return null;
                    // The single-record backup is written before the delete, so an export
                    // exception leaves the record in storage.
                    Backups.Result saved = backups.export(Collections.singletonList(record),
                            "deleted-" + name(target) + "-" + number,
                            storage.type().display());
                    storage.delete(key.owner(), number);
                    return saved;
                }))
                .whenComplete((saved, error) -> tasks.sync(() -> {
                    if (error != null) {
                        failed(sender, target, error);
                    } else if (saved == null) {
                        messages.send(sender, Msg.PLAYER_NO_VAULT,
                                Ph.of("player", name(target), "vault", number));
                    } else {
                        audit.log(sender.getName(), "DELETE",
                                key + " (" + name(target) + ") backup=" + saved.file().getFileName());
                        messages.send(sender, Msg.ADMIN_DELETED, Ph.of("vault", number,
                                "player", name(target), "file", saved.file().getFileName()));
                    }
                    // Runs after every outcome. The owner lock is released here only when the
                    // owner is not online through vaults.isOnline.
                    if (!vaults.isOnline(key.owner())) locks.release(key.owner());
                }));
    }

    public void clear(CommandSender sender, OfflinePlayer target, int number) {
        VaultKey key = new VaultKey(target.getUniqueId(), number);
        if (confirm(sender, "clear:" + key, 15) < 2) {
            messages.send(sender, Msg.CONFIRM_ACTION, Ph.of("seconds", 15));
            return;
        }
        forget(sender);
        // The vault is loaded through VaultService rather than storage, so the clear applies to
        // the same object any open view uses.
        vaults.load(key, false).whenComplete((vault, error) -> {
            if (error != null) {
                failed(sender, target, error);
                return;
            }
            // A vault that never existed and has revision 0 counts as absent, and nothing is
            // backed up or saved.
            if (!vault.existed() && vault.revision() == 0) {
                messages.send(sender, Msg.PLAYER_NO_VAULT,
                        Ph.of("player", name(target), "vault", number));
                return;
            }
            // Saving first makes the stored record match current contents before it is exported. A
            // missing record still produces an empty backup file.
            vaults.save(vault, true).thenCompose(v -> vaults.lanes().submit(key.owner(), () -> {
                VaultRecord record = vaults.storage().load(key.owner(), number);
                return backups.export(record == null ? Collections.emptyList()
                        : Collections.singletonList(record), "cleared-" + name(target)
                        + "-" + number, vaults.storage().type().display());
            })).whenComplete((saved, failure) -> tasks.sync(() -> {
                if (failure != null) {
                    failed(sender, target, failure);
                    return;
                }
                // Clearing happens only after the backup exists. The following save is not
                // awaited, so its failure is not reported here.
                vaults.clear(vault);
                vaults.save(vault, false);
                audit.log(sender.getName(), "CLEAR",
                        key + " (" + name(target) + ") backup=" + saved.file().getFileName());
                messages.send(sender, Msg.ADMIN_CLEARED, Ph.of("vault", number,
                        "player", name(target), "file", saved.file().getFileName()));
            }));
        });
    }

    private void failed(CommandSender sender, OfflinePlayer target, Throwable error) {
        Throwable root = VaultService.unwrap(error);
        // LockedException is treated as the vault being held by another server. Every other error
        // is logged with its cause.
        if (root instanceof Locks.LockedException) {
            messages.send(sender, Msg.PLAYER_ONLINE_ANOTHER_SERVER,
                    Ph.of("player", name(target)));
        } else {
            logs.error("Admin action on " + name(target) + " failed", root);
            messages.send(sender, Msg.ERROR_LOADING_VAULT);
        }
    }

    public void purge(CommandSender sender, boolean inactive, int days) {
        String scope = inactive ? "the vaults of players inactive for " + days + " days"
                : "every empty vault";
        // The key includes the mode and days, so changing either restarts confirmation.
        if (confirm(sender, "purge:" + inactive + ":" + days, 30) < 2) {
            messages.send(sender, Msg.PURGE_WARNING, Ph.of("scope", scope));
            messages.send(sender, Msg.CONFIRM_ACTION, Ph.of("seconds", 30));
            return;
        }
        forget(sender);
        // With days = 30, the cutoff is now minus 2,592,000,000 ms. Long arithmetic keeps large
        // day counts from overflowing int.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        exclusive(sender, true, () -> {
            Storage storage = vaults.storage();
            List<VaultRecord> doomed = new ArrayList<>();
            Map<UUID, Boolean> inactiveOwner = new HashMap<>();
            storage.forEach(record -> {
                boolean remove;
                if (inactive) {
                    // computeIfAbsent caches the verdict per owner, so each owner is looked up
                    // once however many vaults they have.
                    remove = inactiveOwner.computeIfAbsent(record.owner(), uuid -> {
                        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                        // Online owners and owners with no recorded last play (0) are never
                        // purged. Only owners last seen before the cutoff are.
                        return !offline.isOnline() && offline.getLastPlayed() > 0
                                && offline.getLastPlayed() < cutoff;
                    });
                } else {
                    // A vault counts as empty only with no data, no custom name and no icon.
                    remove = (record.data() == null || record.data().isEmpty())
                            && record.name() == null && record.icon() == null;
                }
                // Records are collected during forEach and deleted afterwards, so storage is not
                // changed while it is being iterated.
                if (remove) doomed.add(record);
            });
            // Exports exactly the records about to go, even when the list is empty.
            Backups.Result copy = backups.export(doomed, "pre-purge", storage.type().display());
            for (VaultRecord record : doomed) storage.delete(record.owner(), record.number());
            audit.log(sender.getName(), "PURGE", scope + " vaults=" + doomed.size()
                    + " backup=" + copy.file().getFileName());
            return () -> messages.send(sender, Msg.PURGE_DONE,
                    Ph.of("count", doomed.size(), "file", copy.file().getFileName()));
        });
    }

    public void migrate(CommandSender sender, StorageType from, StorageType to) {
        // Needs three requests within 30 s windows: step 1 shows warnings, step 2 the final
        // warning, and any later step runs the migration.
        int step = confirm(sender, "migrate:" + from + ">" + to, 30);
        Ph ph = Ph.of("source", from.display(), "target", to.display(), "value", to.display());

        if (step == 1) {
            messages.send(sender, Msg.MIGRATION_WARNING_HEADER, ph);
            messages.send(sender, Msg.MIGRATION_WARNING_DETAILS, ph);
            messages.send(sender, Msg.MIGRATION_WARNING_DANGER, ph);
            messages.send(sender, Msg.MIGRATION_CONFIRMATION_COUNT_1, ph);
            messages.send(sender, Msg.MIGRATION_CONFIRMATION_REPEAT, ph);
            messages.send(sender, Msg.MIGRATION_TIMEOUT, ph);
            return;
        }

        if (step == 2) {
            messages.send(sender, Msg.MIGRATION_FINAL_WARNING, ph);
            messages.send(sender, Msg.MIGRATION_CONFIRMATION_COUNT_2, ph);
            messages.send(sender, Msg.MIGRATION_LAST_CHANCE, ph);
            messages.send(sender, Msg.MIGRATION_FINAL_REPEAT, ph);
            return;
        }

        forget(sender);
        messages.send(sender, Msg.MIGRATION_STARTED_HEADER, ph);
        messages.send(sender, Msg.MIGRATION_STARTED_DETAILS, ph);
        logs.warn("Migration " + from.display() + " -> " + to.display()
                + " started by " + sender.getName());

        exclusive(sender, true, () -> {
            Settings currentSettings = settings.get();
            Storage active = vaults.storage();
            // The live storage is reused when its type matches. Otherwise a fresh instance is
            // created, opened here and closed in finally.
            Storage source = active.type() == from ? active
                    : Storages.create(from, currentSettings, dataFolder, libraries, logs);
            Storage target = active.type() == to ? active
                    : Storages.create(to, currentSettings, dataFolder, libraries, logs);
            try {
                if (source != active) source.open();
                if (target != active) target.open();
                progress(sender, Msg.MIGRATION_ADAPTERS_INITIALIZED, ph);
                progress(sender, Msg.MIGRATION_COLLECTING_DATA, ph);

                // Counted before copying, so total drives the progress bar but may differ from
                // what is finally written.
                long total = source.count();
                progress(sender, Msg.MIGRATION_DATA_COLLECTED, Ph.of("value", total));
                // The target is backed up before it is cleared, so whatever it held can be
                // restored.
                Backups.Result backup = backups.export(target,
                        "pre-migrate-" + to.name().toLowerCase(Locale.ROOT), record -> true);
                progress(sender, Msg.MIGRATION_BACKUP_CREATED, Ph.of("value",
                        backup.file().getFileName()));
                progress(sender, Msg.MIGRATION_CLEANING_TARGET, ph);
                target.clear();
                progress(sender, Msg.MIGRATION_TARGET_CLEANED, ph);
                progress(sender, Msg.MIGRATION_MIGRATING_DATA, ph);
                long[] written = {0};
                long[] lastUpdate = {0};

                source.forEach(record -> {
                    target.save(record, -1);
                    written[0]++;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most about once per second, plus once when written
                    // reaches total. With 10,000 records, that is roughly one update per second
                    // and one at 10,000.
                    if (now - lastUpdate[0] > 1_000 || written[0] == total) {
                        lastUpdate[0] = now;
                        // Copied into a local because written[0] keeps changing before the sync
                        // task runs. Math.max keeps the bar valid if more records arrive than were
                        // counted.
                        long current = written[0];
                        tasks.sync(() -> showProgress(sender, current, Math.max(total, current)));
                    }
                });

                long copied = target.count();
                // If, say, 500 records were written but the target reports 498, the job fails and
                // exclusive reports the error.
                if (copied < written[0]) {
                    throw new IllegalStateException("Only " + copied + " of " + written[0]
                            + " vaults reached " + to.display());
                }

                audit.log(sender.getName(), "MIGRATE", from.display() + " -> " + to.display()
                        + " vaults=" + written[0]);
                logs.success("Migration " + from.display() + " -> " + to.display()
                        + " finished: " + written[0] + " vaults.");
                long finalCount = written[0];

                return () -> {
                    Ph done = Ph.of("value", finalCount);
                    messages.send(sender, Msg.MIGRATION_COMPLETED_HEADER, done);
                    messages.send(sender, Msg.MIGRATION_COMPLETED_TOTAL, done);
                    messages.send(sender, Msg.MIGRATION_COMPLETED_BACKUP,
                            Ph.of("value", backup.file().getFileName()));

                    // Read after the job ends. When the live storage is not the migration target,
                    // the sender is reminded to change it and reload.
                    StorageType activeType = vaults.storage().type();
                    if (activeType != to) {
                        messages.send(sender, Msg.MIGRATION_REMINDER_HEADER, done);
                        messages.send(sender, Msg.MIGRATION_REMINDER_CURRENT,
                                Ph.of("value", activeType.display()));
                        messages.send(sender, Msg.MIGRATION_REMINDER_CHANGE,
                                Ph.of("value", to.display()));
                        messages.send(sender, Msg.MIGRATION_REMINDER_RELOAD, done);
                    }
                };
            } catch (Exception e) {
                tasks.sync(() -> {
                    messages.send(sender, Msg.MIGRATION_ERROR_HEADER, ph);
                    messages.send(sender, Msg.MIGRATION_ERROR_DETAILS, ph);
                });
                throw e;
            } finally {
                if (source != active) source.close();
                if (target != active) target.close();
            }
        });
    }

    /**
     * Jobs run on the bulk lane, so every message goes through tasks.sync.
     */
    private void progress(CommandSender sender, Msg key, Ph ph) {
        tasks.sync(() -> messages.send(sender, key, ph));
    }

    private void showProgress(CommandSender sender, long current, long total) {
        int width = 20;
        // Integer division floors the fill. For 250 of 1000, 250 * 20 / 1000 = 5 cells and "25.0"
        // percent. A total of 0 shows a full bar and 100.0.
        int filledWidth = total == 0 ? width : (int) (current * width / total);
        StringBuilder bar = new StringBuilder(messages.template(Msg.MIGRATION_PROGRESS_BAR_START));
        for (int i = 0; i < width; i++) {
            bar.append(messages.template(i < filledWidth
                    ? Msg.MIGRATION_PROGRESS_BAR_FILLED
                    : Msg.MIGRATION_PROGRESS_BAR_EMPTY));
        }
        bar.append(messages.template(Msg.MIGRATION_PROGRESS_BAR_END));
        String percentage = String.format(Locale.ROOT, "%.1f",
                total == 0 ? 100.0 : current * 100.0 / total);
        String line = messages.format(sender, Msg.MIGRATION_PROGRESS_FORMAT,
                Ph.of("current", current, "total", total, "percentage", percentage)
                        .raw("bar", bar.toString()));
        // Players see the line on the action bar, so repeated updates replace each other. Other
        // senders get one chat line per update.
        if (sender instanceof Player player) {
            messages.actionBar(player, line);
        } else {
            sender.sendMessage(line);
        }
    }

    /**
     * Needs no confirmation, but runs through exclusive with every vault locked.
     */
    public void importFrom(CommandSender sender, Importer importer, String option) {
        Ph ph = Ph.of("plugin", importer.name());
        messages.send(sender, Msg.IMPORTER_STARTING, ph);
        logs.warn("Import from " + importer.name() + " started by " + sender.getName());
        exclusive(sender, true, () -> {
            Storage target = vaults.storage();
            // Backs up the live storage before the importer writes into it.
            Backups.Result backup = backups.export(target, "pre-import", r -> true);
            ImportContext context = new ImportContext(target, vaults.codecs(), logs,
                    dataFolder.toAbsolutePath().getParent(), dataFolder, libraries);
            try {
                importer.run(context, option);
            } catch (Exception e) {
                // The error reply is sent and the exception rethrown, so exclusive logs the
                // failure and clears busy. No audit entry is written.
                tasks.sync(() -> messages.send(sender, Msg.IMPORTER_ERROR, ph));
                throw e;
            }
            audit.log(sender.getName(), "IMPORT", importer.name()
                    + " vaults=" + context.vaults() + " players=" + context.players()
                    + " failed=" + context.failures() + " backup=" + backup.file().getFileName());
            logs.success("Import from " + importer.name() + " finished: "
                    + context.vaults() + " vaults, " + context.players() + " players, "
                    + context.failures() + " failures.");
            return () -> {
                messages.send(sender, Msg.IMPORTER_COMPLETED_HEADER, ph);
                messages.send(sender, Msg.IMPORTER_COMPLETED_VAULTS,
                        Ph.of("value", context.vaults()));
                messages.send(sender, Msg.IMPORTER_COMPLETED_PLAYERS,
                        Ph.of("value", context.players()));
                // The failures line appears only when at least one entry failed.
                if (context.failures() > 0) {
                    messages.send(sender, Msg.IMPORTER_COMPLETED_FAILED,
                            Ph.of("value", context.failures()));
                }
                messages.send(sender, Msg.IMPORTER_REMINDER, ph);
            };
        });
    }

    /**
     * Falls back to the UUID string when the player's name is unknown.
     */
    private static String name(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }
}
