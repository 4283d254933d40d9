/* Stand-in for Bukkit's GameMode, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL
}
