package com.zentelio.litelegacy.cocovaults5.vault;

import com.zentelio.litelegacy.cocovaults5.codec.Codecs;
import com.zentelio.litelegacy.cocovaults5.codec.DamagedDataException;
import com.zentelio.litelegacy.cocovaults5.compat.Server;
import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.google.gson.JsonObject;
import com.zentelio.litelegacy.cocovaults5.storage.Storage;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;
import com.zentelio.litelegacy.cocovaults5.storage.VersionConflictException;
import com.zentelio.litelegacy.cocovaults5.text.Messages;
import com.zentelio.litelegacy.cocovaults5.text.Msg;
import com.zentelio.litelegacy.cocovaults5.text.Ph;
import com.zentelio.litelegacy.cocovaults5.text.Text;
import com.zentelio.litelegacy.cocovaults5.util.AtomicFiles;
import com.zentelio.litelegacy.cocovaults5.util.AuditLog;
import com.zentelio.litelegacy.cocovaults5.util.Items;
import com.zentelio.litelegacy.cocovaults5.util.Lanes;
import com.zentelio.litelegacy.cocovaults5.util.Logs;
import com.zentelio.litelegacy.cocovaults5.util.Sounds;
import com.zentelio.litelegacy.cocovaults5.util.Tasks;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Everything about loaded vaults. It loads data, keeps it in a small cache, saves changes,
 * evicts and shuts down. It creates the Bukkit inventory for a vault and reacts to viewers
 * closing or abandoning it.
 *
 * <p>Storage writes run on the owner's {@link Lanes lane}, not on the main thread; the
 * contents are snapshotted in memory first.</p>
 */
public final class VaultService
{
    private final Path dataFolder;
    private final Logs logs;
    private final Tasks tasks;
    private final Lanes lanes;
    private final Codecs codecs;
    private final Locks locks;
    private final Perms perms;
    private final Blacklist blacklist;
    private final Messages messages;
    private final Sounds sounds;
    private final AuditLog audit;


    /** Loaded vaults, some of which may be open, saving, or just recently used. */
    private final Map<VaultKey, Vault> loaded = new HashMap<>();
    /** Loads in flight, so concurrent callers share one read of the same vault. */
    private final Map<VaultKey, CompletableFuture<Vault>> loading = new HashMap<>();
    /** Last open per player, for the cooldown. Kept in memory only. */
    private final Map<UUID, Long> lastOpen = new HashMap<>();
    /** Players with a load in flight, so spamming /vaults can never open two GUIs at once. */
    private final Set<UUID> waiting = new HashSet<>();

    private volatile Storage storage;
    private volatile Settings settings;

    /** Re-opens the selector when a player closes their own vault from it (configurable). */
    private Consumer<Player> selector = player -> {};
    private boolean maintenance;
    private boolean stopping;

    public VaultService(Path dataFolder, Logs logs, Tasks tasks, Lanes lanes, Codecs codecs,
                        Locks locks, Perms perms, Blacklist blacklist, Messages messages,
                        Sounds sounds, AuditLog audit)
    {
        this.dataFolder = dataFolder;
        this.logs = logs;
        this.tasks = tasks;
        this.lanes = lanes;
        this.codecs = codecs;
        this.locks = locks;
        this.perms = perms;
        this.blacklist = blacklist;
        this.messages = messages;
        this.sounds = sounds;
        this.audit = audit;
    }

    public void configure(Settings settings, Storage storage)
    {
        this.settings = settings;
        this.storage = storage;
    }

    public void setSelector(Consumer<Player> selector)
    {
        this.selector = selector;
    }

    public Storage storage() { return storage; }

    public Codecs codecs() { return codecs; }

    public Lanes lanes() { return lanes; }

    public Locks locks() { return locks; }

    public boolean inMaintenance() { return maintenance; }

    public int loadedCount() { return loaded.size(); }

    public int openCount()
    {
        int open = 0;
        for (Vault vault : loaded.values()) if (vault.isOpen()) open++;
        return open;
    }

    public Vault loadedVault(VaultKey key)
    {
        return loaded.get(key);
    }

