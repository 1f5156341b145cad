package com.zentelio.litelegacy.cocovaults5.util;

import org.tukaani.xz.XZInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Unpacks and loads the third-party dependencies bundled in the plugin jar.
 *
 * <p>Each library ships as an {@code .xz} file under {@code /libraries/}, listed in the
 * {@code libraries.properties} index. At runtime the plugin unpacks them, verifies each jar against
 * the SHA-256 pinned in the index, and loads them into dedicated class loaders.</p>
 */
public final class Libraries implements AutoCloseable {

    private static final String INDEX = "/libraries/libraries.properties";

    private final Path folder;
    /**
     * One loader per id, created once and cached. Access is guarded by the synchronized methods.
     */
    private final Map<String, URLClassLoader> loaders = new HashMap<>();
    private boolean closed;

    /**
     * Creates the dependency manager writing unpacked jars into {@code folder}.
     *
     * @param folder the directory unpacked library jars are placed in
     */
    public Libraries(Path folder) {
        this.folder = folder;
    }

    /**
     * Returns (loading on first use) a class loader with the named library on it.
     *
     * @param id the library id from the {@code libraries.properties} index
     * @return a class loader exposing the library's classes
     * @throws IOException when the library is not found, cannot be unpacked, or fails its SHA-256 check
     */
    public synchronized ClassLoader loader(String id) throws IOException {
        // After close, no new loaders are created, so none can outlive shutdown.
        if (this.closed) {
            throw new IllegalStateException("The libraries are closed");
        }

        URLClassLoader loader = this.loaders.get(id);

        if (loader != null) {
            return loader;
        }

        Path jar = unpack(id);
        // Parent the library on the platform loader, not the plugin loader, so jars the server already
        // ships cannot shadow the library's own classes.
        loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, jdkOnly());
        this.loaders.put(id, loader);
        return loader;
    }

    /**
     * The loader libraries are parented on, so server jars never shadow theirs: the platform loader
     * on Java 9+, the extension loader on 8.
     *
     * @return the platform (Java 9+) or extension (Java 8) class loader
     */
    private static ClassLoader jdkOnly() {
        try {
            // The reflective call keeps this compiling and running on Java 8, where
            // getPlatformClassLoader does not exist and the lookup throws.
            return (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
        } catch (ReflectiveOperationException e) {
            // On Java 8 the system loader's parent is the extension loader.
            return ClassLoader.getSystemClassLoader().getParent();
        }
    }

    /** Whether this plugin build ships the given library. */
    public static boolean packs(String id) {
        try {
            // The index is reread from the jar on every call. Any read failure counts as not
            // shipped.
            return index().getProperty(id) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unpacks {@code id} (if not already present) and verifies it against the pinned SHA-256.
     *
     * @param id the library id from the {@code libraries.properties} index
     * @return the verified unpacked jar on disk
     * @throws IOException when the library is missing or fails verification
     */
    Path unpack(String id) throws IOException {
        Properties index = index();
        String file = index.getProperty(id);
        // Both the file entry and its "<id>.sha256" entry are required.
        String sha256 = index.getProperty(id + ".sha256");

        if (file == null || sha256 == null) {
            throw new IOException("This build of the plugin does not include " + id);
        }

        // An existing jar is reused only when it still matches the pinned SHA-256; otherwise it is
        // unpacked again and re-verified.
        Path target = this.folder.resolve(file);

        // An existing jar is re-hashed on every load before reuse.
        if (Files.isRegularFile(target) && sha256.equals(sha256(target))) {
            return target;
        }

        Files.createDirectories(this.folder);
        // Writing to a .part file first means the target only ever receives content that passed
        // verification.
        Path part = this.folder.resolve(file + ".part");

        try (InputStream packed = resource("/libraries/" + file + ".xz");
             InputStream in = new XZInputStream(new BufferedInputStream(packed));
             OutputStream out = Files.newOutputStream(part)) {
            byte[] buffer = new byte[65536];
            int read;

            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
            // ends only at end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }

        // sha256 produces lowercase hex, so pinned values in the index must be lowercase to match.
        String actual = sha256(part);

        if (!sha256.equals(actual)) {
            // The rejected file is deleted so the next attempt extracts it afresh.
            Files.deleteIfExists(part);
            throw new IOException("The unpacked " + file + " is damaged (SHA-256 " + actual + ")");
        }

        // An interrupted extract leaves the .part behind, never the real jar.
        try {
            // An atomic move keeps readers from seeing a half-written jar. File systems without
            // atomic moves get a plain replace.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }

        return target;
    }

    /**
     * Reads the pinned {@code libraries.properties} index bundled in the plugin jar.
     *
     * @return the index mapping library ids to files and SHA-256s
     * @throws IOException when the index cannot be read
     */
    private static Properties index() throws IOException {
        Properties index = new Properties();

        try (InputStream in = resource(INDEX)) {
            index.load(in);
        }

        return index;
    }

    /**
     * Opens a bundled resource, failing loudly when a build forgot to package it.
     *
     * @param name the classpath resource path
     * @return a stream over the resource
     * @throws IOException when the resource is missing from the jar
     */
    private static InputStream resource(String name) throws IOException {
        InputStream in = Libraries.class.getResourceAsStream(name);

        if (in == null) {
            throw new IOException("Missing " + name + " in the plugin jar");
        }

        return in;
    }

    /**
     * Hex SHA-256 of a file, used to verify every jar.
     *
     * @param file the file to hash
     * @return the lowercase hex SHA-256
     * @throws IOException when the file cannot be read or the digest is unavailable
     */
    static String sha256(Path file) throws IOException {
        MessageDigest digest;

        try {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }

        byte[] buffer = new byte[65536];

        try (InputStream in = Files.newInputStream(file)) {
            int read;

            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder hex = new StringBuilder(64);

        for (byte b : digest.digest()) {
            // Each byte becomes two lowercase hex digits, high nibble first: 0x0A gives "0a". 32
            // bytes give 64 characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }

        return hex.toString();
    }

    @Override
    public synchronized void close() {
        this.closed = true;

        for (URLClassLoader loader : this.loaders.values()) {
            try {
                // A failing close does not stop the remaining loaders from closing.
                loader.close();
            } catch (IOException ignored) {
                // Best effort; keep closing the rest.
            }
        }

        this.loaders.clear();
    }
}
