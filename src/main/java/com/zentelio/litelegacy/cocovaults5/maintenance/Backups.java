package com.zentelio.litelegacy.cocovaults5.maintenance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentelio.litelegacy.cocovaults5.storage.Storage;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Backup archives as <b>gzipped JSON Lines</b>. Line 1 is a self-describing header
 * ({@code {"format": "cocovaults-backup", "version": 1, "created": ..., "source": ...}}),
 * every further line one vault.
 *
 * <p>Name: {@code <label>-<yyyy-MM-dd_HH-mm-ss>.cvbackup.gz} in the server's local time,
 * with a counter appended when the name is already taken. Storage exports are written to
 * a temp file and moved into place, so a failed export leaves no broken archive behind.</p>
 */
public final class Backups {

    public static final String EXTENSION = ".cvbackup.gz";

    private final Path dir;

    public Backups(Path dir) {
        this.dir = dir;
    }

    public Path dir() {
        return dir;
    }

    /** Count + resulting file. */
    public static final class Result {
        private final Path file;
        private final long count;

        public Result(Path file, long count) {
            this.file = file;
            this.count = count;
        }

        public Path file() {
            return file;
        }

        public long count() {
            return count;
        }
    }

    /**
     * Streams records out of a storage into a new archive, one vault at a time. Performs
     * file I/O. On failure the temp file is deleted and the exception is rethrown.
     *
     * @param label  file-name prefix
     * @param filter include/exclude predicate
     */
    public Result export(Storage storage, String label, Predicate<VaultRecord> filter) throws Exception {
        Files.createDirectories(dir);
        Path target = newFile(label);
        // The temp file sits next to the target, so the final move stays within the backup
        // directory.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        // The counter lives in an array because the lambda can only capture effectively final
        // locals.
        long[] count = {0};
        try (BufferedWriter out = writer(tmp)) {
            header(out, storage.type().display());
            storage.forEach(record -> {
                if (filter.test(record)) {
                    write(out, record);
                    count[0]++;
                }
            });
        } catch (Exception error) {
            // Try-with-resources has already closed the writer when this runs, so the partial temp
            // file can be deleted.
            Files.deleteIfExists(tmp);
            throw error;
        }
        // The move happens only after the writer is closed and the gzip trailer is written, so the
        // archive never appears half-finished under its final name.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return new Result(target, count[0]);
    }

    /**
     * Writes an archive from already loaded records. Performs file I/O.
     */
    public Result export(List<VaultRecord> records, String label, String source) throws IOException {
        Files.createDirectories(dir);
        Path target = newFile(label);
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try (BufferedWriter out = writer(tmp)) {
            header(out, source);
            for (VaultRecord record : records) {
                write(out, record);
            }
        } catch (Exception error) {
            Files.deleteIfExists(tmp);
            throw error;
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return new Result(target, records.size());
    }

    /** Streams an archive's records into a visitor, line by line. */
    public void read(Path file, Storage.RecordVisitor visitor) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
            new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonObject json = JsonParser.parseString(line).getAsJsonObject();
                // Any line carrying "format" is skipped as a header, wherever it appears.
                if (json.has("format")) continue; // header
                // If owner, number, size, modified, items or version is missing, this throws and
                // ends the read.
                visitor.visit(new VaultRecord(
                    UUID.fromString(json.get("owner").getAsString()),
                    json.get("number").getAsInt(),
                    json.get("size").getAsInt(),
                    string(json, "data"),
                    string(json, "name"),
                    string(json, "icon"),
                    json.get("modified").getAsLong(),
                    json.get("items").getAsInt(),
                    json.get("version").getAsLong()));
            }
        }
    }

    /** Archives in the backup directory, newest first. A missing directory lists as empty. */
    public List<Path> list() throws IOException {
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(dir)) return files;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*" + EXTENSION)) {
            for (Path path : stream) files.add(path);
        }
        // A file whose time cannot be read sorts as 0, so it ends up last.
        files.sort(Comparator.comparing((Path p) -> {
            try {
                return Files.getLastModifiedTime(p).toMillis();
            } catch (IOException e) {
                return 0L;
            }
        }).reversed());
        return files;
    }

    /** Resolves a backup by name (with or without extension, case-insensitive), or null. */
    public Path find(String name) throws IOException {
        for (Path file : list()) {
            String fileName = file.getFileName().toString();
            if (fileName.equalsIgnoreCase(name) || fileName.equalsIgnoreCase(name + EXTENSION)) {
                return file;
            }
        }
        return null;
    }

    /** Deletes all but the newest {@code keep} archives with the given label prefix. */
    public void prune(String label, int keep) throws IOException {
        // The label is followed directly by the stamp, so label "auto" does not match archives
        // labelled "auto-old".
        Pattern own = Pattern.compile(Pattern.quote(label)
                + "-\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}(-\\d+)?" + Pattern.quote(EXTENSION));
        int seen = 0;
        for (Path file : list()) {
            if (!own.matcher(file.getFileName().toString()).matches()) continue;
            // A keep of 0 or less deletes every matching archive.
            if (++seen <= keep) continue;
            Files.deleteIfExists(file);
        }
    }

    private Path newFile(String label) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        Path target = dir.resolve(label + "-" + stamp + EXTENSION);
        // The first clash in the same second gets "-2" appended, the next one "-3".
        int i = 2; // second export in the same second
        while (Files.exists(target)) {
            target = dir.resolve(label + "-" + stamp + "-" + i + EXTENSION);
            i++;
        }
        return target;
    }

    private static BufferedWriter writer(Path file) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(
            new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8));
    }

    private static void header(BufferedWriter out, String source) throws IOException {
        JsonObject header = new JsonObject();
        header.addProperty("format", "cocovaults-backup");
        header.addProperty("version", 1);
        header.addProperty("created", System.currentTimeMillis());
        header.addProperty("source", source);
        out.write(header.toString());
        out.newLine();
    }

    private static void write(BufferedWriter out, VaultRecord record) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("owner", record.owner().toString());
        json.addProperty("number", record.number());
        json.addProperty("size", record.size());
        // A null data field is written as "" and reads back as "", whereas a null name or icon is
        // omitted and reads back as null.
        json.addProperty("data", record.data() == null ? "" : record.data());
        if (record.name() != null) json.addProperty("name", record.name());
        if (record.icon() != null) json.addProperty("icon", record.icon());
        json.addProperty("modified", record.lastModified());
        json.addProperty("items", record.itemCount());
        json.addProperty("version", record.version());
        out.write(json.toString());
        out.newLine();
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
