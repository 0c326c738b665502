// Stand-in for the WorldEdit API (com.sk89q.worldedit.world.block.BlockState): a block state by its text.
package com.sk89q.worldedit.world.block;

import java.util.Set;

/** The state text as the game writes it, e.g. "minecraft:oak_stairs[facing=east,half=bottom]". */
public final class BlockState {
    public static final BlockState AIR = new BlockState("minecraft:air");
    private static final Set<String> AIRS = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    private final String text;

    private BlockState(String text) {
        this.text = text;
    }

    /** Stand-in only: the state of that text ("stone" means "minecraft:stone"). */
    public static BlockState of(String text) {
        return new BlockState(text.contains(":") ? text : "minecraft:" + text);
    }

    public String getAsString() {
        return text;
    }

    /** Stand-in only: whether the block is one of the air blocks. */
    public boolean isAir() {
        return AIRS.contains(text);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
