/*
 * Builds and handles a 54-slot paged chest menu of a player's vault numbers. open asks the vault
 * service for stored summaries and, once they arrive, show lays out one page: vault icons in the
 * first perPage slots, optional locked placeholders after the real vaults, navigation and close
 * buttons at configured slots, and filler in any slot still empty. The Holder attached to the
 * inventory records the page and maps slots to vault numbers or action names. click reads that
 * Holder to turn a slot back into a page change, a close, or a vault opening. Settings are fetched
 * from the supplier again on each show and click.
 */
package com.zentelio.litelegacy.cocovaults5.gui;

import com.zentelio.litelegacy.cocovaults5.compat.Server;
import com.zentelio.litelegacy.cocovaults5.config.Settings;
import com.cryptomorin.xseries.XMaterial;
import com.zentelio.litelegacy.cocovaults5.text.Messages;
import com.zentelio.litelegacy.cocovaults5.text.Msg;
import com.zentelio.litelegacy.cocovaults5.text.Ph;
import com.zentelio.litelegacy.cocovaults5.text.Text;
import com.zentelio.litelegacy.cocovaults5.util.Items;
import com.zentelio.litelegacy.cocovaults5.util.Logs;
import com.zentelio.litelegacy.cocovaults5.util.Sounds;
import com.zentelio.litelegacy.cocovaults5.vault.Perms;
import com.zentelio.litelegacy.cocovaults5.vault.VaultKey;
import com.zentelio.litelegacy.cocovaults5.vault.VaultService;
import com.zentelio.litelegacy.cocovaults5.vault.ViewMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The vault picker: the player's vaults, paged, optionally padded with locked ones. */
public final class Selector {

    private final VaultService vaults;
    private final Perms perms;
    private final Messages messages;
    private final Sounds sounds;
    private final Logs logs;
    private final Supplier<Settings> settings;

    /**
     * Settings come through a supplier, so values are looked up on every use rather than fixed
     * here.
     */
    public Selector(VaultService vaults, Perms perms, Messages messages, Sounds sounds, Logs logs,
                    Supplier<Settings> settings) {
        this.vaults = vaults;
        this.perms = perms;
        this.messages = messages;
        this.sounds = sounds;
        this.logs = logs;
        this.settings = settings;
    }

