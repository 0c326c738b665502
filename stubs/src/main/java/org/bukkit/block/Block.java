// Stand-in for the Bukkit API (org.bukkit.block.Block): one block position in a world.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface Block {
    BlockData getBlockData();

    void setBlockData(BlockData data);
}
