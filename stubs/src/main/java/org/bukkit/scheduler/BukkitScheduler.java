/*
 * Tasks run only when the host calls tick. Unlike Bukkit, runTaskTimer ignores the plug-in and
 * returns no task.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: repeating tasks run as the host advances the ticks. */
public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, period, currentTick + delay));
    }

    public void tick(long ticks) {
        for (long count = 0; count < ticks; count++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.next <= currentTick) {
                    task.next += task.period;
                    task.runnable.run();
                }
            }
        }
    }

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long next;

        private Task(Runnable runnable, long period, long next) {
            this.runnable = runnable;
            this.period = period;
            this.next = next;
        }
    }
}
