package com.zentelio.litelegacy.cocovaults5.config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Merges an admin's configuration into a newer default template, line by line: the template's
 * layout and comments stay, every value the admin changed is written in, and keys the template
 * does not know are kept at the end of their section.
 */
public final class YamlUpdater {

    /** {@code indent key: rest}; list items and comments do not match. */
    private static final Pattern KEY = Pattern.compile("( *)([^\\s#'\"-][^:#]*?|'[^']*'|\"[^\"]*\"):(?:\\s+(.*))?");
    /**
     * Single quotes escape a quote by doubling it; double quotes escape with a backslash.
     */
    private static final Pattern QUOTED = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"\\\\]|\\\\.)*\"");
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_ ./()-]*");
    private static final Set<String> RESERVED = Set.of("true", "false", "yes", "no", "on", "off", "null");

    private YamlUpdater() {
    }

    /** A mapping of the template being walked. */
    private static final class Level {
        final String path;
        final int indent;
        int children = -1;

        Level(String path, int indent) {
            this.path = path;
            this.indent = indent;
        }
    }

    /**
     * @param defaultsText     the default template
     * @param existing         the admin's configuration
     * @param keysFromDefaults paths that always take the template's value (version stamps)
     * @return the template's text carrying the admin's values and extra keys
     */
    public static String merge(String defaultsText, ConfigurationSection existing, Set<String> keysFromDefaults)
            throws InvalidConfigurationException {
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.loadFromString(defaultsText);
        List<String> out = new ArrayList<>();
        List<String> pending = new ArrayList<>(); // comments and blank lines before the next entry
        Set<String> seen = new HashSet<>();
        Deque<Level> levels = new ArrayDeque<>();
        // The root sits at indent -1, so no template line pops it. It is closed last, and its
        // extra keys go at column 0.
        Level root = new Level("", -1);
        root.children = 0;
        levels.push(root);
        int skip = -1; // indent of a replaced entry whose template value is being skipped

        // A limit of -1 keeps trailing empty strings, so the template's final blank lines survive.
        // The result is joined with \n only.
        for (String line : defaultsText.split("\r?\n", -1)) {
            String trimmed = line.trim();
            int indent = line.length() - line.stripLeading().length();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                pending.add(line);
                continue;
            }
            // Lines deeper than a replaced entry belong to its skipped template value. So do list
            // items at the entry's own indent, since YAML allows "key:" followed by "- item" at
            // the same indent.
            if (skip >= 0 && (indent > skip || indent == skip && trimmed.startsWith("-"))) {
                continue;
            }
            skip = -1;
            Matcher key = KEY.matcher(line);
            if (!key.matches()) {
                out.addAll(pending);
                pending.clear();
                out.add(line);
                continue;
            }
            while (levels.peek().indent >= indent) {
                close(out, existing, levels.pop(), seen);
            }
            // Pending comments go out after the extra keys of the closed sections, so a comment
            // stays above the key it precedes.
            out.addAll(pending);
            pending.clear();

            Level parent = levels.peek();
            if (parent.children < 0) {
                // The first child's indent is reused for the admin's extra keys in this mapping.
                parent.children = indent;
            }
            String name = key.group(2).replaceAll("^(['\"])(.*)\\1$", "$2");
            String path = parent.path.isEmpty() ? name : parent.path + "." + name;
            seen.add(path);
            String rest = key.group(3) == null ? "" : key.group(3).trim();
            // A rest that starts with # is all comment. Otherwise the search starts at the closing
            // quote, so in 'a #b' # note only the # after the quote counts.
            int hash = rest.startsWith("#") ? 0 : rest.indexOf(" #", quoteEnd(rest));
            String comment = hash < 0 ? "" : " " + rest.substring(hash).trim();
            boolean empty = rest.substring(0, hash < 0 ? rest.length() : hash).trim().isEmpty();

            // The template line is kept when the path is forced to the default, unknown to the
            // admin, a mapping the admin also has (walked into instead), or equal in value.
            // Anything else is rewritten from the admin's value.
            if (keysFromDefaults.contains(path) || !existing.contains(path)
                    || empty && existing.isConfigurationSection(path)
                    || Objects.equals(existing.get(path), defaults.get(path))) {
                out.add(line);
                // Only a line with no value opens a level. For a list header, close finds no
                // section and adds nothing.
                if (empty) {
                    levels.push(new Level(path, indent));
                }
            } else {
                // The template's key text is kept as written, quotes included, together with its
                // trailing comment.
                write(out, indent, key.group(2), existing.get(path), comment);
                skip = indent;
            }
        }
        while (!levels.isEmpty()) {
            close(out, existing, levels.pop(), seen);
        }
        out.addAll(pending);
        return String.join("\n", out);
    }

    /** Ends a mapping: the admin's keys in it that the template lacks go here. */
    private static void close(List<String> out, ConfigurationSection existing, Level level, Set<String> seen) {
        ConfigurationSection section = level.path.isEmpty() ? existing : existing.getConfigurationSection(level.path);
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = level.path.isEmpty() ? key : level.path + "." + key;
            if (!seen.contains(path)) {
                // A mapping with no child in the template gets its extras two spaces under its
                // key.
                write(out, level.children >= 0 ? level.children : level.indent + 2, scalar(key), section.get(key), "");
            }
        }
    }

    private static void write(List<String> out, int indent, String key, Object value, String comment) {
        String head = " ".repeat(indent) + key + ":";
        // An empty section or list falls through to a flow value, {} or [].
        if (value instanceof ConfigurationSection section && !section.getKeys(false).isEmpty()) {
            out.add(head + comment);
            for (String child : section.getKeys(false)) {
                write(out, indent + 2, scalar(child), section.get(child), "");
            }
        } else if (value instanceof List<?> list && !list.isEmpty()) {
            out.add(head + comment);
            for (Object item : list) {
                out.add(" ".repeat(indent + 2) + "- " + scalar(item));
            }
        } else {
            out.add(head + " " + scalar(value) + comment);
        }
    }

    /** One value as YAML: numbers and booleans bare, strings plain only where YAML reads them back as the same string. */
    private static String scalar(Object value) {
        if (value instanceof ConfigurationSection) {
            return "{}";
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlUpdater::scalar).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(entry -> scalar(entry.getKey()) + ": " + scalar(entry.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        String text = value.toString();
        // "Hello world" stays plain. "yes" becomes 'yes', "a: b" becomes 'a: b' and "it's" becomes
        // 'it''s'.
        if (PLAIN.matcher(text).matches() && !text.endsWith(" ") && !RESERVED.contains(text.toLowerCase(Locale.ROOT))) {
            return text;
        }
        // Text with a control character is double-quoted, the only style here that escapes \n, \r
        // and \t.
        if (text.chars().anyMatch(c -> c < ' ')) {
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                    .replace("\r", "\\r").replace("\t", "\\t") + "\"";
        }
        return "'" + text.replace("'", "''") + "'";
    }

    /** Where a quoted value ends, so a {@code #} inside it is not taken for a comment. */
    private static int quoteEnd(String rest) {
        Matcher quoted = QUOTED.matcher(rest);
        // Index of the closing quote, or 0 when the rest does not open with a quote.
        return quoted.lookingAt() ? quoted.end() - 1 : 0;
    }
}
