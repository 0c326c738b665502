// Stand-in for the WorldEdit API (com.sk89q.worldedit.math.BlockVector3): a block position or size.
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {
    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public BlockVector3 add(int dx, int dy, int dz) {
        return new BlockVector3(x + dx, y + dy, z + dz);
    }

    public BlockVector3 add(BlockVector3 other) {
        return add(other.x, other.y, other.z);
    }

    public BlockVector3 subtract(BlockVector3 other) {
        return add(-other.x, -other.y, -other.z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }
}
