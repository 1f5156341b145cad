// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in's main class. The server hands it its name, files and logger before the subclass'
 * field initialisers run (see {@link #prepare}).
 */
public abstract class JavaPlugin implements Plugin {

    private static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final Logger logger;
    private boolean enabled;

    public JavaPlugin() {
        Object[] setup = PENDING.get();
        if (setup == null) {
            throw new IllegalStateException("JavaPlugin requires to be created by the server");
        }
        PENDING.remove();
        server = (Server) setup[0];
        description = (PluginDescriptionFile) setup[1];
        dataFolder = (File) setup[2];
        file = (File) setup[3];
        logger = (Logger) setup[4];
    }

    /** Called by the server on this thread just before it instantiates the plug-in's main class. */
    public static void prepare(Server server, PluginDescriptionFile description, File dataFolder, File jar,
                               Logger logger) {
        PENDING.set(new Object[]{server, description, dataFolder, jar, logger});
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the plug-in, calling onEnable or onDisable on a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** A file packed in the plug-in's own jar, or null. */
    public InputStream getResource(String name) {
        try {
            URLConnection connection = new URL("jar:" + file.toURI() + "!/" + name).openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException missing) {
            return null;
        }
    }

    /** The command this plug-in declares in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
