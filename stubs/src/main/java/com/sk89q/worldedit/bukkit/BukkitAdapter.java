// Stand-in for the WorldEdit API (com.sk89q.worldedit.bukkit.BukkitAdapter): Bukkit objects as WorldEdit ones.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

import org.bukkit.Bukkit;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    /** The Bukkit world's blocks through WorldEdit; positions outside its height hold nothing. */
    public static World adapt(org.bukkit.World world) {
        return new World() {
            @Override
            public BlockState getBlock(BlockVector3 p) {
                return BlockState.of(world.getBlockAt(p.getX(), p.getY(), p.getZ()).getBlockData().getAsString());
            }

            @Override
            public boolean setBlock(BlockVector3 p, BlockState block) {
                if (p.getY() < world.getMinHeight() || p.getY() >= world.getMaxHeight()) return false;
                world.getBlockAt(p.getX(), p.getY(), p.getZ()).setBlockData(Bukkit.createBlockData(block.getAsString()));
                return true;
            }
        };
    }
}
