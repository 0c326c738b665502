// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;

/** A plugin is also the executor of the commands its plugin.yml declares. */
public interface Plugin extends CommandExecutor {
    String getName();

    /** plugins/&lt;name&gt;/ */
    File getDataFolder();

    Logger getLogger();

    Server getServer();

    void onEnable();

    void onDisable();
}
