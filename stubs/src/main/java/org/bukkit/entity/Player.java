// Stand-in for the Bukkit API (org.bukkit.entity.Player): an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface Player extends OfflinePlayer {
    String getName();

    UUID getUniqueId();

    InetSocketAddress getAddress();

    Location getLocation();

    int getStatistic(Statistic statistic);
}
