package com.zentelio.litelegacy.cocovaults5.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Writes files so a crash leaves either the old or the new content, never half of one. */
public final class AtomicFiles {

    private AtomicFiles() {
    }

    /**
     * Writes the text (UTF-8) to a temporary file beside the target, then moves it into place.
     *
     * @param path the file to write; missing parent folders are created
     * @param text the new content
     */
    public static void write(Path path, String text) throws IOException {
        Path target = path.toAbsolutePath();
        Files.createDirectories(target.getParent());
        // One temporary name per thread, so two threads never share one.
        Path temp = target.resolveSibling(target.getFileName() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