    /**
     * Returns the vault, loading it if necessary. Concurrent calls for the same key share one
     * load. Takes the owner's lock before reading.
     */
    public CompletableFuture<Vault> load(VaultKey key, boolean waitForLock)
    {
        Vault hit = loaded.get(key);

        if (hit != null)
        {
            hit.access();
            return CompletableFuture.completedFuture(hit);
        }

        CompletableFuture<Vault> inFlight = loading.get(key);

        if (inFlight != null) return inFlight;

        CompletableFuture<Vault> future = new CompletableFuture<>();
        loading.put(key, future);

        // Captured before queueing, so this load reads from the storage that was configured when
        // it started.
        Storage current = storage;

        locks.acquire(key.owner(), waitForLock)
                .thenCompose(ignored -> lanes.submit(key.owner(), () -> read(current, key)))
                .whenComplete((vault, error) -> tasks.sync(() ->
        {
            // Removed before completing, so a later caller either finds the cached vault or starts
            // a fresh load.
            loading.remove(key);

            if (error != null)
            {
                future.completeExceptionally(unwrap(error));
                // The lock may be held now; it is given up only if the owner is offline and has no
                // other cached or loading vault.
                releaseIfUnused(key.owner());

                return;
            }

            // Keeps an instance that is already cached instead of replacing it, so every caller
            // gets the same Vault object.
            Vault existing = loaded.computeIfAbsent(key, ignored -> vault);
            future.complete(existing);
        }));
        return future;
    }

    /** Synchronous read. Runs on the owner's lane. */
    private Vault read(Storage current, VaultKey key) throws Exception
    {
        VaultRecord record = current.load(key.owner(), key.number());

        if (record == null)
        {
            // Not stored yet.
            return new Vault(key, false, 0, new ItemStack[0], null, null, null, System.currentTimeMillis(), 0L,
                             new Vault.Stored(0, "", null, null));
        }

        ItemStack[] stored;

        try
        {
            stored = codecs.decode(record.data());
        }
        catch (DamagedDataException error)
        {
            // Nothing is repaired or stripped; the prefix tells which vault it was.
            throw new DamagedDataException("Vault " + key + " (" + current.type().display() + "): " + error.getMessage(), error.getCause());
        }

        int highest = Items.highestOccupied(stored);
        // Accepted only from 9 to MAX_SIZE in steps of 9. A stored size of 10 or 0 starts as 0, a
        // stored 27 stays 27.
        int size = record.size() >= 9 && record.size() <= Items.MAX_SIZE && record.size() % 9 == 0
                ? record.size() : 0;

        // Grows the size until the highest occupied slot fits, so no stored item falls outside the
        // inventory.
        if (highest >= 0 && size < Items.chestSize(highest + 1)) size = Items.chestSize(highest + 1);

        // Still 0 only when the stored size was invalid and no slot holds an item; a negative
        // stored size falls back to 9.
        if (size == 0) size = Items.chestSize(Math.max(9, record.size()));

        ItemStack icon = record.icon() == null ? null : codecs.decodeIcon(record.icon());

        return new Vault(key, true, size, stored, record.name(), icon, record.icon(),
                         record.lastModified(), record.version(),
                         new Vault.Stored(record.size(), record.data(), record.name(), record.icon()));
    }

    /**
     * Checks the restrictions, loads the vault and shows it to the viewer.
     */
    public void open(Player viewer, VaultKey key, ViewMode mode)
    {
        // While stopping, the request is dropped without a message.
        if (stopping) return;

        if (maintenance) { deny(viewer, Msg.VAULTS_LOCKED, Ph.NONE); return; }

        // Admin views skip the world, gamemode and cooldown checks.
        if (!mode.isAdmin() && !restrictionsAllow(viewer)) return;

        UUID identity = viewer.getUniqueId();

        // Removed again when the load completes and when the player quits.
        if (!waiting.add(identity)) return; // already in the middle of opening one

        // Only players wait for the owner's lock; an admin gets a LockedException at once,
        // reported as the owner being on another server.
        load(key, !mode.isAdmin()).whenComplete((vault, error) ->
        {
            waiting.remove(identity);

            // The vault stays cached; nothing is shown to a player who left while it loaded.
            if (!viewer.isOnline()) return;

            if (error != null)
            {
                openFailed(viewer, key, mode, error);

                return;
            }

            if (maintenance || stopping) // Maintenance started while this was loading.
            {
                deny(viewer, Msg.VAULTS_LOCKED, Ph.NONE);

                return;
            }

            // Revision 0 on a vault that was never stored means nobody has edited it in memory
            // either.
            if (mode.isAdmin() && !vault.existed() && !vault.isOpen() && vault.revision() == 0L)
            {
                // Inspecting a player's non-existent vault: do not create or save anything.
                messages.send(viewer, Msg.PLAYER_NO_VAULT,
                        Ph.of("player", name(key.owner()), "vault", key.number()));

                unloadIfIdle(vault);

                return;
            }

            show(viewer, vault, mode);
        });
    }

