/*
 * Stand-in for the Metrics client that BuildAssist starts: the statistics server cannot be had, so
 * this one sends nothing and logs that it sends nothing.
 */
package com.calvitor.minecraft.plugins.buildassist;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {
    private final Plugin plugin;

    public Metrics(Plugin plugin) throws IOException {
        this.plugin = plugin;
    }

    public boolean start() {
        plugin.getLogger().info("Metrics stand-in: no statistics are sent");
        return true;
    }
}
