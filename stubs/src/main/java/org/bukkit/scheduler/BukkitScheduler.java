// Host stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on the main thread's ticks,
// 20 a second; any thread may hand one in.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