    /**
     * Starts at page index 0; show clamps any page into range.
     */
    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        // The callback runs only when the summaries future completes, and the player may have left
        // by then, so an offline player gets no menu. On failure the menu still opens with an
        // empty map, so every vault falls back to the default icon, name and permission size.
        vaults.summaries(player.getUniqueId()).whenComplete((summaries, error) -> {
            if (!player.isOnline()) {
                return;
            }
            if (error != null) {
                logs.error("Could not list the vaults of " + player.getName(), VaultService.unwrap(error));
                summaries = Collections.emptyMap();
            }
            show(player, page, summaries);
        });
    }

    private void show(Player player, int requestedPage, Map<Integer, VaultService.Summary> summaries) {
        Settings.Gui gui = settings.get().gui();

        // Indices below available are real vaults; anything appended below is a locked placeholder
        // that continues numbering from the last entry. Example, perPage 45: 3 vaults give fill
        // 42, so one full page; 45 vaults give fill 45, reset to 0 so no page of locked items is
        // added; 0 vaults keep fill 45, showing locked vaults 1 to 45. MAX_VAULTS caps the added
        // numbers.
        List<Integer> numbers = new ArrayList<>(perms.available(player));
        int perPage = gui.perPage();
        int available = numbers.size();
        if (gui.showLocked()) {
            int next = numbers.isEmpty() ? 1 : numbers.get(numbers.size() - 1) + 1;
            int fill = perPage - available % perPage;
            if (fill == perPage && available > 0) {
                fill = 0;
            }
            for (int i = 0; i < fill && next <= Perms.MAX_VAULTS; i++) {
                numbers.add(next++);
            }
        }
        // Ceiling division with at least one page, e.g. 46 entries at 45 per page give (46+44)/45
        // = 2 pages; an empty list still gives 1.
        int pages = Math.max(1, (numbers.size() + perPage - 1) / perPage);
        // Clamps the request into 0..pages-1, so page-1 or page+1 from click always lands on an
        // existing page.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));

        Holder holder = new Holder(player, page);
        String title = messages.format(player, gui.selectorTitle(),
                Ph.of("page", page + 1, "pages", pages));
        // The holder must exist before the inventory is created, so its inventory field is filled
        // in afterwards for getInventory.
        Inventory inventory = Server.createInventory(holder, 54, title);
        holder.inventory = inventory;

        SimpleDateFormat dates = new SimpleDateFormat(gui.dateFormat());
        int start = page * perPage;
        // Entries always start at slot 0 of each page: on page 1 with 45 per page, indices 45..89
        // go to slots 0..44.
        for (int i = start; i < Math.min(start + perPage, numbers.size()); i++) {
            int number = numbers.get(i);
            int slot = i - start;
            if (i >= available) { // locked placeholder
                inventory.setItem(slot, lockedItem(player, gui, number));
            } else {
                inventory.setItem(slot, vaultItem(player, gui, number, summaries.get(number), dates));
                // Only real vaults are mapped; locked placeholders stay unmapped, so clicking them
                // does nothing.
                holder.vaults.put(slot, number);
            }
        }

        // Buttons are placed after the vault icons and overwrite any icon at the same slot; click
        // checks actions first, so the button wins.
        if (page > 0) {
            place(inventory, holder, gui.previous(), "previous", player);
        }
        if (page < pages - 1) {
            place(inventory, holder, gui.next(), "next", player);
        }
        place(inventory, holder, gui.close(), "close", player);

        // Filler goes in last and only into null slots, so it never covers vault, locked or button
        // items; its slots have no mapping and clicks on them are ignored.
        if (gui.filler().enabled()) {
            ItemStack filler = button(player, gui.filler(), Ph.NONE);
            for (int slot = 0; slot < 54; slot++) {
                if (inventory.getItem(slot) == null) {
                    inventory.setItem(slot, filler);
                }
            }
        }
        player.openInventory(inventory);
    }

    /**
     * Builds one vault icon from its stored summary, falling back to defaults where the summary is
     * missing or empty.
     */
    private ItemStack vaultItem(Player player, Settings.Gui gui, int number, VaultService.Summary summary,
                                SimpleDateFormat dates) {
        // A stored icon is cloned so the amount change below does not alter the summary's own
        // stack.
        ItemStack item = summary != null && summary.icon() != null ? summary.icon().clone()
                : item(gui.defaultIcon(), XMaterial.CHEST);
        item.setAmount(1);
        // A stored size is used only when positive, otherwise the permission size. A negative item
        // count shows as "?" for items and free; free is clamped at 0, so size 27 with 30 items
        // gives 0.
        int size = summary != null && summary.size() > 0 ? summary.size() : perms.size(player, number);
        int items = summary == null ? 0 : summary.items();
        Ph ph = Ph.of("vault", number, "size", size,
                "items", items < 0 ? "?" : items, "free", items < 0 ? "?" : Math.max(0, size - items),
                "last_access", summary != null && summary.lastModified() > 0
                        ? dates.format(new Date(summary.lastModified())) : "-",
                "player", player.getName(), "page", "");
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = summary != null && summary.name() != null
                    ? Text.colorize(Text.safeName(summary.name())) : messages.format(player, gui.defaultName(), ph);
            meta.setDisplayName(name);
            // The name placeholder is added after the display name is built, so only the lore
            // lines can use it.
            ph.raw("name", summary != null && summary.name() != null ? Text.safeName(summary.name()) : "");
            List<String> lore = new ArrayList<>();
            for (String line : gui.lore()) {
                lore.add(messages.format(player, line, ph));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Locked placeholders reuse the button builder with only the vault number as placeholder; lore
     * is set only when locked lore is configured.
     */
    private ItemStack lockedItem(Player player, Settings.Gui gui, int number) {
        Ph ph = Ph.of("vault", number);
        ItemStack item = button(player, gui.locked(), ph);
        ItemMeta meta = item.getItemMeta();
        if (meta != null && !gui.lockedLore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : gui.lockedLore()) {
                lore.add(messages.format(player, line, ph));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void place(Inventory inventory, Holder holder, Settings.Button button, String action, Player player) {
        // A slot outside 0..53 skips the button and its action entirely, so a negative slot hides
        // it.
        if (button.slot() >= 0 && button.slot() < 54) {
            inventory.setItem(button.slot(), button(player, button, Ph.NONE));
            holder.actions.put(button.slot(), action);
        }
    }

    private ItemStack button(Player player, Settings.Button button, Ph ph) {
        // Unknown material names fall back to an arrow.
        ItemStack item = item(button.material(), XMaterial.ARROW);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(messages.format(player, button.name(), ph));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Resolves a configured material name, returning the given fallback when Items.item finds
     * nothing.
     */
    private static ItemStack item(String name, XMaterial fallback) {
        ItemStack item = Items.item(name);
        return item != null ? item : fallback.parseItem();
    }

    public void click(Player player, Holder holder, int slot) {
        String action = holder.actions.get(slot);
        // Actions take priority over vault mappings; previous and next rebuild the menu through
        // open, which fetches the summaries again, and any other action, such as close, closes the
        // inventory.
        if (action != null) {
            switch (action) {
                case "previous":
                    sounds.play(player, Sounds.Kind.PAGE);
                    open(player, holder.page - 1);
                    break;
                case "next":
                    sounds.play(player, Sounds.Kind.PAGE);
                    open(player, holder.page + 1);
                    break;
                default:
                    player.closeInventory();
                    break;
            }
            return;
        }
        Integer number = holder.vaults.get(slot);
        if (number == null) { // locked or empty
            return;
        }
        // Access is checked again at click time, not only when the page was built.
        if (!perms.canAccess(player, number)) {
            messages.send(player, Msg.NO_VAULT_PERMISSION);
            return;
        }
        // reopenSelector picks a view mode that lets the vault view return to this menu.
        ViewMode mode = settings.get().reopenSelector() ? ViewMode.OWNER_FROM_SELECTOR : ViewMode.OWNER;
        vaults.open(player, new VaultKey(player.getUniqueId(), number), mode);
    }

    /** Inventory holder identifying the selector and remembering what each slot holds. */
    public static final class Holder implements InventoryHolder {
        private final Player player;
        /**
         * Zero-based page shown, used by click to compute the adjacent page.
         */
        private final int page;
        /**
         * Slot to vault number, holding real vaults only.
         */
        private final Map<Integer, Integer> vaults = new HashMap<>();
        /**
         * Slot to action name: previous, next or close.
         */
        private final Map<Integer, String> actions = new HashMap<>();
        /**
         * Null until show assigns the created inventory.
         */
        private Inventory inventory;

        private Holder(Player player, int page) {
            this.player = player;
            this.page = page;
        }

        public Player player() {
            return player;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
