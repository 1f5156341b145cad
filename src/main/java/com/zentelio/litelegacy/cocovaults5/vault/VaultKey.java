/*
 * Identifies one vault page by owner UUID and page number. The constructor rejects a null owner or
 * a number below 1, so every key that is compared or hashed here holds both values.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

import java.util.Objects;
import java.util.UUID;

/** Immutable identity of one numbered storage page. */
public final class VaultKey {
    private final UUID owner;
    private final int number;

    public VaultKey(UUID owner, int number) {
        this.owner = Objects.requireNonNull(owner, "owner");
        if (number < 1) {
            throw new IllegalArgumentException("Vault numbers start at 1: " + number);
        }
        this.number = number;
    }

    public UUID owner() {
        return owner;
    }

    public int number() {
        return number;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VaultKey)) return false;
        VaultKey key = (VaultKey) other;
        return number == key.number && owner.equals(key.owner);
    }

    @Override
    public int hashCode() {
        // Keys that are equal under equals share owner and number, so they always hash alike, as
        // hash maps require.
        return 31 * owner.hashCode() + number;
    }

    @Override
    public String toString() {
        return owner + ":" + number;
    }
}
