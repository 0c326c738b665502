// Stand-in for WorldEdit's Bukkit plugin (com.sk89q.worldedit.bukkit.WorldEditPlugin): the "WorldEdit" plugin.
package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in server loads it as a built-in plugin named WorldEdit, with its data folder plugins/WorldEdit/. */
public final class WorldEditPlugin extends JavaPlugin {
}
