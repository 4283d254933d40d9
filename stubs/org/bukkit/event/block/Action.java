/* Stand-in for Bukkit's Action, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
