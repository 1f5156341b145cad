// Working replacement for NBT-API, which no registry serves, written from CocoVaults' callers.
package de.tr7zw.changeme.nbtapi.utils;

import java.util.logging.Logger;

/** NBT-API's start-up switches. This replacement has no metrics, update check, version check or log output. */
public final class MinecraftVersion {

    private MinecraftVersion() {
    }

    public static void disableBStats() {
    }

    public static void disableUpdateCheck() {
    }

    public static void disablePackageWarning() {
    }

    public static void replaceLogger(Logger logger) {
    }
}
