package com.zentelio.litelegacy.cocovaults5.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The optional daily audit trail. Records who did what and when through a single worker thread;
 * files are named {@code audit-yyyy-MM-dd.log} and pruned after the retention window. When auditing
 * is disabled nothing is written.
 */
public final class AuditLog {

    /** The second-precision timestamp used in every audit line. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path dir;
    private final Logs logs;
    /**
     * A single thread keeps lines in the order they were submitted and keeps pruning from
     * overlapping a write. Being a daemon, it cannot hold the JVM open.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "CocoVaults-Audit");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Both flags are volatile because callers on any thread read them without locking.
     */
    private volatile boolean enabled = false;
    private volatile boolean ownerChanges = false;

    /**
     * Creates an audit log writing to the given directory.
     *
     * @param dir  the directory to write audit files into
     * @param logs the log sink for write failures
     */
    public AuditLog(Path dir, Logs logs) {
        this.dir = dir;
        this.logs = logs;
    }

    /**
     * Applies the configured retention and switches.
     *
     * @param enabled         whether auditing is on at all
     * @param ownerChanges    whether to also record vault ownership changes
     * @param retentionDays   how many days of audit files to keep
     */
    public void configure(boolean enabled, boolean ownerChanges, int retentionDays) {
        this.enabled = enabled;
        this.ownerChanges = ownerChanges;

        if (enabled) {
            // Pruning runs on the writer thread, once per configure call and only when enabled, so
            // it is serialised with writes.
            this.writer.execute(() -> prune(retentionDays));
        }
    }

    /**
     * Whether ownership changes should be audited.
     *
     * @return true when ownership-change auditing is on
     */
    public boolean logsOwnerChanges() {
        return this.enabled && this.ownerChanges;
    }

    /**
     * Appends one event line asynchronously.
     *
     * @param actor   who performed the action (name or console)
     * @param action  the action key (for example {@code vault.created})
     * @param details free-form detail text (may be null)
     */
    public void log(String actor, String action, String details) {
        if (!this.enabled) {
            return;
        }

        // The timestamp is taken when the event is logged, not when the queued write finally runs.
        String line = "[" + LocalDateTime.now().format(TIME) + "] " + actor + " " + action
                + (details == null || details.isEmpty() ? "" : " " + details) + System.lineSeparator();

        this.writer.execute(() -> {
            try {
                // The directory is recreated on every write, so a deleted folder comes back.
                Files.createDirectories(this.dir);
                // The file date is computed at write time. A line queued just before midnight can
                // land in the next day's file while its timestamp shows the earlier day.
                Path file = this.dir.resolve("audit-" + LocalDate.now() + ".log");

                // The file is opened and closed per line, so nothing stays buffered between
                // events.
                try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    out.write(line);
                }
            } catch (IOException e) {
                this.logs.warn("Could not write the audit log: " + e.getMessage());
            }
        });
    }

    /** Removes audit files older than the retention window. */
    private void prune(int retentionDays) {
        if (!Files.isDirectory(this.dir)) {
            return;
        }

        // With retentionDays 7, a file dated exactly 7 days ago is not before the cutoff and is
        // kept. Today's file plus the 7 before it survive.
        LocalDate cutoff = LocalDate.now().minusDays(retentionDays);

        try (DirectoryStream<Path> files = Files.newDirectoryStream(this.dir, "audit-*.log")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // After the 6-character "audit-" prefix, characters 6 to 15 are the yyyy-MM-dd
                // date.
                String date = name.substring(6, 16);

                try {
                    if (LocalDate.parse(date).isBefore(cutoff)) {
                        Files.deleteIfExists(file);
                    }
                } catch (RuntimeException ignored) {
                    // Not one of our audit files; leave it alone.
                }
            }
        } catch (IOException e) {
            this.logs.warn("Could not prune audit logs: " + e.getMessage());
        }
    }

    /** Flushes pending lines and stops the writer thread. */
    public void close() {
        // shutdown lets queued lines finish. Anything still pending after 5 seconds is abandoned
        // with the daemon thread.
        this.writer.shutdown();

        try {
            this.writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
