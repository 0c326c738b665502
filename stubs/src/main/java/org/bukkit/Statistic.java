// Stand-in for the Bukkit API (org.bukkit.Statistic): the player statistics the server counts.
package org.bukkit;

public enum Statistic {
    /** Ticks played, despite the name. */
    PLAY_ONE_MINUTE
}
