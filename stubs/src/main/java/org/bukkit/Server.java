// Stand-in for the Bukkit API (org.bukkit.Server): the running game server.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    /** The loaded world of that name, or null. */
    World getWorld(String name);

    /** A block state from its text, e.g. "minecraft:stone" or "oak_stairs[facing=east]". */
    BlockData createBlockData(String data);
}
