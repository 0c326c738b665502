// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): work handed to the server's main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface BukkitScheduler {
    /** Runs the task on the main thread, on its next turn. */
    void runTask(Plugin plugin, Runnable task);

    /** Runs the call on the main thread; the future gives its result. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
