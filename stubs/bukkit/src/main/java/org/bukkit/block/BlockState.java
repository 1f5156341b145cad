// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.block;

/** A captured state of a block (what BlockStateMeta carries). */
public interface BlockState {
}
