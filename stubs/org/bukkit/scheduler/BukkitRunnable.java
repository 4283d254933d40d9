/* Stand-in for Bukkit's BukkitRunnable, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private Plugin owner;
    private long nextTick;
    private long period;
    private boolean cancelled;

    /**
     * First runs delay ticks from now (at least the next tick), then every period ticks.
     */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        if (owner != null) {
            throw new IllegalStateException("Already scheduled");
        }
        this.owner = plugin;
        this.period = period;
        this.nextTick = plugin.getServer().schedule(this) + Math.max(1, delay);
    }

    /**
     * Runs once, on the next tick.
     */
    public void runTask(Plugin plugin) {
        runTaskTimer(plugin, 1, 0);
    }

    public void cancel() {
        cancelled = true;
    }

    public Plugin getOwner() {
        return owner;
    }

    /**
     * Called by the stand-in server at each tick. Returns false once the task is done.
     */
    public boolean tick(long currentTick) {
        if (!cancelled && currentTick >= nextTick) {
            run();
            if (period <= 0) {
                cancelled = true;
            }
            nextTick = currentTick + period;
        }
        return !cancelled;
    }
}
