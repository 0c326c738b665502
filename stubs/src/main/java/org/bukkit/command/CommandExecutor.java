// Stand-in for the Bukkit API (org.bukkit.command.CommandExecutor): runs a plugin command.
package org.bukkit.command;

public interface CommandExecutor {
    /** Called on the server's main thread; false means the command was misused. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
