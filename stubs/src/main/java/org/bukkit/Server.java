// Stand-in for the Bukkit API (org.bukkit.Server): the running game server.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.util.Collection;

public interface Server {
    PluginManager getPluginManager();

    /** The loaded world of that name, or null. */
    World getWorld(String name);

    /** A block state from its text, e.g. "minecraft:stone" or "oak_stairs[facing=east]". */
    BlockData createBlockData(String data);

    /** The console, which gets the replies of the commands it runs in the server log. */
    CommandSender getConsoleSender();

    /** Runs a command line as the sender; false if no such command. Main thread only. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Stops the server, as the "stop" command does. */
    void shutdown();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();
}
