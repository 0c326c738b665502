// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): a player the server has seen.
package org.bukkit;

public interface OfflinePlayer {
    /** When the player first joined, in epoch milliseconds; 0 if never. */
    long getFirstPlayed();

    /** When the player last joined, in epoch milliseconds; 0 if never. */
    long getLastPlayed();
}
