// A plain stand-in for a Minecraft server (the host), not rebuilt: its main thread and console.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The main thread: a tick every 50 ms runs the scheduler; between ticks it executes the next console
 * line from standard input, once the previous one has settled (no task due within two ticks, nothing
 * running off the main thread), until {@code stop} or the end of input.
 */
final class Console {

    /** 50 ms as on a server; -Dstandin.tick-ms shortens it for timers counted in many minutes. */
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("standin.tick-ms", 50));
    private static final String END = new String("<end of input>");
    /** Ticks after which a line runs even if the server never settles. */
    private static final int PATIENCE = 200;

    private final StandInServer server;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Thread reader;
    private boolean stopping;
    private long waiting;

    Console(StandInServer server) {
        this.server = server;
        this.reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // Treated as the end of input.
            }
            lines.add(END);
        }, "Console-Reader");
        reader.setDaemon(true);
    }

    /** Runs the ticks until {@code stop} or the end of input. */
    void run() throws InterruptedException {
        reader.start();
        int calm = 0;
        int busy = 0;
        while (!stopping) {
            long next = System.nanoTime() + TICK_NANOS;
            server.getScheduler().tick();
            boolean quiet = server.getScheduler().quiet() && !pluginThreadsBusy();
            calm = quiet ? calm + 1 : 0;
            busy = quiet ? 0 : busy + 1;
            if (waiting > 0) {
                waiting--;
            } else if (calm >= 2 || busy >= PATIENCE) {
                String line = lines.poll();
                if (line == END) {
                    stopping = true;
                } else if (line != null) {
                    calm = 0;
                    busy = 0;
                    execute(line);
                }
            }
            long rest = next - System.nanoTime();
            if (rest > 0 && !stopping) {
                TimeUnit.NANOSECONDS.sleep(rest);
            }
        }
    }

    /** Whether a thread started by a plug-in is running (idle pool threads wait). */
    private boolean pluginThreadsBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != reader && !server.baseline.contains(thread)
                    && !server.getScheduler().isPoolThread(thread) && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    void execute(String raw) {
        String line = raw.stripLeading();
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        Out.echo(line);
        try {
            run(line);
        } catch (RuntimeException error) {
            Out.print("server", "Could not run '" + line.strip() + "': " + error);
            Out.trace(error);
        }
    }

    private void run(String line) {
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            StandInPlayer player = player(line.substring(0, colon));
            String command = line.substring(colon + 2).strip();
            if (player != null) {
                server.dispatch(player, command);
            }
            return;
        }
        String[] word = line.strip().split("\\s+");
        switch (word[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> stopping = true;
            case "wait" -> waiting = Long.parseLong(word[1]);
            case "join" -> {
                if (server.getPlayerExact(word[1]) != null) {
                    Out.print("server", word[1] + " is already online.");
                } else {
                    server.join(word[1], word.length > 2 && word[2].equalsIgnoreCase("op"));
                }
            }
            case "quit" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    server.quit(player);
                }
            }
            case "perm" -> server.permissions(word[1]).put(word[2].toLowerCase(Locale.ROOT),
                    word.length < 4 || Boolean.parseBoolean(word[3]));
            case "tab" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    String partial = line.replaceFirst("^\\S+\\s+\\S+\\s", "");
                    Out.print(player.getName() + " tab", String.join(", ", server.complete(player, partial)));
                }
            }
            case "click" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    String how = word.length > 3 ? word[3].toLowerCase(Locale.ROOT) : "left";
                    ClickType click = switch (how) {
                        case "right" -> ClickType.RIGHT;
                        case "shift" -> ClickType.SHIFT_LEFT;
                        case "number" -> ClickType.NUMBER_KEY;
                        default -> ClickType.LEFT;
                    };
                    int key = click == ClickType.NUMBER_KEY ? Integer.parseInt(word[4]) : -1;
                    player.getOpenInventory().click(Integer.parseInt(word[2]), click, key);
                }
            }
            case "drag" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    List<Integer> slots = new ArrayList<>();
                    for (String slot : word[2].split(",")) {
                        slots.add(Integer.parseInt(slot.strip()));
                    }
                    player.getOpenInventory().drag(slots);
                }
            }
            case "close" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    player.closeInventory();
                    player.getOpenInventory().print();
                }
            }
            case "show" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    player.getOpenInventory().print();
                }
            }
            case "give" -> {
                StandInPlayer player = player(word[1]);
                Material material = material(word[2]);
                if (player != null && material != null) {
                    // The whole amount goes into the first empty slot as one stack. It is never
                    // added to a matching stack or split at the maximum stack size, as a server's
                    // give command would do.
                    int slot = player.getInventory().firstEmpty();
                    int amount = word.length > 3 ? Integer.parseInt(word[3]) : 1;
                    if (slot < 0) {
                        Out.print("server", player.getName() + "'s inventory is full.");
                    } else {
                        player.getInventory().setItem(slot, new ItemStack(material, amount));
                        Out.print("server", "Gave " + amount + " " + material + " to " + player.getName()
                                + " (slot " + slot + ")");
                    }
                }
            }
            case "world" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    player.world = server.world(word[2]);
                }
            }
            case "gamemode" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    player.mode = GameMode.valueOf(word[2].toUpperCase(Locale.ROOT));
                }
            }
            case "sneak" -> {
                StandInPlayer player = player(word[1]);
                if (player != null) {
                    player.sneaking = Boolean.parseBoolean(word[2]);
                }
            }
            case "interact" -> {
                StandInPlayer player = player(word[1]);
                Material material = material(word[2]);
                if (player != null && material != null) {
                    Block block = () -> material;
                    PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
                    server.plugins().callEvent(event);
                    Out.print("server", player.getName() + " right-clicked " + material + ": "
                            + (event.isCancelled() ? "cancelled" : "not cancelled"));
                }
            }
            case "save" -> {
                for (StandInWorld world : server.worlds()) {
                    // One event is fired per world, but each is built with no world, unlike
                    // Bukkit's WorldSaveEvent, which carries the world being saved.
                    server.plugins().callEvent(new WorldSaveEvent());
                }
                Out.log("Saved the game");
            }
            default -> server.dispatch(server.console, line.strip());
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            Out.print("server", "No player named " + name + " is online.");
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            Out.print("server", "Unknown material " + name + ".");
        }
        return material;
    }
}
