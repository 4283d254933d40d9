/* Stand-in for Bukkit's Cancellable, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event;

public interface Cancellable {
    void setCancelled(boolean cancelled);
}
