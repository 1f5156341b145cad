package com.zentelio.litelegacy.cocovaults5.text;

import com.zentelio.litelegacy.cocovaults5.compat.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MiniMessage-style colour and format tags ({@code <red>}, {@code <bold>}, {@code </red>},
 * {@code <#rrggbb>}) rendered to legacy section codes. Unknown tags stay as typed; {@code \<}
 * is a literal {@code <}.
 */
public final class Text {

    /** Tag names in the order of their legacy codes {@code 0-9a-fk-or}. */
    private static final List<String> NAMES = Arrays.asList(
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset");
    private static final String CODES = "0123456789abcdefklmnor";

    /** RGB of the 16 legacy colours, for servers without hex colours. */
    private static final int[] RGB = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /** {@code &c}, {@code §l}, {@code &#rrggbb} and {@code §x§r§r§g§g§b§b}. */
    private static final Pattern LEGACY = Pattern.compile(
            "[&\u00A7](?:#([0-9a-fA-F]{6})|[xX]((?:[&\u00A7][0-9a-fA-F]){6})|([0-9a-fk-orA-FK-OR]))");
    private static final Pattern HEX = Pattern.compile("#[0-9a-f]{6}");

    private Text() {
    }

    /** Renders the tags to legacy codes. */
    public static String colorize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        List<String> open = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '<' || text.charAt(i + 1) == '\\')) {
                out.append(text.charAt(++i));
                continue;
            }
            String tag = tagAt(text, i);
            if (tag == null) {
                out.append(c);
                continue;
            }
            i = text.indexOf('>', i);
            String name = tag.startsWith("/") ? tag.substring(1) : tag;
            if (name.equals("reset")) {
                open.clear();
                out.append("\u00A7r");
            } else if (tag.startsWith("/")) {
                int at = open.lastIndexOf(name);
                if (at >= 0) {
                    open.subList(at, open.size()).clear();
                    out.append("\u00A7r").append(style(open));
                }
            } else {
                open.add(name);
                out.append(isFormat(name) ? code(name) : style(open));
            }
        }
        return out.toString();
    }

    /** Turns legacy {@code &} / {@code §} codes into tags. */
    public static String legacyToMini(String text) {
        if (text == null || (text.indexOf('&') < 0 && text.indexOf('\u00A7') < 0)) {
            return text;
        }
        Matcher match = LEGACY.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        boolean formatted = false;
        while (match.find()) {
            String tag;
            if (match.group(3) == null) {
                tag = "#" + (match.group(1) != null ? match.group(1) : match.group(2).replaceAll("[&\u00A7]", ""));
            } else {
                tag = NAMES.get(CODES.indexOf(Character.toLowerCase(match.group(3).charAt(0))));
            }
            // A legacy colour ends the formats before it; a tag keeps them.
            String reset = formatted && !isFormat(tag) && !tag.equals("reset") ? "<reset>" : "";
            formatted = isFormat(tag);
            match.appendReplacement(out, Matcher.quoteReplacement(reset + "<" + tag.toLowerCase(Locale.ROOT) + ">"));
        }
        match.appendTail(out);
        return out.toString();
    }

    /** Makes a placeholder value literal: {@link #colorize} shows it as typed. */
    public static String escape(String value) {
        return value.replace("\\", "\\\\").replace("<", "\\<");
    }

    /** A player's vault name reduced to text, colours and formats; every other tag is shown as typed. */
    public static String safeName(String name) {
        String text = legacyToMini(name);
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String tag = tagAt(text, i);
            if (tag != null) {
                int end = text.indexOf('>', i);
                out.append(text, i, end + 1);
                i = end;
            } else {
                out.append(c == '\\' || c == '<' ? "\\" + c : String.valueOf(c));
            }
        }
        return out.toString();
    }

    /** The number of characters a player sees of a vault name. */
    public static int visibleLength(String name) {
        String shown = colorize(safeName(name));
        int length = 0;
        for (int i = 0; i < shown.length(); i++) {
            if (shown.charAt(i) == '\u00A7') {
                i++;
            } else {
                length++;
            }
        }
        return length;
    }

    /** The colour or format tag (lower case, {@code /} kept for closing tags) starting at i, or null. */
    private static String tagAt(String text, int i) {
        int end = text.charAt(i) == '<' ? text.indexOf('>', i) : -1;
        if (end < 0) {
            return null;
        }
        String tag = text.substring(i + 1, end).toLowerCase(Locale.ROOT);
        return code(tag.startsWith("/") ? tag.substring(1) : tag) != null ? tag : null;
    }

    private static boolean isFormat(String name) {
        int index = NAMES.indexOf(name);
        return index >= 16 && index < 21;
    }

    /** The current colour followed by the open formats. */
    private static String style(List<String> open) {
        String colour = "";
        StringBuilder formats = new StringBuilder();
        for (String name : open) {
            if (isFormat(name)) {
                formats.append(code(name));
            } else {
                colour = code(name);
            }
        }
        return colour + formats;
    }

    private static String code(String name) {
        if (HEX.matcher(name).matches()) {
            return hex(Integer.parseInt(name.substring(1), 16));
        }
        int index = NAMES.indexOf(name);
        return index < 0 ? null : "\u00A7" + CODES.charAt(index);
    }

    /** {@code §x§r§r§g§g§b§b} where the server shows hex colours, else the nearest legacy colour. */
    private static String hex(int rgb) {
        if (Server.hexColors()) {
            StringBuilder out = new StringBuilder("\u00A7x");
            for (char digit : String.format("%06x", rgb).toCharArray()) {
                out.append('\u00A7').append(digit);
            }
            return out.toString();
        }
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < RGB.length; i++) {
            long r = (RGB[i] >> 16) - (rgb >> 16);
            long g = (RGB[i] >> 8 & 0xFF) - (rgb >> 8 & 0xFF);
            long b = (RGB[i] & 0xFF) - (rgb & 0xFF);
            long distance = r * r + g * g + b * b;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return "\u00A7" + CODES.charAt(best);
    }
}
