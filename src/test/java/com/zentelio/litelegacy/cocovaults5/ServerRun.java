package com.zentelio.litelegacy.cocovaults5;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The README start, for tests: a server folder with the built CocoVaults jar (and any other plug-in
 * jars) in plugins/, and the stand-in server run on it with console lines, as often as needed.
 */
public final class ServerRun {

    /** The UUID the stand-in server gives Steve (offline mode). */
    public static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
    /**
     * This is flow-style YAML. A cooldown of 0 lets a test close and reopen a vault at once.
     */
    public static final String NO_COOLDOWN = "Plugin-Settings: {Vault-Settings: {Open-Cooldown: 0}}";

    private final Path folder;
    /**
     * Only start() reads this, as a system property, so a change affects runs started afterwards.
     */
    private long tickMillis = 50;

    /**
     * Prepares the folder: the plug-in jars, and plugins/CocoVaults/Settings.yml holding the given YAML
     * with Update-Checker off.
     */
    public ServerRun(Path folder, String settings, Path... plugins) throws Exception {
        this.folder = folder;
        Path jar = Path.of(System.getProperty("cocovaults.jar"));
        Files.createDirectories(folder.resolve("plugins/CocoVaults"));
        // There is no REPLACE_EXISTING, so a second ServerRun on the same folder fails here with
        // FileAlreadyExistsException.
        Files.copy(jar, folder.resolve("plugins").resolve(jar.getFileName()));
        for (Path plugin : plugins) {
            Files.copy(plugin, folder.resolve("plugins").resolve(plugin.getFileName()));
        }
        // The settings are loaded and saved back rather than appended to, so Update-Checker lands
        // inside an existing Plugin-Settings map instead of a second one. With no settings, the
        // file holds only that key.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(settings);
        yaml.set("Plugin-Settings.Update-Checker", false);
        Files.writeString(folder.resolve("plugins/CocoVaults/Settings.yml"), yaml.saveToString());
    }

    /** A jar built in stubs/: the stand-in server, PlaceholderAPI or a donor plug-in. */
    public static Path stub(String module, String jar) {
        // Expects the stubs.dir property to point at the folder that holds each module's target/
        // output.
        return Path.of(System.getProperty("stubs.dir"), module, "target", jar);
    }

    /** Runs the server's ticks this long instead of 50 ms, for timers counted in many minutes. */
    public ServerRun tickMillis(long millis) {
        tickMillis = millis;
        return this;
    }

    /** Starts the server, types the lines and {@code stop}, and returns everything it printed. */
    public String run(String... lines) throws Exception {
        Process process = start();
        // Output is drained on another thread before writing, so the server never stalls on a full
        // output pipe while the lines are still being sent.
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
        try (OutputStream in = process.getOutputStream()) {
            // Closing the stream after "stop" gives the server end of input.
            in.write((String.join("\n", List.of(lines)) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        // On a timeout the reader has usually not finished, so getNow may put nothing of the
        // output into the message.
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("The server did not stop:\n" + output.getNow(""));
        }
        return output.get();
    }

    /** As {@link #run}, but once the first lines have run it edits Settings.yml, then types the rest. */
    public String runChangingSettings(List<String> first, String from, String to, List<String> then) throws Exception {
        Process process = start();
        // A StringBuffer is used because the reader thread appends while this thread reads it for
        // assertion messages.
        StringBuffer out = new StringBuffer();
        CountDownLatch ran = new CountDownLatch(1);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(line -> {
                    out.append(line).append('\n');
                    // The server echoes each typed line after "> ", so the echo of "wait 1" means
                    // every line in first has been reached.
                    if (line.equals("> wait 1")) {
                        ran.countDown();
                    }
                }));
        reader.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", first) + "\nwait 1\n").getBytes(StandardCharsets.UTF_8));
            // Flushed so the first lines reach the server before the wait on the latch. Bytes left
            // in the buffer would hold the latch at 1 until the timeout.
            in.flush();
            assertTrue(ran.await(2, TimeUnit.MINUTES), out.toString());
            // The file is edited while the server still runs, before the remaining lines are sent.
            setting(from, to);
            in.write((String.join("\n", then) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(process.waitFor(3, TimeUnit.MINUTES), out.toString());
        // Joined so the last lines are in out before it is returned.
        reader.join();
        return out.toString();
    }

    /** Replaces a line of plugins/CocoVaults/Settings.yml, which must hold it. */
    public void setting(String from, String to) throws Exception {
        Path file = folder.resolve("plugins/CocoVaults/Settings.yml");
        String text = Files.readString(file);
        // This fails when from is absent instead of leaving the file as it was. replace changes
        // every occurrence, not just the first.
        assertTrue(text.contains(from), text);
        Files.writeString(file, text.replace(from, to));
    }

    /** The files in plugins/CocoVaults/{@code dir} whose names match, in name order. */
    public List<Path> files(String dir, String name) throws Exception {
        // The name must match as a whole regex, so a prefix needs ".*". A missing dir throws
        // NoSuchFileException.
        try (Stream<Path> files = Files.list(folder.resolve("plugins/CocoVaults").resolve(dir))) {
            return files.filter(file -> file.getFileName().toString().matches(name)).sorted().toList();
        }
    }

    /** Asserts that the output holds the parts in this order. */
    public static void inOrder(String out, String... parts) {
        // Each search starts after the previous match, so a part given twice needs two
        // occurrences: inOrder("a b", "a", "a") fails.
        int at = 0;
        for (String part : parts) {
            int found = out.indexOf(part, at);
            assertTrue(found >= 0, "Missing, in this order: " + part + "\n" + out);
            at = found + part.length();
        }
    }

    /** How often the text appears in the output. */
    public static int count(String out, String text) {
        // The -1 limit keeps trailing empty strings, so a match at the very end counts: "x,x"
        // split on "x" gives 3 pieces, a count of 2.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    private Process start() throws IOException {
        // The server runs on the same Java as the tests. stderr is merged so its exceptions appear
        // in the returned output.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.tick-ms=" + tickMillis, "-jar", stub("server", "server.jar").toString(), folder.toString())
                .redirectErrorStream(true).start();
    }

    private static String read(InputStream out) {
        try {
            // Blocks until the process closes its output, so run() gets the whole log.
            return new String(out.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
