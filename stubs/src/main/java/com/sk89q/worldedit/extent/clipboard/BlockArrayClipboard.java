// Stand-in for the WorldEdit API (com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard): a clipboard in memory.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;

/** One array slot per block of the region, air until set; the origin starts at the minimum point. */
public final class BlockArrayClipboard implements Clipboard {
    private final BlockVector3 min;
    private final BlockVector3 max;
    private final BlockVector3 size;
    /**
     * Only block states are kept here, one slot per block, while WorldEdit's BlockArrayClipboard
     * also holds biomes and entities.
     */
    private final BlockState[] blocks;
    private BlockVector3 origin;

    public BlockArrayClipboard(Region region) {
        min = region.getMinimumPoint();
        max = region.getMaximumPoint();
        size = max.subtract(min).add(1, 1, 1);
        long volume = (long) size.x() * size.y() * size.z();
        if (volume > Integer.MAX_VALUE - 8) throw new IllegalArgumentException("Clipboard of " + volume + " blocks is too large");
        blocks = new BlockState[(int) volume];
        origin = min;
    }

    private int index(BlockVector3 p) {
        int x = p.x() - min.x(), y = p.y() - min.y(), z = p.z() - min.z();
        if (x < 0 || y < 0 || z < 0 || x >= size.x() || y >= size.y() || z >= size.z()) return -1;
        return x + z * size.x() + y * size.x() * size.z();
    }

    @Override
    public BlockState getBlock(BlockVector3 position) {
        int i = index(position);
        return i < 0 || blocks[i] == null ? BlockState.AIR : blocks[i];
    }

    @Override
    public boolean setBlock(BlockVector3 position, BlockState block) {
        int i = index(position);
        if (i < 0) return false;
        blocks[i] = block;
        return true;
    }

    @Override
    public BlockVector3 getDimensions() {
        return size;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return max;
    }

    @Override
    public BlockVector3 getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(BlockVector3 origin) {
        this.origin = origin;
    }
}
