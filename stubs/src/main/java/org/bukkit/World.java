// Stand-in for the Bukkit API (org.bukkit.World): a loaded world with its blocks.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    /** The lowest block y (inclusive). */
    int getMinHeight();

    /** The height limit (exclusive). */
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);
}
