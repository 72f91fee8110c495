// Host stand-in for Paper's scheduler: tasks run on the server's ticks (20 a second, or as `tick <n>` asks);
// any thread may hand a task in, and it runs on the next tick that is due.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class HostScheduler implements BukkitScheduler {

    private final HostServer server;
    private final Queue<Task> handedIn = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    private static final class Task implements BukkitTask {

        final Runnable runnable;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    HostScheduler(HostServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        handedIn.add(task);
        return task;
    }

    /** One tick: runs every task that is due, in the order they were handed in. */
    void tick() {
        currentTick++;
        for (Task task; (task = handedIn.poll()) != null; ) {
            tasks.add(task);
        }
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (!task.cancelled && task.nextTick <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    server.print("[Server] A scheduled task failed: " + e);
                }
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    task.cancelled = true;
                }
            }
            if (task.cancelled) {
                it.remove();
            }
        }
    }
}