    private boolean restrictionsAllow(Player player)
    {
        if (perms.bypassesRestrictions(player)) return true;

        Settings.Vaults rules = settings.vaults();

        // World names are lower-cased before the lookup, so the configured set has to hold
        // lower-case names.
        if (rules.disabledWorlds().contains(player.getWorld().getName().toLowerCase(Locale.ROOT)))
        {
            deny(player, Msg.WORLD_DISABLED, Ph.NONE);

            return false;
        }

        GameMode mode = player.getGameMode();

        // Compared with the enum name as it is, upper case, e.g. "SURVIVAL".
        if (rules.blockedGamemodes().contains(mode.name()))
        {
            deny(player, Msg.GAMEMODE_BLOCKED, Ph.of("gamemode", mode.name().toLowerCase(Locale.ROOT)));

            return false;
        }

        long now = System.currentTimeMillis();
        Long previous = lastOpen.get(player.getUniqueId());

        if (previous != null && now - previous < rules.openCooldownMillis())
        {
            deny(player, Msg.OPEN_COOLDOWN, Ph.NONE);

            return false;
        }

        // Recorded before the load, so a failed or denied load still starts the cooldown.
        lastOpen.put(player.getUniqueId(), now);

        return true;
    }

    private void deny(Player player, Msg message, Ph parts)
    {
        messages.send(player, message, parts);
        sounds.play(player, Sounds.Kind.DENIED);
    }

    private void openFailed(Player viewer, VaultKey key, ViewMode mode, Throwable error)
    {
        if (error instanceof Locks.LockedException)
        {
            if (mode.isAdmin())
                messages.send(viewer, Msg.PLAYER_ONLINE_ANOTHER_SERVER, Ph.of("player", name(key.owner())));
            else
                deny(viewer, Msg.VAULT_IN_USE, Ph.of("editor", ((Locks.LockedException) error).holder()));

            return;
        }

        if (error instanceof DamagedDataException)
        {
            // The stored data is left as found; the console is told which vault is damaged.
            logs.error("Vault " + key + " was NOT opened because its items cannot be read: "
                    + error.getMessage()
                    + (error.getCause() != null ? " (" + error.getCause() + ")" : "")
                    + ". The stored data was left untouched.");
            deny(viewer, Msg.VAULT_DAMAGED, Ph.of("vault", key.number()));
            return;
        }

        logs.error("Could not load vault " + key, error);

        deny(viewer, Msg.ERROR_LOADING_VAULT, Ph.NONE);
    }

    private void show(Player viewer, Vault vault, ViewMode mode)
    {
        int permittedSize = -1;

        if (!vault.isOpen())
        {
            if (mode.isOwner())
            {
                // An owner's open sets the size from their current permission each time the
                // inventory is created.
                permittedSize = perms.size(viewer, vault.number());

                vault.resize(permittedSize);
            }
            else if (vault.size() == 0)
            {
                // Non-owner opening a vault that has no size yet.
                Player owner = Bukkit.getPlayer(vault.owner());

                // An offline owner's permission cannot be checked, so the configured default size
                // is used.
                vault.resize(owner != null ? perms.size(owner, vault.number()) : settings.vaults().defaultSize());
            }

            // The holder is created with its Vault and bound to the inventory afterwards.
            VaultHolder holder = new VaultHolder(vault);

            Inventory inventory = Server.createInventory(holder, vault.size(),
                                                         title(vault));

            inventory.setContents(Items.copy(vault.contents(), vault.size()));

            // Bound after createInventory(), which needs the holder before the inventory exists.
            holder.bind(inventory);

            vault.attach(inventory);
        }

        InventoryView view = viewer.openInventory(vault.inventory());

        // The open did not reach this vault, for example because it was cancelled, or the view
        // shows a different top inventory.
        if (view == null || !vault.inventory().equals(Server.topInventory(view)))
        {
            // The open did not happen, so the viewer was never counted and no close event
            // will finish the session; finish it here if nobody else is viewing.
            if (vault.viewers().isEmpty()) finishSession(vault, false);

            return;
        }

        vault.viewers().put(viewer.getUniqueId(), mode);
        vault.access();

        sounds.play(viewer, Sounds.Kind.OPEN);

        // The size placeholder is 0 for non-owners and for a vault that was already open.
        Ph parts = Ph.of("vault", vault.number(), "player", name(vault.owner()), "size", Math.max(permittedSize, 0));

        if (mode.isAdmin())
        {
            Server.setTitle(view, messages.format(viewer, settings.gui().adminTitle(), parts));

            messages.send(viewer, Msg.ADMIN_VIEW_VAULT, parts);

            if (mode.readOnly()) messages.send(viewer, Msg.READ_ONLY_VIEW, parts);

            audit.log(viewer.getName(), mode.readOnly() ? "INSPECT" : "VIEW", vault.key() + " (" + name(vault.owner()) + ")");
        }
        else
        {
            messages.send(viewer, Msg.OPENED_VAULT, parts);

            // Only for an owner whose vault is still larger than the permitted size after
            // resize().
            if (permittedSize > 0 && vault.size() > permittedSize) messages.send(viewer, Msg.VAULT_OVERFLOW, parts);
        }
    }

