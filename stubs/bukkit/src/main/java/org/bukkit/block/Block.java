// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.block;

import org.bukkit.Material;

/** A block in a world. */
public interface Block {

    Material getType();
}
