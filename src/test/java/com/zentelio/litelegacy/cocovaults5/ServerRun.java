package com.zentelio.litelegacy.cocovaults5;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The README start, for tests: a server folder with the built CocoVaults jar (and any other plug-in
 * jars) in plugins/, and the stand-in server run on it with console lines, as often as needed.
 */
public final class ServerRun {

    private final Path folder;
    private long tickMillis = 50;

    /**
     * Prepares the folder: the plug-in jars, and plugins/CocoVaults/Settings.yml holding the given YAML
     * with Update-Checker off.
     */
    public ServerRun(Path folder, String settings, Path... plugins) throws Exception {
        this.folder = folder;
        Path jar = Path.of(System.getProperty("cocovaults.jar"));
        Files.createDirectories(folder.resolve("plugins/CocoVaults"));
        Files.copy(jar, folder.resolve("plugins").resolve(jar.getFileName()));
        for (Path plugin : plugins) {
            Files.copy(plugin, folder.resolve("plugins").resolve(plugin.getFileName()));
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(settings);
        yaml.set("Plugin-Settings.Update-Checker", false);
        Files.writeString(folder.resolve("plugins/CocoVaults/Settings.yml"), yaml.saveToString());
    }

    public Path folder() {
        return folder;
    }

    /** Runs the server's ticks this long instead of 50 ms, for timers counted in many minutes. */
    public ServerRun tickMillis(long millis) {
        tickMillis = millis;
        return this;
    }

    /** Starts the server, types the lines and {@code stop}, and returns everything it printed. */
    public String run(String... lines) throws Exception {
        Path server = Path.of(System.getProperty("stubs.dir"), "server", "target", "server.jar");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.tick-ms=" + tickMillis, "-jar", server.toString(), folder.toString()).redirectErrorStream(true).start();
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", List.of(lines)) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("The server did not stop:\n" + output.getNow(""));
        }
        return output.get();
    }

    private static String read(InputStream out) {
        try {
            return new String(out.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
