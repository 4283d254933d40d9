/*
 * Stand-in for Bukkit's Event, written from this plug-in's calls; not Bukkit's code. The cancelled
 * flag is kept here for the events that implement Cancellable.
 */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
