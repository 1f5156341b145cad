// A plain stand-in for a Minecraft server (the host), not rebuilt: a player it remembers.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player known by UUID, with first and last played times (0 when never seen). */
final class Offline implements OfflinePlayer {

    private final StandInServer server;
    private final UUID id;
    String name;
    long first;
    long last;

    Offline(StandInServer server, UUID id, String name, long first, long last) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.first = first;
        this.last = last;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return first > 0;
    }

    @Override
    public long getLastPlayed() {
        return last;
    }
}
