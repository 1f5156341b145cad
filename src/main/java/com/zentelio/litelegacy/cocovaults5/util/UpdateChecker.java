package com.zentelio.litelegacy.cocovaults5.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Checks the SpigotMC resource for a newer version so the console can tell the admin. Purely
 * advisory: runs asynchronously and only sends a GET for the version string.
 */
public final class UpdateChecker {

    private final int resourceId;
    private volatile String latest;

    /**
     * Creates a checker for the given SpigotMC resource id.
     *
     * @param resourceId the SpigotMC resource id to check
     */
    public UpdateChecker(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Fetches the latest published version. Completes with {@code null} on any failure: an update check
     * must never produce a visible error for the admin.
     *
     * @param current the plugin's running version
     * @return a future completing with the newer version, or null when current or unknown
     */
    public CompletableFuture<String> check(String current) {
        // Without an explicit executor, supplyAsync runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource="
                        + this.resourceId).openConnection();
                // 5 s connect and read timeouts bound how long a pool thread can block.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "CocoVaults");

                // Any status other than 200 counts as unknown, not as an error.
                if (connection.getResponseCode() != 200) {
                    return null;
                }

                String remote;

                try (InputStream in = connection.getInputStream()) {
                    remote = new String(Bytes.readAll(in), StandardCharsets.UTF_8).trim();
                }

                // Anything empty or longer than a plausible version string is treated as unknown.
                if (remote.isEmpty() || remote.length() > 32) {
                    return null;
                }

                // latest is stored even when it is not newer, so latest() can equal the running
                // version.
                this.latest = remote;
                // Only a strictly newer remote version is reported. Equal or older gives null.
                return Versions.compare(remote, current) > 0 ? remote : null;
            } catch (Exception ignored) {
                // Every failure, including a bad URL, network and read errors, or comparison
                // errors, becomes null.
                return null;
            } finally {
                if (connection != null) {
                    // disconnect runs on every path, including early returns.
                    connection.disconnect();
                }
            }
        });
    }

    /** Whatever {@link #check} last learned. */
    public String latest() {
        return this.latest;
    }
}
