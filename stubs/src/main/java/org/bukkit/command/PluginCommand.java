// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): a command a plugin declares in its plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** Runs through its plugin's onCommand. */
public final class PluginCommand extends Command {
    private final Plugin owner;

    /** Made by the server from the plugin.yml "commands:" section. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }
}