    public String title(Vault vault)
    {
        Player owner = Bukkit.getPlayer(vault.owner());

        // A custom name takes precedence over the configured title.
        if (vault.name() != null) return Text.colorize(Text.safeName(vault.name()));

        return messages.format(owner, settings.gui().vaultTitle(),
                               Ph.of("vault", vault.number(), "player", name(vault.owner())));
    }

    /** A viewer closed the inventory. The last one out finalizes the session. */
    public void closed(UUID viewerId, Vault vault)
    {
        ViewMode mode = vault.viewers().remove(viewerId);

        // Returns early when the viewer was already uncounted, so a close event arriving after the
        // watchdog or forget() does nothing.
        if (mode == null) return; // It was not counted.

        Player player = Bukkit.getPlayer(viewerId);
        // Checked after the removal, so it is true only for the last viewer out.
        boolean last = vault.viewers().isEmpty();

        if (player != null && !stopping)
        {
            Ph parts = Ph.of("vault", vault.number(), "viewers", vault.viewers().size(), "player", name(vault.owner()));

            if (mode.isAdmin()) messages.send(player, Msg.ADMIN_CLOSED_VAULT, parts);
            else messages.send(player, last ? Msg.CLOSED_VAULT : Msg.VAULT_STILL_OPEN, parts);

            sounds.play(player, Sounds.Kind.CLOSE);
        }

        if (last)
        {
            // Normally one tick later, so the close event has finished first; during
            // maintenance or shutdown right away.
            if (!stopping && !maintenance)
            {
                // Re-checked when it runs: someone may have opened the vault again within the
                // tick, or it may already be finished.
                tasks.later(1L, () ->
                {
                    if (!vault.viewers().isEmpty() || !vault.isOpen()) return;

                    // Whether blacklisted items are ejected depends only on the mode of the last
                    // viewer to leave.
                    finishSession(vault, mode.isOwner());
                });
            }
            else
            {
                finishSession(vault, mode.isOwner());
            }
        }

        // Closing your own vault from the selector puts you back at the selector, but only
        // when no other inventory is open by then.
        if (mode == ViewMode.OWNER_FROM_SELECTOR && player != null && !stopping && settings.reopenSelector())
            tasks.later(2L, () ->
            {
                if (player.isOnline() && !maintenance && isPlayerInventory(player))
                    selector.accept(player);
            });
    }

    /** True when the player's top inventory is this vault's inventory. */
    private static boolean showing(Player player, Vault vault)
    {
        Inventory top = Server.openTop(player);

        return top != null && vault.inventory() != null && vault.inventory().equals(top);
    }

    private static boolean isPlayerInventory(Player player)
    {
        Inventory top = Server.openTop(player);
        // No top inventory counts as the player's own crafting view.
        InventoryType type = top == null ? InventoryType.CRAFTING : top.getType();

        return type == InventoryType.CRAFTING || type == InventoryType.CREATIVE;
    }

    /**
     * Ends the session of a vault and saves it.
     *
     * @param closedByOwner whether blacklisted items may be ejected. Only when the owner closed
     *                      it, is online and the server is not stopping; an admin closing never
     *                      moves the owner's items. They are taken out <b>before</b> saving so a
     *                      blocked item is not written to storage.
     * @return the save, done once its follow-up is scheduled
     */
    private CompletableFuture<Void> finishSession(Vault vault, boolean closedByOwner)
    {
        // Detach first: this ends the session and returns the item counts from its start.
        Map<String, Integer> before = vault.detach();

        // Audit sessions an admin touched, or every session when owner changes are logged.
        if (before != null && (vault.adminTouched() || audit.logsOwnerChanges()))
        {
            String delta = VaultAudit.diff(before, VaultAudit.count(vault.contents()));

            if (!delta.isEmpty()) audit.log(name(vault.owner()), "SESSION", vault.key() + " " + delta);
        }

        Player owner = Bukkit.getPlayer(vault.owner());

        // Take the blacklisted items out of the vault now, so they are not saved with it.
        List<ItemStack> blocked = closedByOwner && owner != null && !stopping && !perms.bypassesBlacklist(owner)
                ? extractBlocked(vault) : Collections.emptyList();

        // Forced, because the session just ended and extractBlocked() may have changed the
        // contents.
        return save(vault, true).whenComplete((ignored, error) -> tasks.sync(() ->
        {
            // Hand the blacklisted items back only after the save has finished.
            if (!blocked.isEmpty()) returnEjected(vault, blocked, error == null);

            // An offline owner's vault is dropped from the cache once saved.
            if (!stopping && !isOnline(vault.owner())) unloadIfIdle(vault);
        }));
    }

