// Stand-in for the WorldEdit API (com.sk89q.worldedit.function.operation.ForwardExtentCopy): copies a region.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

/** Each block of the region in the source goes to the destination at to + (position - region minimum). */
public final class ForwardExtentCopy implements Operation {
    private final Extent source;
    private final Region region;
    private final Extent destination;
    private final BlockVector3 to;

    public ForwardExtentCopy(Extent source, Region region, Extent destination, BlockVector3 to) {
        this.source = source;
        this.region = region;
        this.destination = destination;
        this.to = to;
    }

    /** The stand-in worlds have no entities, so there are none to copy either way. */
    public void setCopyingEntities(boolean copyingEntities) {
    }

    @Override
    public Operation resume() {
        BlockVector3 min = region.getMinimumPoint(), max = region.getMaximumPoint();
        for (int y = min.y(); y <= max.y(); y++) {
            for (int z = min.z(); z <= max.z(); z++) {
                for (int x = min.x(); x <= max.x(); x++) {
                    BlockVector3 p = BlockVector3.at(x, y, z);
                    destination.setBlock(to.add(p.subtract(min)), source.getBlock(p));
                }
            }
        }
        return null;
    }
}
