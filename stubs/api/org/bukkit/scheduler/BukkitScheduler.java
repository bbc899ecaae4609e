// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /**
     * Runs the task soon on the server's main thread.
     */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
