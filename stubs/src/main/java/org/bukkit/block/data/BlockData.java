// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData): a block state.
package org.bukkit.block.data;

public interface BlockData {
    /** The state as text, e.g. "minecraft:oak_stairs[facing=east]". */
    String getAsString();
}
