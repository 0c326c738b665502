// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): the server's loaded plugins.
package org.bukkit.plugin;

public interface PluginManager {
    /** The loaded plugin of that name, or null. */
    Plugin getPlugin(String name);
}
