/*
 * Stand-in for Bukkit's Server, written from this plug-in's calls; not Bukkit's code. It is also the
 * host: it loads the plug-in from plugin.yml, dispatches commands, runs the scheduler's ticks and
 * keeps the world, the players and the recipes.
 */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final List<World> worlds = new ArrayList<World>();
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final List<Player> onlinePlayers = new ArrayList<Player>();
    private final List<ShapedRecipe> recipes = new ArrayList<ShapedRecipe>();
    private final List<BukkitRunnable> tasks = new ArrayList<BukkitRunnable>();
    private long currentTick;
    private JavaPlugin plugin;

    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            show("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * Plug-ins keep their data in plugins/NAME under the folder; what players are told goes to out.
     */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    public void show(String line) {
        out.println(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World createWorld(String name) {
        World world = new World(this, name);
        worlds.add(world);
        return world;
    }

    public World getWorld(UUID uid) {
        for (World world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    /**
     * Joins the player, at 0 1 0 of the first world the first time, and fires PlayerLoginEvent.
     */
    public Player join(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null) {
            player = new Player(this, name, new Location(worlds.get(0), 0, 1, 0));
            players.put(name.toLowerCase(), player);
        }
        if (!onlinePlayers.contains(player)) {
            onlinePlayers.add(player);
            pluginManager.callEvent(new PlayerLoginEvent(player));
        }
        return player;
    }

    public void quit(Player player) {
        onlinePlayers.remove(player);
    }

    /**
     * Null when no online player has the name.
     */
    public Player getPlayer(String name) {
        for (Player player : onlinePlayers) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    public void addRecipe(ShapedRecipe recipe) {
        recipes.add(recipe);
    }

    public List<ShapedRecipe> getRecipes() {
        return recipes;
    }

    /**
     * Returns the current tick.
     */
    public long schedule(BukkitRunnable task) {
        tasks.add(task);
        return currentTick;
    }

    /**
     * Runs n ticks of the scheduler, 20 to a second.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            for (BukkitRunnable task : new ArrayList<BukkitRunnable>(tasks)) {
                if (!task.tick(currentTick)) {
                    tasks.remove(task);
                }
            }
        }
    }

    /**
     * Creates the main class that plugin.yml names, hands it its commands and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() {
        InputStream input = Server.class.getClassLoader().getResourceAsStream("plugin.yml");
        Map<String, Object> description = new Yaml().load(input);
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            Object usage = entry.getValue() == null ? null : entry.getValue().get("usage");
            commands.put(entry.getKey().toLowerCase(), new PluginCommand(entry.getKey(), usage == null ? "" : usage.toString()));
        }
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the main class of " + name, e);
        }
        plugin.initialize(name, this, new File(new File(folder, "plugins"), name), commands);
        plugin.onEnable();
        return plugin;
    }

    /**
     * Calls onDisable, then cancels the plug-in's tasks and drops its listeners.
     */
    public void disablePlugin() {
        plugin.onDisable();
        for (BukkitRunnable task : new ArrayList<BukkitRunnable>(tasks)) {
            if (task.getOwner() == plugin) {
                task.cancel();
                tasks.remove(task);
            }
        }
        pluginManager.unregisterAll(plugin);
        plugin = null;
    }

    /**
     * A new instance reads what the old one saved.
     */
    public JavaPlugin reload() {
        disablePlugin();
        return loadPlugin();
    }

    /**
     * Runs a command line without its slash; when the executor returns false, the sender is sent
     * the command's usage.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = plugin == null ? null : plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!command.getExecutor().onCommand(sender, command, words[0], args)) {
            for (String usage : command.getUsage().replace("<command>", words[0]).split("\n")) {
                sender.sendMessage(usage);
            }
        }
        return true;
    }
}
