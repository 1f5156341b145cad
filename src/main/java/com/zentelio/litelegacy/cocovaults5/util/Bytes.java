package com.zentelio.litelegacy.cocovaults5.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Small text and byte helpers. */
public final class Bytes {

    private Bytes() {
    }

    /** Whether the text is null, empty or only whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The whole file as UTF-8 text. */
    public static String readString(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /** Everything left in the stream; the stream is not closed. */
    public static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
