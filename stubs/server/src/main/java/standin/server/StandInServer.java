// A plain stand-in for a Minecraft server (the host), not rebuilt: the server itself.
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: Minecraft 1.20.4 (data version 3700), its players, worlds, commands, plug-ins and
 * scheduler. Offline players are kept in {@code players.yml} of the server folder.
 */
final class StandInServer implements Server {

    private static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this "
            + "command. Please contact the server administrators if you believe that this is in error.";

    private final Path folder;
    private final Thread mainThread = Thread.currentThread();
    final Set<Thread> baseline = Set.copyOf(Thread.getAllStackTraces().keySet());
    private final Scheduler scheduler = new Scheduler();
    private final Plugins plugins = new Plugins(this);
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Offline> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerSlots> inventories = new ConcurrentHashMap<>();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    /**
     * Only the data version is served, fixed at 3700, whereas the server's UnsafeValues offers
     * many more methods than this one value.
     */
    private final UnsafeValues unsafe = () -> 3700;

    final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            Out.print("console", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public Set<PermissionAttachmentInfo> getEffectivePermissions() {
            return Collections.emptySet();
        }
    };

    private record Registered(PluginCommand command, String usage, String permission, String denied) {

        boolean allows(CommandSender sender) {
            return permission == null || sender.hasPermission(permission);
        }
    }

    StandInServer(Path folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        loadPlayers();
    }

    Plugins plugins() {
        return plugins;
    }

    /** Loads and enables every plug-in of plugins/. */
    void start() throws IOException {
        Out.log("Starting the stand-in server for Minecraft 1.20.4 in " + folder);
        List<JavaPlugin> loaded = new PluginLoading().loadAll(folder.resolve("plugins"));
        loaded.forEach(plugins::add);
        loaded.forEach(plugins::enable);
        Out.log("Done: " + loaded.size() + " plug-in(s) loaded");
    }

    /** Disables the plug-ins, last loaded first, and remembers who was online. */
    void stop() {
        Out.log("Stopping the server");
        plugins.disableAll();
        long now = System.currentTimeMillis();
        for (StandInPlayer player : getOnlinePlayers()) {
            known.get(player.getUniqueId()).last = now;
        }
        savePlayers();
    }

    StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, key -> new StandInWorld(this, key));
    }

    List<StandInWorld> worlds() {
        return new ArrayList<>(worlds.values());
    }

    /** The explicitly set permission nodes of a player, by name (kept across quit and join). */
    Map<String, Boolean> permissions(String name) {
        return permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ConcurrentHashMap<>());
    }

    StandInPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        Offline record = known.computeIfAbsent(id, key -> new Offline(this, key, name, now, now));
        record.name = name;
        record.last = now;
        StandInPlayer player = new StandInPlayer(this, record, op, permissions(name),
                inventories.computeIfAbsent(id, key -> new PlayerSlots()), world("world"));
        online.put(id, player);
        Out.log(name + " joined the game" + (op ? " (op)" : ""));
        // Only PlayerJoinEvent fires here. The login events the server fires before a join are
        // skipped, so no plug-in can refuse the player.
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    void quit(StandInPlayer player) {
        player.leave();
        plugins.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        known.get(player.getUniqueId()).last = System.currentTimeMillis();
        Out.log(player.getName() + " left the game");
    }

    @SuppressWarnings("unchecked")
    private void loadPlayers() {
        Path file = folder.resolve("players.yml");
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, Map<String, Object>> data = new Yaml().load(reader);
            if (data != null) {
                data.forEach((id, entry) -> known.put(UUID.fromString(id), new Offline(this, UUID.fromString(id),
                        (String) entry.get("name"), ((Number) entry.get("first-played")).longValue(),
                        ((Number) entry.get("last-played")).longValue())));
            }
        } catch (IOException | RuntimeException error) {
            Out.log("Could not read " + file, error);
        }
    }

    private void savePlayers() {
        Map<String, Object> data = new LinkedHashMap<>();
        synchronized (known) {
            for (Offline record : known.values()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", record.name);
                entry.put("first-played", record.first);
                entry.put("last-played", record.last);
                data.put(record.getUniqueId().toString(), entry);
            }
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(folder.resolve("players.yml"), new Yaml(options).dump(data));
        } catch (IOException error) {
            Out.log("Could not save players.yml", error);
        }
    }

    /** Registers the commands of the plug-in's plugin.yml, under their names, aliases and plugin:name. */
    void register(JavaPlugin plugin) {
        plugin.getDescription().getCommands().forEach((name, info) -> {
            Registered registered = new Registered(new PluginCommand(plugin),
                    Objects.toString(info.get("usage"), null), Objects.toString(info.get("permission"), null),
                    Objects.toString(info.get("permission-message"), null));
            List<String> labels = new ArrayList<>(List.of(name));
            Object aliases = info.get("aliases");
            if (aliases instanceof List) {
                ((List<?>) aliases).forEach(alias -> labels.add(alias.toString()));
            } else if (aliases != null) {
                labels.add(aliases.toString());
            }
            for (String label : labels) {
                label = label.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(label, registered);
                commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + label, registered);
            }
        });
    }

    private Registered command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (with or without the slash) as the sender, as the server does. */
    void dispatch(CommandSender sender, String typed) {
        String line = typed.startsWith("/") ? typed.substring(1) : typed;
        String[] parts = line.split(" ");
        Registered registered = command(parts[0]);
        if (registered == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!registered.allows(sender)) {
            sender.sendMessage(registered.denied != null ? registered.denied : NO_PERMISSION);
            return;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            if (!registered.command.execute(sender, parts[0], args) && registered.usage != null) {
                sender.sendMessage(registered.usage.replace("<command>", parts[0]));
            }
        } catch (Throwable error) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            Out.log("Unhandled exception executing command '" + line + "' in plugin "
                    + registered.command.getPlugin().getName(), error);
        }
    }

    /** The completions a player's client would get for the partial line. */
    List<String> complete(StandInPlayer player, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            String start = line.toLowerCase(Locale.ROOT);
            Set<String> names = new TreeSet<>();
            commands.forEach((label, registered) -> {
                if (label.startsWith(start) && !label.contains(":") && registered.allows(player)) {
                    names.add(label);
                }
            });
            return new ArrayList<>(names);
        }
        Registered registered = command(line.substring(0, space));
        if (registered == null || !registered.allows(player)) {
            return Collections.emptyList();
        }
        return registered.command.tabComplete(player, line.substring(0, space),
                line.substring(space + 1).split(" ", -1));
    }

    @Override
    public String getVersion() {
        // Fixed version strings, whereas the server reports those of its own build.
        return "git-StandIn-1 (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public int getPort() {
        // Always 25565 here, whatever port the server is set to listen on.
        return 25565;
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        // A snapshot copy, so later joins and quits do not show in it, whereas the server hands
        // out a live unmodifiable view of its player list.
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public org.bukkit.OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = getPlayer(id);
        if (player != null) {
            return player;
        }
        Offline record = known.get(id);
        return record != null ? record : new Offline(this, id, null, 0, 0);
    }

    @Override
    public Offline[] getOfflinePlayers() {
        synchronized (known) {
            return known.values().toArray(new Offline[0]);
        }
    }

    @Override
    public Plugins getPluginManager() {
        return plugins;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Registered registered = command(name);
        return registered == null ? null : registered.command;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got "
                    + size + ")");
        }
        return new Slots(org.bukkit.event.inventory.InventoryType.CHEST, owner, size, title == null ? "Chest" : title);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return unsafe;
    }
}
