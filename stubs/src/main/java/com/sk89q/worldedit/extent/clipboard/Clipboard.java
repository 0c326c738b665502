// Stand-in for the WorldEdit API (com.sk89q.worldedit.extent.clipboard.Clipboard): a box of blocks with an origin.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;

/** Blocks are addressed by their own positions between the minimum and maximum point; the origin is the paste point. */
public interface Clipboard extends Extent {
    /** Size on each axis. */
    BlockVector3 getDimensions();

    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();

    BlockVector3 getOrigin();

    void setOrigin(BlockVector3 origin);
}
