// Stand-in for the Paper server API: tasks run by server ticks; asynchronous ones on a thread of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        final boolean async;
        long nextTick;

        Task(Runnable runnable, long nextTick, long period, boolean async) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private synchronized void schedule(Runnable task, long delay, long period, boolean async) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period, async));
    }

    /**
     * The plugin is ignored and no task is returned, whereas Bukkit returns a BukkitTask and
     * refuses a disabled plugin.
     */
    public void runTask(Plugin plugin, Runnable task) {
        schedule(task, 1, 0, false);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(task, delay, 0, false);
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        schedule(task, delay, Math.max(1, period), false);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        schedule(task, 1, 0, true);
    }

    /**
     * Every plug-in's tasks are dropped, whereas Bukkit's cancelTasks(Plugin) drops only that
     * plug-in's tasks.
     */
    public synchronized void cancelTasks() {
        tasks.clear();
    }

    /** One server tick: the tasks due now run; an asynchronous one runs on its own thread, which the tick awaits. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.nextTick <= currentTick) {
                    due.add(t);
                    if (t.period > 0) {
                        t.nextTick += t.period;
                    } else {
                        tasks.remove(t);
                    }
                }
            }
        }
        for (Task t : due) {
            if (t.async) {
                Thread thread = new Thread(t.runnable, "Stand-in async task");
                thread.start();
                try {
                    // Bukkit does not make the tick wait for an asynchronous task.
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                t.runnable.run();
            }
        }
    }
}
