// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();
}