    /** Removes blacklisted items from the vault and returns them, for ejection to the owner. */
    private List<ItemStack> extractBlocked(Vault vault)
    {
        List<ItemStack> found = new ArrayList<>();
        ItemStack[] contents = vault.contents();

        for (int i = 0; i < contents.length; i++)
        {
            if (Items.isEmpty(contents[i]) || blacklist.blocked(contents[i]) == null) continue;

            found.add(contents[i]);
            contents[i] = null;
        }

        // Marks the change so the vault counts as dirty after the removal.
        if (!found.isEmpty()) vault.touch();

        return found;
    }

    /**
     * Hands blacklisted items back after their vault was saved. If the save succeeded and the
     * owner is online, they go to the owner's inventory (or drop at their feet); otherwise
     * they are put back into the vault.
     */
    private void returnEjected(Vault vault, List<ItemStack> items, boolean saved)
    {
        Player owner = Bukkit.getPlayer(vault.owner());

        if (saved && owner != null)
        {
            for (ItemStack item : items)
            {
                for (ItemStack left : owner.getInventory().addItem(item).values())
                    owner.getWorld().dropItemNaturally(owner.getLocation(), left);

                messages.send(owner, Msg.ITEM_BLACKLISTED, Ph.of("material", item.getType().name()));
            }

            return;
        }

        // No successful save, or the owner went offline: put the items back into free slots.
        ItemStack[] slots = vault.isOpen() ? vault.inventory().getContents() : vault.contents();
        List<ItemStack> pending = new ArrayList<>(items);

        for (int i = 0; i < slots.length && !pending.isEmpty(); i++)
            if (Items.isEmpty(slots[i])) slots[i] = pending.remove(0);

        if (vault.isOpen()) vault.inventory().setContents(slots);

        vault.touch();

        // Items that find no empty slot are only logged.
        for (ItemStack left : pending)
            logs.error("Could not return blacklisted item " + Items.describe(left) + " of " + vault.key());
    }

    /**
     * Persists the vault if it changed. The contents are snapshotted on the calling thread;
     * encoding and the write run on the owner's lane. On a version conflict the contents are
     * kept in a conflict file instead.
     */
    public CompletableFuture<Void> save(Vault vault, boolean force)
    {
        if (!force && !vault.isDirty()) return CompletableFuture.completedFuture(null);

        // The revision is read together with the snapshot and handed to unchanged() or saved(), so
        // the result is tied to exactly the contents that were encoded.
        long revision = vault.revision();
        ItemStack[] snapshot = vault.snapshot();
        int size = vault.size();
        String name = vault.name();
        boolean iconChanged = vault.iconChanged();
        ItemStack icon = vault.iconToEncode();
        String iconData = vault.storedIconData();
        long modified = vault.lastModified();
        // Read once into a local so the whole save uses one storage, even if configure() swaps it
        // meanwhile.
        Storage current = storage;
        // Only a conditional write passes the expected version; otherwise -1 is passed to the
        // storage.
        boolean conditional = current.leases() != null && locks.enabled();

        // Counted before the lane task is queued and uncounted in the finally block, so a failed
        // encode or write still brings the count back down.
        vault.pendingWrites().incrementAndGet(); // Counts the writes still in flight.

        return lanes.run(vault.owner(), () ->
        {
            try
            {
                String data = codecs.encode(snapshot);
                // The icon is encoded only when it changed; otherwise the stored string is reused.
                String encodedIcon = iconChanged ? codecs.encodeIcon(icon) : iconData;
                Vault.Stored state = new Vault.Stored(size, data, name, encodedIcon);

                // Encoded state equal to what was last loaded or written means nothing is written
                // and the version is not bumped.
                if (state.equals(vault.stored()))
                {
                    vault.unchanged(revision);

                    return;
                }

                long expected = vault.version();
                // Each successful write advances the version by exactly one.
                long next = expected + 1L;

                VaultRecord record = new VaultRecord(vault.owner(), vault.number(), size, data, name,
                                                     encodedIcon, modified, Items.count(snapshot), next);

                current.save(record, conditional ? expected : -1L);

                vault.saved(revision, next, state, iconChanged);
            }
            finally
            {
                vault.pendingWrites().decrementAndGet();
            }
        }).whenComplete((ignored, error) ->
        {
            if (error == null) return;

            saveFailed(vault, snapshot, unwrap(error));
        });
    }

