/*
 * Maps each vault to one file at <root>/<owner uuid>/vault_<number>.<extension> and implements
 * every Storage operation over that layout, leaving only text encoding and decoding to subclasses.
 * Loading, listing and visiting all go through read, which turns any read or decode failure into
 * an IOException naming the file relative to root. Bulk operations find owners through
 * subdirectories whose names are canonical UUIDs, and vaults through file names matching the
 * shared pattern, so stray files are skipped. Saves go through an atomic write helper, and delete
 * and clear remove an owner directory once it is empty.
 */
package com.zentelio.litelegacy.cocovaults5.storage.file;

import com.zentelio.litelegacy.cocovaults5.storage.Storage;
import com.zentelio.litelegacy.cocovaults5.storage.VaultRecord;
import com.zentelio.litelegacy.cocovaults5.util.AtomicFiles;
import com.zentelio.litelegacy.cocovaults5.util.Bytes;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Common directory layout shared by the YAML and JSON backends. */
public abstract class FileStorage implements Storage {

    private final Path root;
    private final Pattern fileName;
    private final String extension;

    protected FileStorage(final Path root, final String extension) {
        this.root = root;
        this.extension = extension;
        // The extension is quoted so its characters match literally, and group 1 captures the
        // digits; for extension json, vault_12.json yields 12.
        this.fileName = Pattern.compile("vault_(\\d+)\\." + Pattern.quote(extension));
    }

    /** Parses one vault file; {@code fileTime} supplies last_modified when the file lacks it. */
    protected abstract VaultRecord decode(UUID owner, int number, String content, long fileTime) throws Exception;

    /** Serialises a record. */
    protected abstract String encode(VaultRecord record) throws Exception;

    @Override
    public void open() throws IOException {
        Files.createDirectories(root);
    }

    @Override
    public void close() {
        // Nothing to release.
    }

    public Path root() {
        return root;
    }

    private Path path(final UUID owner, final int number) {
        return root.resolve(owner.toString()).resolve("vault_" + number + "." + extension);
    }

    @Override
    public VaultRecord load(final UUID owner, final int number) throws Exception {
        final Path path = path(owner, number);
        // A missing file means the vault was never saved, so null is returned instead of an error;
        // a directory at that path also counts as missing.
        if (!Files.isRegularFile(path)) {
            return null;
        }
        return read(owner, number, path);
    }

    private VaultRecord read(final UUID owner, final int number, final Path path) throws Exception {
        try {
            final String content = Bytes.readString(path);
            // The file's modification time is passed so a decoder can fill last_modified when the
            // content lacks it.
            return decode(owner, number, content, Files.getLastModifiedTime(path).toMillis());
        } catch (final Exception e) {
            // The cause is kept, and the message gains the path relative to root, e.g.
            // <uuid>/vault_3.yml, so every read or parse failure reaches callers as an
            // IOException.
            throw new IOException("Unreadable vault file " + root.relativize(path) + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void save(final VaultRecord record, final long expectedVersion) throws Exception {
        // File stores do not check the expected version.
        AtomicFiles.write(path(record.owner(), record.number()), encode(record));
    }

    @Override
    public boolean delete(final UUID owner, final int number) throws IOException {
        final Path path = path(owner, number);
        final boolean deleted = Files.deleteIfExists(path);
        // Runs even when no file was deleted; any failure while listing or removing the parent is
        // swallowed, so the result reflects only the vault file.
        deleteIfEmpty(path.getParent());
        return deleted;
    }

    @Override
    public List<VaultRecord> list(final UUID owner) throws Exception {
        final List<VaultRecord> records = new ArrayList<>();
        final Path dir = root.resolve(owner.toString());
        if (!Files.isDirectory(dir)) {
            return records;
        }
        // Each file is fully read and decoded before summary() drops its payload, so one
        // unreadable file makes the whole listing throw.
        for (final Path file : vaultFiles(dir)) {
            records.add(read(owner, number(file), file).summary());
        }
        // Directory stream order is unspecified, so the results are sorted by vault number.
        records.sort(Comparator.comparingInt(VaultRecord::number));
        return records;
    }

    @Override
    public void forEach(final RecordVisitor visitor) throws Exception {
        for (final Path dir : ownerDirs()) {
            // ownerDirs returns only names in canonical UUID form, so this parse does not throw.
            final UUID owner = UUID.fromString(dir.getFileName().toString());
            for (final Path file : vaultFiles(dir)) {
                visitor.visit(read(owner, number(file), file));
            }
        }
    }

    @Override
    public long count() throws IOException {
        long total = 0;
        for (final Path dir : ownerDirs()) {
            // Counts matching file names without opening them, so unreadable vault files are still
            // counted.
            total += vaultFiles(dir).size();
        }
        return total;
    }

    @Override
    public void clear() throws IOException {
        for (final Path dir : ownerDirs()) {
            for (final Path file : vaultFiles(dir)) {
                Files.deleteIfExists(file);
            }
            // The owner directory is removed only when nothing is left in it; an unrelated file
            // keeps it in place.
            deleteIfEmpty(dir);
        }
    }

    private List<Path> ownerDirs() throws IOException {
        final List<Path> dirs = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return dirs;
        }
        // The filter keeps only subdirectories, so plain files directly under root are ignored.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, Files::isDirectory)) {
            for (final Path dir : stream) {
                final String name = dir.getFileName().toString();
                if (isUuid(name)) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    private List<Path> vaultFiles(final Path dir) throws IOException {
        final List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (final Path file : stream) {
                if (fileName.matcher(file.getFileName().toString()).matches()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private int number(final Path file) {
        final Matcher matcher = fileName.matcher(file.getFileName().toString());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(file.toString());
        }
        // A digit run beyond int range makes parseInt throw NumberFormatException, which stops
        // list or forEach.
        return Integer.parseInt(matcher.group(1));
    }

    private static void deleteIfEmpty(final Path dir) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            if (!stream.iterator().hasNext()) {
                Files.delete(dir);
            }
        } catch (final IOException ignored) {
            // Leave the directory in place; a partial cleanup is harmless.
        }
    }

    private static boolean isUuid(final String value) {
        try {
            UUID.fromString(value);
            // UUID.fromString also accepts some shorter, non-canonical spellings, so the length
            // check keeps only the 36-character form that owner.toString() produces in path().
            return value.length() == 36;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }
}
