// Stand-in for the Bukkit server API: a task on the server's tick scheduler.
package org.bukkit.scheduler;

/**
 * Unlike Bukkit's BukkitTask interface, this is a class; tick() runs it from firstTick, then every
 * period ticks.
 */
public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    public BukkitTask(Runnable runnable, long firstTick, long period) {
        this.runnable = runnable;
        this.nextTick = firstTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void tick(long tick) {
        if (!cancelled && tick >= nextTick) {
            nextTick = tick + period;
            runnable.run();
        }
    }
}
