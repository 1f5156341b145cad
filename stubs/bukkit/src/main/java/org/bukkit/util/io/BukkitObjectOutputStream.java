// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java object stream for Bukkit objects; items are plain serializable objects here.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
