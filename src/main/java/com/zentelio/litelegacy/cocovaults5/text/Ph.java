package com.zentelio.litelegacy.cocovaults5.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tiny set of {placeholders} applied when resolving a message key, fluent at the call site:
 *
 * <pre>{@code
 * messages.send(p, Msg.OPENED_VAULT, Ph.of("vault", number).add("size", 54));
 * messages.send(p, Msg.ITEM_BLACKLISTED, Ph.of("material", name).raw("item", "<item>"));
 * }</pre>
 *
 * Values added through {@link #raw(String, String)} are taken as pre-built MiniMessage.
 * All others are escaped literally.
 *
 * <p>Note: {@link #NONE} is a shared singleton and must not be mutated. Any chained call that would
 * add a value first returns a fresh instance instead of touching {@code NONE}'s map, so concurrent use
 * of {@code NONE} across listener and task threads cannot race.
 */
public final class Ph {

    /** The empty placeholder set. Shared; never mutated (see the class javadoc). */
    public static final Ph NONE = new Ph();

    private final Map<String, String> values = new LinkedHashMap<>();

    private Ph() {
    }

    /** Builds a placeholder set from alternating name / value pairs. */
    public static Ph of(Object... pairs) {
        Ph ph = new Ph();
        // The loop stops one short of the end, so a trailing name without a value is dropped:
        // of("a", 1, "b") holds only {a}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            ph.add(String.valueOf(pairs[i]), pairs[i + 1]);
        }

        return ph;
    }

    /** Adds a placeholder, escaping the value as literal text. */
    public Ph add(String key, Object value) {
        // NONE is shared; never mutate its map. Chain from a fresh instance instead.
        if (this == NONE) {
            // The value goes into a new set, so the caller must keep the returned instance.
            // Calling NONE.add(...) and ignoring the result adds nothing.
            return new Ph().add(key, value);
        }

        // String.valueOf turns a null value into the text "null" before escaping.
        this.values.put(key, Text.escape(String.valueOf(value)));
        return this;
    }

    /** Adds a placeholder whose value is already MiniMessage (for example an item display tag). */
    public Ph raw(String key, String miniMessage) {
        // Same as add: don't corrupt the shared NONE singleton.
        if (this == NONE) {
            return new Ph().raw(key, miniMessage);
        }

        // A null value becomes an empty string, so the placeholder is removed rather than printing
        // "null".
        this.values.put(key, miniMessage == null ? "" : miniMessage);
        return this;
    }

    /** Substitutes every placeholder into {@code template}. */
    public String apply(String template) {
        // A null template comes back as null. A template with no '{' is returned unchanged without
        // scanning.
        if (template == null || this.values.isEmpty() || template.indexOf('{') < 0) {
            return template;
        }

        String result = template;

        // Replacement follows insertion order. A value that itself contains a later key's {name}
        // is replaced again on that later pass.
        for (Map.Entry<String, String> entry : this.values.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        return result;
    }
}
