package com.zentelio.litelegacy.cocovaults5.storage;

/**
 * Another server wrote the vault since it was read.
 */
public final class VersionConflictException extends Exception {

    public VersionConflictException(final String vault, final long expected, final long actual) {
        // A negative actual version is shown as "deleted", so pass -1 when the stored vault no
        // longer exists.
        super("Vault " + vault + " changed in storage (expected v" + expected + ", found "
            + (actual < 0 ? "deleted" : "v" + actual) + ")");
    }
}
