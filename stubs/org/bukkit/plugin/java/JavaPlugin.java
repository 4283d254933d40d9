/* Stand-in for Bukkit's JavaPlugin, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private Logger logger;
    private File dataFolder;
    private Map<String, PluginCommand> commands;

    /**
     * Called by the stand-in server before onEnable, with the commands that plugin.yml declares.
     */
    public final void initialize(String name, Server server, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Null for a name that plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }
}
