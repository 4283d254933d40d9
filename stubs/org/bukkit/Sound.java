/* Stand-in for Bukkit's Sound, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit;

public enum Sound {
    DIG_STONE,
    ITEM_BREAK
}
