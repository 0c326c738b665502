// Stand-in for the WorldEdit API (com.sk89q.worldedit.extent.Extent): something that holds blocks.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

public interface Extent {
    BlockState getBlock(BlockVector3 position);

    /** False when the position cannot hold a block (outside the extent). */
    boolean setBlock(BlockVector3 position, BlockState block);
}
