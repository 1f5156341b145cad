// Stand-in for PlaceholderAPI, which no registry serves: only what CocoVaults calls.
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plug-in: {@code /papi parse <player> <text>} shows the text resolved. */
public final class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.EXPANSIONS.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only parse is handled; PlaceholderAPI's own /papi also has subcommands such as reload
        // and list.
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /papi parse <player> <text>");
            return true;
        }
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage("Player " + args[1] + " is not online.");
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(player, text));
        return true;
    }
}