    private void saveFailed(Vault vault, ItemStack[] snapshot, Throwable error)
    {
        if (error instanceof VersionConflictException)
        {
            Path backup = keepConflict(vault, snapshot);

            // Also says so when the conflict copy could not be written.
            logs.error("Vault " + vault.key() + " was changed by another server; our copy was NOT written over it and was kept in "
                       + (backup == null ? "(could not write the conflict file)" : dataFolder.relativize(backup))
                       + ". The vault will be reloaded from storage.");

            // The cache is now known to be stale. Drop it and force a reload at the next open.
            tasks.sync(() -> forget(vault.key()));

            return;
        }

        logs.error("Could not save vault " + vault.key() + " (it stays in memory and will be retried): "
                   + error.getMessage(), error);
    }

    /** Writes a JSON copy of the contents, so a conflict never silently decides for the
     * player. Returns the path written, or {@code null} if even the backup could not be
     * written (so the caller can say the items are truly nowhere else). */
    private Path keepConflict(Vault vault, ItemStack[] snapshot)
    {
        try
        {
            JsonObject out = new JsonObject();
            out.addProperty("owner", vault.owner().toString());
            out.addProperty("vault", vault.number());
            out.addProperty("size", vault.size());
            // The snapshot from the failed save, encoded again.
            out.addProperty("data", codecs.encode(snapshot));
            out.addProperty("name", vault.name());
            out.addProperty("time", System.currentTimeMillis());

            Path file = dataFolder.resolve("conflicts")
                    .resolve(vault.owner() + "_" + vault.number() + "_"
                             + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".json");

            AtomicFiles.write(file, out.toString());
            return file;
        }
        catch (Exception error)
        {
            logs.error("Could not write the conflict copy of " + vault.key(), error);
            return null;
        }
    }

    /** Saves every dirty vault; the future completes when all writes have. */
    public CompletableFuture<Void> saveAll()
    {
        List<CompletableFuture<Void>> writes = new ArrayList<>();

        for (Vault vault : loaded.values())
            if (vault.isDirty()) writes.add(save(vault, false));

        // With no dirty vault the list is empty and the future completes at once.
        return CompletableFuture.allOf(writes.toArray(new CompletableFuture[0]));
    }

    /**
     * Finalizes open sessions whose viewer is no longer actually looking at the vault. This
     * covers paths that bypass or interrupt the normal inventory-close flow.
     */
    public void watchdog()
    {
        for (Vault vault : new ArrayList<>(loaded.values()))
        {
            if (!vault.isOpen()) continue;

            // Read before the loop: a vault emptied by closed() in this pass is finished by
            // closed(), not a second time below.
            boolean unviewed = vault.viewers().isEmpty();

            for (UUID viewerId : new ArrayList<>(vault.viewers().keySet()))
            {
                Player viewer = Bukkit.getPlayer(viewerId);

                // A viewer who is offline or looking at another inventory is treated as having
                // closed it.
                if (viewer != null && showing(viewer, vault)) continue;

                closed(viewerId, vault);
            }

            // An open vault with no viewers should never survive. Finish it now rather than
            // waiting for another event that may never arrive; the viewers closed above are
            // finished by closed().
            if (unviewed && vault.isOpen()) finishSession(vault, false);
        }
    }

    /**
     * Removes idle vaults that were not used within the cache time, or, with locking enabled,
     * whose owner is offline.
     */
    public void evict()
    {
        long ttlMillis = TimeUnit.SECONDS.toMillis(settings.cacheTtlSeconds());
        long now = System.currentTimeMillis();
        Set<UUID> owners = new HashSet<>();

        loaded.values().removeIf(vault ->
        {
            boolean idle = vault.isIdle();
            // Idle vaults expire after the cache time, or at once when locking is on and the owner
            // is offline.
            boolean expired = idle && (now - vault.lastAccess() > ttlMillis
                               || (locks.enabled() && !isOnline(vault.owner())));

            if (expired) owners.add(vault.owner());

            return expired;
        });
        // Runs after removeIf, because releaseIfUnused() checks the cache and would otherwise
        // still find the evicted vaults.
        owners.forEach(this::releaseIfUnused);
    }

