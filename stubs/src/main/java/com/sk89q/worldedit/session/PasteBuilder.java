// Stand-in for the WorldEdit API (com.sk89q.worldedit.session.PasteBuilder): a paste of a held clipboard.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.Transform;
import com.sk89q.worldedit.world.block.BlockState;

/**
 * Each clipboard block goes to to + transform(position - origin), rounded to whole blocks. Block states are placed
 * as they are (a rotation turns positions, not the facing of stairs and the like).
 */
public final class PasteBuilder {
    private final Clipboard clipboard;
    private final Transform transform;
    private final Extent target;
    private BlockVector3 to = BlockVector3.at(0, 0, 0);
    private boolean ignoreAirBlocks;

    PasteBuilder(Clipboard clipboard, Transform transform, Extent target) {
        this.clipboard = clipboard;
        this.transform = transform;
        this.target = target;
    }

    public PasteBuilder to(BlockVector3 to) {
        this.to = to;
        return this;
    }

    /** True leaves the target's blocks where the clipboard holds air. */
    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) {
        this.ignoreAirBlocks = ignoreAirBlocks;
        return this;
    }

    /** The stand-in clipboards hold no entities, so there are none to copy either way. */
    public PasteBuilder copyEntities(boolean copyEntities) {
        return this;
    }

    public Operation build() {
        return () -> {
            BlockVector3 min = clipboard.getMinimumPoint(), max = clipboard.getMaximumPoint(), origin = clipboard.getOrigin();
            for (int y = min.y(); y <= max.y(); y++) {
                for (int z = min.z(); z <= max.z(); z++) {
                    for (int x = min.x(); x <= max.x(); x++) {
                        BlockState block = clipboard.getBlock(BlockVector3.at(x, y, z));
                        if (ignoreAirBlocks && block.isAir()) continue;
                        Vector3 p = transform.apply(Vector3.at(x - origin.x(), y - origin.y(), z - origin.z()));
                        target.setBlock(to.add((int) Math.round(p.x()), (int) Math.round(p.y()), (int) Math.round(p.z())), block);
                    }
                }
            }
            return null;
        };
    }
}
