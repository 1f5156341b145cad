// A plain stand-in for a Minecraft server (the host), not rebuilt: an online player.
package standin.server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** An online player; whatever it is sent is printed as {@code [name] text}. */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final Offline record;
    private final boolean op;
    private final Map<String, Boolean> permissions;
    private final PlayerSlots inventory;
    private final View crafting;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                Out.print(getName() + " action bar", text);
            } else {
                StandInPlayer.this.sendMessage(text);
            }
        }
    };
    private View view;
    private boolean online = true;
    StandInWorld world;
    GameMode mode = GameMode.SURVIVAL;
    boolean sneaking;
    ItemStack cursor;

    StandInPlayer(StandInServer server, Offline record, boolean op, Map<String, Boolean> permissions,
                  PlayerSlots inventory, StandInWorld world) {
        this.server = server;
        this.record = record;
        this.op = op;
        this.permissions = permissions;
        this.inventory = inventory;
        this.world = world;
        this.crafting = new View(new Slots(InventoryType.CRAFTING, null, 9, "Crafting"), this);
    }

    StandInServer server() {
        return server;
    }

    void leave() {
        closeInventory();
        online = false;
    }

    @Override
    public String getName() {
        return record.name;
    }

    @Override
    public UUID getUniqueId() {
        return record.getUniqueId();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return record.hasPlayedBefore();
    }

    @Override
    public long getLastPlayed() {
        return record.getLastPlayed();
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            Out.print(getName(), message);
        }
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** An explicitly set node wins; otherwise operators have every permission. */
    @Override
    public boolean hasPermission(String name) {
        Boolean value = permissions.get(name.toLowerCase());
        return value != null ? value : op;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        permissions.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    @Override
    public PlayerSlots getInventory() {
        return inventory;
    }

    @Override
    public View getOpenInventory() {
        return view != null ? view : crafting;
    }

    /** Closes the open view (firing its close event) and opens the inventory. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != null) {
            closeInventory();
        }
        // Only inventories built from this stub's Slots are accepted, and any other Inventory
        // fails the cast. No InventoryOpenEvent is fired here, whereas the server fires one that
        // plug-ins can cancel to stop the opening.
        view = new View((Slots) top, this);
        view.print();
        return view;
    }

    /** Fires InventoryCloseEvent for the open view, then hands the cursor stack back. */
    @Override
    public void closeInventory() {
        View closing = view;
        if (closing != null) {
            server.plugins().callEvent(new InventoryCloseEvent(closing));
            if (view == closing) {
                view = null;
            }
        }
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) {
                world.dropItemNaturally(getLocation(), left);
            }
            cursor = null;
        }
    }

    @Override
    public GameMode getGameMode() {
        return mode;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always the fixed point 0, 64, 0 of the current world in this stub, whereas the server
        // gives the player's real position.
        return new Location(world, 0, 64, 0);
    }

    @Override
    public Location getEyeLocation() {
        // Also fixed: 1.62 above the stub's fixed feet position, not worked out from where the
        // player really is.
        return new Location(world, 0, 65.62, 0);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound's name is printed, and location, volume and pitch are ignored, whereas
        // the server plays the sound to the player at that place.
        Out.print(getName() + " sound", sound.name());
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        Out.print(getName() + " sound", sound);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }
}