    /** A player has disconnected. Closes their views, saves their vaults and unloads them. */
    public void quit(Player player)
    {
        UUID uuid = player.getUniqueId();
        // The open that was waiting still clears this itself; removing it here also covers a
        // player who never gets a completion.
        waiting.remove(uuid);
        lastOpen.remove(uuid);

        // Safety net for a viewer who left without a normal close event.
        for (Vault vault : new ArrayList<>(loaded.values()))
            if (vault.viewers().containsKey(uuid)) closed(uuid, vault);

        List<CompletableFuture<Void>> writes = new ArrayList<>();

        for (Vault vault : loaded.values())
        {
            if (!vault.owner().equals(uuid) || !vault.viewers().isEmpty()) continue;

            // The owner is gone, so an open session is finished without ejecting blacklisted
            // items.
            writes.add(vault.isOpen() ? finishSession(vault, false) : save(vault, false));
        }

        CompletableFuture.allOf(writes.toArray(new CompletableFuture[0]))
                .whenComplete((ignored, error) -> tasks.later(1L, () ->
        {
            // Runs one tick after all writes; a player who reconnected keeps their cached vaults
            // and lock.
            if (isOnline(uuid)) return; // This player reconnected before cleanup.

            // Vaults still viewed or still writing are left for evict().
            loaded.values().removeIf(vault -> vault.owner().equals(uuid) && vault.isIdle());

            releaseIfUnused(uuid);
        }));
    }

    private void unloadIfIdle(Vault vault)
    {
        // The identity check keeps a newer instance, loaded after a forget(), from being removed
        // by a callback holding the old one.
        if (vault.isIdle() && loaded.get(vault.key()) == vault)
        {
            loaded.remove(vault.key());

            releaseIfUnused(vault.owner());
        }
    }

    private void releaseIfUnused(UUID owner)
    {
        // Released only with locking enabled, the owner offline, and no vault of theirs cached or
        // still loading.
        if (!locks.enabled() || isOnline(owner)) return;

        for (VaultKey key : loaded.keySet()) if (key.owner().equals(owner)) return;

        for (VaultKey key : loading.keySet()) if (key.owner().equals(owner)) return;

        locks.release(owner);
    }

    /** Drops a cached vault without writing it and forces the next open to reload. */
    public void forget(VaultKey key)
    {
        Vault vault = loaded.remove(key);

        if (vault == null) return;

        for (UUID viewer : new ArrayList<>(vault.viewers().keySet()))
        {
            vault.viewers().remove(viewer);

            // Close only if the player still shows this vault's inventory, not another GUI.
            Player player = Bukkit.getPlayer(viewer);

            if (player != null && showing(player, vault)) player.closeInventory();
        }

        vault.detach();

        releaseIfUnused(key.owner());
    }

    // ----- Maintenance -----

    /** Enters maintenance, closes every view and saves everything dirty. */
    public CompletableFuture<Void> lockAll()
    {
        // Set before closing views so closed() finishes sessions at once instead of one tick
        // later.
        maintenance = true;
        closeAllViews();

        return saveAll();
    }

    public void unlockAll(boolean clearCache)
    {
        if (clearCache)
        {
            Set<UUID> owners = new HashSet<>();

            loaded.values().removeIf(vault ->
            {
                boolean idle = vault.isIdle();
                if (idle) owners.add(vault.owner());
                return idle;
            });
            owners.forEach(this::releaseIfUnused);
        }

        maintenance = false;
    }

    private void closeAllViews()
    {
        for (Vault vault : new ArrayList<>(loaded.values()))
        {
            for (UUID viewer : new ArrayList<>(vault.viewers().keySet()))
            {
                Player player = Bukkit.getPlayer(viewer);

                if (player != null && showing(player, vault))
                    player.closeInventory();

                // Uncount the viewer here too, in case no close event arrives.
                closed(viewer, vault);
            }

            // Covers a vault left open with no viewers; it is detached without a save here, and
            // the saveAll() that follows writes it if dirty.
            if (vault.isOpen() && vault.viewers().isEmpty()) vault.detach();
        }
    }

    // ----- Shutdown -----

    public void shutdown()
    {
        // Set before closing views, so closed() sends no messages and finishSession() ejects
        // nothing.
        stopping = true;
        maintenance = true;

        closeAllViews();

        CompletableFuture<Void> flush = saveAll();

        try
        {
            // Not forever: the server must still stop.
            flush.get(30, TimeUnit.SECONDS);
        }
        catch (TimeoutException timeout)
        {
            logs.error("Some vaults were still being written after 30 seconds; they will finish in the background.");
        }
        catch (InterruptedException interrupted)
        {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException error)
        {
            logs.error("Some vaults could not be written during shutdown: " + error.getCause().getMessage());
        }

        // Anything still dirty is reported instead of silently dropped.
        long unsaved = loaded.values().stream().filter(Vault::isDirty).count();

        if (unsaved > 0) logs.error(unsaved + " vault(s) had unsaved changes at shutdown. Check the errors above.");

        loaded.clear();
    }

