// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads what {@link BukkitObjectOutputStream} wrote.
 */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
