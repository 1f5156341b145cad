// A plain stand-in for a Minecraft server (the host), not rebuilt: a world, known by name only.
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world: its players, and items dropped into it (printed). */
final class StandInWorld implements World {

    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInPlayer player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        Out.print("world", name + ": dropped " + View.describe(item));
    }
}