    // ----- Small lookups -----

    /** A short description of one vault, for listings. */
    public static final class Summary
    {
        private final int number;
        private final int size;
        private final String name;
        private final ItemStack icon;
        private final int items;
        private final long lastModified;

        public Summary(int number, int size, String name, ItemStack icon, int items, long lastModified)
        {
            this.number = number;
            this.size = size;
            this.name = name;
            this.icon = icon;
            this.items = items;
            this.lastModified = lastModified;
        }

        public int number() { return number; }
        public int size() { return size; }
        public String name() { return name; }
        public ItemStack icon() { return icon; }
        public int items() { return items; }
        public long lastModified() { return lastModified; }
    }

    /**
     * Returns summaries of a player's vaults. The stored records are read on the player's
     * lane; vaults currently loaded are then merged in on the server thread.
     */
    public CompletableFuture<Map<Integer, Summary>> summaries(UUID owner)
    {
        Storage current = storage;

        return lanes.submit(owner, () ->
        {
            Map<Integer, Summary> map = new HashMap<>();

            for (VaultRecord record : current.list(owner))
            {
                ItemStack icon = record.icon() == null ? null : codecs.decodeIcon(record.icon());
                int items = record.itemCount();

                // A negative stored count means none was stored, so the vault is decoded to count
                // it; -1 then marks a count that could not be read.
                if (items < 0)
                {
                    // No stored count: decode the vault to count its items.
                    try
                    {
                        VaultRecord full = current.load(owner, record.number());
                        items = full == null ? 0 : Items.count(codecs.decode(full.data()));
                    }
                    catch (Exception error) { items = -1; }
                }

                map.put(record.number(), new Summary(record.number(), record.size(), record.name(),
                                                     icon, items, record.lastModified()));
            }

            return map;
        }).thenCompose(fromDisk ->
        {
            CompletableFuture<Map<Integer, Summary>> done = new CompletableFuture<>();

            tasks.sync(() ->
            {
                for (Vault vault : loaded.values())
                {
                    // Reads as "not this owner, or never stored and never edited"; such vaults are
                    // skipped, and cached vaults otherwise replace the stored summary.
                    if (!vault.owner().equals(owner) || !vault.existed() && vault.revision() == 0L) continue;

                    fromDisk.put(vault.number(), new Summary(vault.number(), vault.size(), vault.name(), vault.icon(),
                                                             vault.itemCount(), vault.lastModified()));
                }

                done.complete(fromDisk);
            });

            return done;
        });
    }

    public boolean isOnline(UUID uuid)
    {
        Player player = Bukkit.getPlayer(uuid);

        return player != null && player.isOnline();
    }

    public static String name(UUID uuid)
    {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);

        // Falls back to the first 8 characters of the UUID when no name is known.
        return player.getName() != null ? player.getName() : uuid.toString().substring(0, 8);
    }

    public static Throwable unwrap(Throwable error)
    {
        // Strips nested wrappers until the first error that is neither, or one with no cause.
        while ((error instanceof CompletionException || error instanceof ExecutionException)
               && error.getCause() != null) error = error.getCause();

        return error;
    }

    /** One name for the single "load, apply a change, save" sequence used by every edit. */
    public void edit(Player player, VaultKey key, Consumer<Vault> action)
    {
        if (maintenance || stopping) { deny(player, Msg.VAULTS_LOCKED, Ph.NONE); return; }

        // Waits for the owner's lock, like a player open.
        load(key, true).whenComplete((vault, error) ->
        {
            if (error != null) { openFailed(player, key, ViewMode.OWNER, error); return; }

            // A vault that was never stored gets its size from the editing player's permission.
            if (vault.size() == 0) vault.resize(perms.size(player, key.number()));

            action.accept(vault);
            // Not forced: nothing is written unless the action left the vault dirty.
            save(vault, false);
        });
    }

    public void rename(Vault vault, String name)
    {
        vault.rename(name);
    }

    public void setIcon(Vault vault, ItemStack icon)
    {
        vault.setIcon(icon);
    }

    public void sort(Vault vault)
    {
        // An open vault is sorted in its live inventory.
        if (vault.isOpen())
        {
            ItemStack[] contents = vault.inventory().getContents();

            Items.sort(contents);

            vault.inventory().setContents(contents);
        }
        else
        {
            Items.sort(vault.contents());
        }

        vault.touch();
    }

    public void clear(Vault vault)
    {
        if (vault.isOpen()) vault.inventory().clear();
        else vault.setContents(new ItemStack[vault.size()]);

        vault.touchByAdmin(); // Marks the change as an admin's, for the session audit.
    }
}
