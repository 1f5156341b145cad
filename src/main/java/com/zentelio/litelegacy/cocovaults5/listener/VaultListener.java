package com.zentelio.litelegacy.cocovaults5.listener;

import com.zentelio.litelegacy.cocovaults5.compat.Server;
import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.zentelio.litelegacy.cocovaults5.gui.Selector;
import com.zentelio.litelegacy.cocovaults5.text.Messages;
import com.zentelio.litelegacy.cocovaults5.text.Msg;
import com.zentelio.litelegacy.cocovaults5.text.Ph;
import com.zentelio.litelegacy.cocovaults5.util.Items;
import com.zentelio.litelegacy.cocovaults5.util.Sounds;
import com.zentelio.litelegacy.cocovaults5.util.Tasks;
import com.zentelio.litelegacy.cocovaults5.vault.Blacklist;
import com.zentelio.litelegacy.cocovaults5.vault.Perms;
import com.zentelio.litelegacy.cocovaults5.vault.Vault;
import com.zentelio.litelegacy.cocovaults5.vault.VaultHolder;
import com.zentelio.litelegacy.cocovaults5.vault.VaultService;
import com.zentelio.litelegacy.cocovaults5.vault.ViewMode;

import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class VaultListener implements Listener {

    private final VaultService vaults;
    private final Selector selector;
    private final Blacklist blacklist;
    private final Perms perms;
    private final Messages messages;
    private final Sounds sounds;
    private final Tasks tasks;
    private final Supplier<Settings> settings;

    /* Time of the last world-save flush, used to throttle it so the vaults are not
       flushed once per world when several worlds save together. */
    private long lastWorldSave;

    public VaultListener(VaultService vaults, Selector selector, Blacklist blacklist, Perms perms,
        Messages messages, Sounds sounds, Tasks tasks, Supplier<Settings> settings) {
        this.vaults = vaults;
        this.selector = selector;
        this.blacklist = blacklist;
        this.perms = perms;
        this.messages = messages;
        this.sounds = sounds;
        this.tasks = tasks;
        this.settings = settings;
    }

    /** The holder behind an inventory, or {@code null}; only CHEST views can be ours. */
    private static InventoryHolder holder(Inventory inventory) {
        // Only CHEST inventories are looked up; any other type is never treated as a vault or
        // selector, even with a matching holder.
        if (inventory.getType() != InventoryType.CHEST) return null;
        return Server.pluginHolder(inventory);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        InventoryHolder holder = holder(top);
        HumanEntity who = event.getWhoClicked();

        if (holder instanceof Selector.Holder) {
            /* The selector GUI is entirely locked: this also closes the offhand-swap and
               number-key routes through the top inventory, so nobody moves items into it. */
            event.setCancelled(true);
            int slot = event.getRawSlot();
            // The event stays cancelled, but clicks outside the top inventory (the player's own
            // slots, or a negative slot outside the window) and non-player clickers never reach
            // the selector.
            if (slot < 0 || slot >= top.getSize() || !(who instanceof Player)) return;
            Selector.Holder select = (Selector.Holder) holder;
            // The selector click runs one tick later, after this cancelled event has finished, so
            // the selector can change the player's open inventory outside the click handler.
            tasks.later(1L, () -> selector.click((Player) who, select, slot));
            return;
        }

        if (!(holder instanceof VaultHolder) || !(who instanceof Player)) return;
        Player player = (Player) who;
        Vault vault = ((VaultHolder) holder).vault();
        ViewMode mode = vault.viewers().get(player.getUniqueId());

        /* Read-only views and unregistered viewers may not change anything. */
        if (mode == null || mode.readOnly()) {
            event.setCancelled(true);
            return;
        }

        /* Blacklist: only items entering the VAULT are judged, taking items out is always
           allowed. If a blacklisted item would slip in, the whole click is cancelled. */
        if (!perms.bypassesBlacklist(player)) {
            ItemStack incoming = incoming(event, top, player);
            ItemStack blocked = incoming == null ? null : blacklist.blocked(incoming);
            if (blocked != null) {
                event.setCancelled(true);
                messages.send(player, Msg.ITEM_BLACKLISTED, Ph.of("material", blocked.getType().name()));
                sounds.play(player, Sounds.Kind.DENIED);
                return;
            }
        }
        // Reached by every click that was not refused, including ones that move nothing; admin
        // views are recorded through touchByAdmin instead of touch.
        if (mode.isAdmin()) vault.touchByAdmin(); else vault.touch();
    }

    /**
     * The item a potentially inventory-changing click would move into the vault, or
     * {@code null} when nothing enters it (e.g. taking items out).
     */
    private static ItemStack incoming(InventoryClickEvent event, Inventory top, Player player) {
        int slot = event.getRawSlot();
        boolean inTop = slot >= 0 && slot < top.getSize();
        InventoryAction action = event.getAction();

        if (inTop) {
            /* A hotbar-swap / number-key places an item from the player's own hotbar INTO
               this clicked slot; if that hotbar slot is empty, the cursor is checked instead. */
            ClickType click = event.getClick();
            if (action == InventoryAction.HOTBAR_SWAP || action == InventoryAction.HOTBAR_MOVE_AND_READD
                || click == ClickType.NUMBER_KEY || "SWAP_OFFHAND".equals(click.name())) {
                int hotbar = event.getHotbarButton();
                // Bukkit reports -1 as the hotbar button when the click is not a number key, so
                // the offhand-swap route reads the offhand item instead.
                ItemStack from = hotbar >= 0 ? player.getInventory().getItem(hotbar) : Server.offHand(player);
                if (!Items.isEmpty(from)) return from;
            }
            ItemStack cursor = event.getCursor();
            // An empty cursor means the click picks up or takes out of the vault, which is never
            // judged.
            return Items.isEmpty(cursor) ? null : cursor;
        }
        /* Shift-click out of the player's own inventory moves the clicked stack in. */
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            ItemStack current = event.getCurrentItem();
            return Items.isEmpty(current) ? null : current;
        }
        return null; // placing/collecting on the player's own side — leaves the vault as-is
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getInventory();
        InventoryHolder holder = holder(top);

        if (holder instanceof Selector.Holder) {
            event.setCancelled(true);
            return;
        }
        if (!(holder instanceof VaultHolder) || !(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        Vault vault = ((VaultHolder) holder).vault();
        ViewMode mode = vault.viewers().get(player.getUniqueId());
        if (mode == null || mode.readOnly()) {
            event.setCancelled(true);
            return;
        }
        boolean intoTop = false;
        // Raw slots below the top size lie in the vault; any one of them makes the whole drag
        // count as a vault change.
        for (int raw : event.getRawSlots()) if (raw < top.getSize()) { intoTop = true; break; }
        if (!intoTop) return; // spreading across the player's own slots — not a vault change

        if (!perms.bypassesBlacklist(player)) {
            // The old cursor is the stack being spread, so one blacklisted drag is refused as a
            // whole, even if only part of it would land in the vault.
            ItemStack blocked = blacklist.blocked(event.getOldCursor());
            if (blocked != null) {
                event.setCancelled(true);
                messages.send(player, Msg.ITEM_BLACKLISTED, Ph.of("material", blocked.getType().name()));
                sounds.play(player, Sounds.Kind.DENIED);
                return;
            }
        }
        if (mode.isAdmin()) vault.touchByAdmin(); else vault.touch();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        InventoryHolder holder = holder(event.getInventory());
        if (holder instanceof VaultHolder) {
            vaults.closed(event.getPlayer().getUniqueId(), ((VaultHolder) holder).vault());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        vaults.quit(event.getPlayer());
    }

    /**
     * World save flush: saves all vaults when a world is saved. Throttled to once per
     * second because every world fires its own WorldSaveEvent, while the vault data is
     * one global store.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldSave(WorldSaveEvent event) {
        long now = System.currentTimeMillis();
        // The first save always passes, because lastWorldSave starts at 0.
        if (now - lastWorldSave < 1000L) return;
        lastWorldSave = now;
        vaults.saveAll();
    }

    /**
     * Ender Chest → selector takeover: right-clicking an ender chest opens the vault
     * selector instead, when enabled in the settings.
     *
     * HIGH + ignoreCancelled: interactions cancelled by other plugins do not end up in the
     * selector. Only the main-hand pass is handled, so the selector opens once per click.
     * Sneaking players keep the vanilla behaviour.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEnderChest(PlayerInteractEvent event) {
        if (!settings.get().vaults().enderChestSelector()) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!Server.mainHand(event)) return;

        Block block = event.getClickedBlock();
        Player player = event.getPlayer();
        if (block == null || block.getType() != Material.ENDER_CHEST) return;
        // Without open permission, the event is left alone and the vanilla ender chest opens.
        if (player.isSneaking() || !perms.canOpen(player)) return;

        event.setCancelled(true); // no vanilla ender chest next to the selector
        selector.open(player);
    }
}
