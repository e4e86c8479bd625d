// Stand-in for the Bukkit API (stubs/, never shipped): tasks run on the tick they are due, on the one thread that ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        private final Runnable work;
        private final long period;
        private long due;

        private Task(Runnable work, long delay, long period) {
            this.work = work;
            this.period = period;
            this.due = now + Math.max(1, delay);
        }

        public void cancel() {
            tasks.remove(this);
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTask(Plugin plugin, Runnable work) {
        return runTaskLater(plugin, work, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay) {
        return runTaskTimer(plugin, work, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        Task task = new Task(work, delay, period);
        tasks.add(task);
        return task;
    }

    /** Tasks not yet run or still repeating. */
    public List<BukkitTask> getPendingTasks() {
        return List.copyOf(tasks);
    }

    /** Host action, done by Server.tick: one tick passes. */
    public void tick() {
        now++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > now || !tasks.contains(task)) continue;
            if (task.period > 0) task.due = now + task.period;
            else tasks.remove(task);
            task.work.run();
        }
    }
}
