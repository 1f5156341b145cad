// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/**
 * Meta of an item that carries a block's state, such as a shulker box.
 */
public interface BlockStateMeta extends ItemMeta {

    boolean hasBlockState();

    BlockState getBlockState();
}
