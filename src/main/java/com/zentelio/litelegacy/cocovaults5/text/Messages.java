package com.zentelio.litelegacy.cocovaults5.text;

import com.zentelio.litelegacy.cocovaults5.compat.Server;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Loads message templates from the config and renders them for the receiver. */
public final class Messages {

    private static final List<String> DEFAULT_HELP = Arrays.asList(
            "<gold>----- <yellow><bold>CocoVaults Help <gold>-----",
            "<yellow>/cv <vault> <gray>- <white>Open a specific vault.",
            "<yellow>/cv gui <gray>- <white>Open the vault selector.",
            "<yellow>/cv rename <vault> <name> <gray>- <white>Rename a vault.",
            "<yellow>/cv icon <vault> <material>/HAND <gray>- <white>Change vault icon.",
            "<yellow>/cv sort <vault> <gray>- <white>Sort the items of a vault.");

    /**
     * This stays empty until load runs; template() falls back to each message's default until
     * then.
     */
    private final Map<Msg, String> templates = new EnumMap<>(Msg.class);
    private List<String> help = DEFAULT_HELP;
    private BiFunction<Player, String, String> placeholderApi;

    /** (Re)loads every template from the config. */
    public void load(ConfigurationSection config) {
        for (Msg msg : Msg.values()) {
            templates.put(msg, config.getString(msg.path(), msg.fallback()));
        }
        List<String> lines = config.getStringList("Messages.Vault-Help");
        // A missing or empty list keeps the built-in help instead of sending nothing.
        help = lines.isEmpty() ? DEFAULT_HELP : lines;
    }

    /** Hook used by the placeholder integration to resolve %placeholder%. */
    public void setPlaceholderApi(BiFunction<Player, String, String> placeholderApi) {
        this.placeholderApi = placeholderApi;
    }

    /** The raw template for a message, without its prefix or placeholder substitution. */
    public String template(Msg msg) {
        String template = templates.get(msg);
        return template != null ? template : msg.fallback();
    }

    /**
     * Renders a raw template for a specific receiver: resolves PlaceholderAPI (if enabled
     * and the receiver is a player), converts legacy color codes to tags, substitutes the
     * given placeholders and colorizes the result.
     */
    public String format(CommandSender receiver, String template, Ph placeholders) {
        if (template == null) {
            return "";
        }
        String text = template;
        // The hook runs only for players, and only when the text holds a '%'.
        if (placeholderApi != null && receiver instanceof Player player && text.indexOf('%') >= 0) {
            text = placeholderApi.apply(player, text);
        }
        // Legacy codes are converted before placeholders are filled in, so codes inside
        // substituted values are not converted by this step.
        return Text.colorize(placeholders.apply(Text.legacyToMini(text)));
    }

    /** Convenience: {@link #format(CommandSender, String, Ph)} with a catalog message. */
    public String format(CommandSender receiver, Msg msg, Ph placeholders) {
        return format(receiver, template(msg), placeholders);
    }

    /** Sends a catalog message with no placeholders. Skipped silently when blank. */
    public void send(CommandSender to, Msg msg) {
        send(to, msg, Ph.NONE);
    }

    /** Sends a catalog message. Blank templates and a null receiver are skipped silently. */
    public void send(CommandSender to, Msg msg, Ph placeholders) {
        if (to == null) {
            return;
        }
        String template = template(msg);
        if (isBlank(template)) {
            return;
        }
        if (msg.prefixed()) {
            // The prefix joins the raw template, so it passes through the same placeholder and
            // color steps.
            template = template(Msg.PREFIX) + template;
        }
        // Each \n becomes its own chat line, and only the first line carries the prefix.
        for (String line : format(to, template, placeholders).split("\n")) {
            to.sendMessage(line);
        }
    }

    /** Sends the configurable /cv help block, hiding admin-only lines for non-admins. */
    public void sendHelp(CommandSender to, boolean admin) {
        for (String line : help) {
            // Admin lines are recognised by their text, so a custom help line must contain "/cv
            // admin" to be hidden from non-admins.
            if (!admin && line.contains("/cv admin")) {
                continue;
            }
            to.sendMessage(format(to, line, Ph.NONE));
        }
    }

    /** Sends a legacy-colored action bar message to a player. */
    public void actionBar(Player player, String legacyText) {
        Server.actionBar(player, legacyText);
    }

    private static boolean isBlank(String template) {
        String trimmed = template.trim();
        // A value written as "" or [] in the config also counts as blank and disables the message.
        return trimmed.isEmpty() || trimmed.equals("\"\"") || trimmed.equals("[]");
    }
}
