package com.zentelio.litelegacy.cocovaults5.storage;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The storage backends. Exactly one is active at a time.
 *
 * {@link #display} is the config/lang spelling.
 */
public enum StorageType {

    /**
     * Every backend is declared with shared set to false, so shared() currently returns false for
     * all three.
     */
    YAML("YAML", false),
    JSON("JSON", false),
    H2("H2", false);

    private final String display;

    /** True when the store can be shared between servers. */
    private final boolean shared;

    StorageType(final String display, final boolean shared) {
        this.display = display;
        this.shared = shared;
    }

    public String display() {
        return display;
    }

    public boolean shared() {
        return shared;
    }

    /** True for the YAML and JSON file backends. */
    public boolean isFile() {
        return this == YAML || this == JSON;
    }

    /** Parses either the constant name or the config spelling, ignoring case. */
    public static Optional<StorageType> parse(final String name) {
        // A null or unmatched name gives an empty Optional; trimming lets " h2 " match H2.
        if (name == null) {
            return Optional.empty();
        }
        final String clean = name.trim();
        // findFirst returns the earliest declared constant if two spellings ever coincide.
        return Arrays.stream(values())
                .filter(type -> type.name().equalsIgnoreCase(clean) || type.display.equalsIgnoreCase(clean))
                .findFirst();
    }

    /** Every accepted spelling, for error messages. */
    public static String names() {
        return Arrays.stream(values())
                .map(StorageType::display)
                .collect(Collectors.joining(", "));
    }
}
