// Stand-in for the Bukkit server API: a task body that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = plugin.getServer().runTaskTimer(this, delay, period);
        return task;
    }

    public void cancel() {
        task.cancel();
    }
}
