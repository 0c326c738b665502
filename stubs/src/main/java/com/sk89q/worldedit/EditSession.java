// Stand-in for the WorldEdit API (com.sk89q.worldedit.EditSession): block reads and writes on one world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

/** Writes go straight to the world (no buffer, no history); close has nothing left to flush. */
public final class EditSession implements Extent, AutoCloseable {
    private final World world;

    EditSession(World world) {
        this.world = world;
    }

    @Override
    public BlockState getBlock(BlockVector3 position) {
        return world.getBlock(position);
    }

    @Override
    public boolean setBlock(BlockVector3 position, BlockState block) {
        return world.setBlock(position, block);
    }

    @Override
    public void close() {
    }
}
