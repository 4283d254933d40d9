/* Stand-in for Bukkit's Plugin, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    File getDataFolder();
}
