/*
 * Serves as the plugin's entry point. On enable it builds each command object, which registers its
 * own executor or listener against this plugin, and on disable it asks those that implement
 * Saveable to store their state. It also keeps one PlacedBlockTracker per player name, fed by
 * block place and break events, which the fill and extend commands read to find what the player
 * built last. The reset command empties a player's tracker.
 */
package com.calvitor.minecraft.plugins.buildassist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BuildAssist extends JavaPlugin implements CommandExecutor, Listener {
    private static final String COMMAND_RESET = "bareset";

    /**
     * Holds this plugin and each command object so onDisable can reach them; entries are typed as
     * Object because only some implement Saveable.
     */
    private List<Object> commands = new ArrayList<Object>();

    @Override
    public void onDisable() {
        super.onDisable();
        for (Object command : commands) {
            if (command instanceof Saveable) {
                ((Saveable) command).save();
            }
        }
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // This class listens to place and break events itself to keep the trackers up to date.
        getServer().getPluginManager().registerEvents(this, this);

        getCommand(COMMAND_RESET).setExecutor(this);

        commands.add(this);
        commands.add(new AutoTorchCommand(this));
        commands.add(new BuildPortcullisCommand(this));
        commands.add(new ExtendCommand(this));
        commands.add(new FillCommand(this));
        commands.add(new QuickReturnCommand(this));
        commands.add(new SoundCommand(this));

        // A failure to start metrics is logged as a warning and does not stop the plugin from
        // enabling.
        try {
            Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Unable to upload metrics", e);
        }
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase(COMMAND_RESET)) {
            if (!(commandSender instanceof Player)) {
                commandSender.sendMessage("This command must be run by a player.");
                return true;
            }
            Player player = (Player)commandSender;
            // A cap of 0 drops every tracked block, and setting it back to 1000 restores the usual
            // limit with an empty list.
            getPlacedBlockTracker(player).setMaxBlocksToTrack(0);
            getPlacedBlockTracker(player).setMaxBlocksToTrack(1000);
            return true;
        }
        return false;
    }

    /**
     * Keyed by player name; a tracker is created on first request and kept in this map from then
     * on.
     */
    private Map<String, PlacedBlockTracker> placedBlockTrackerMap = new HashMap<String, PlacedBlockTracker>();
    public PlacedBlockTracker getPlacedBlockTracker(Player player) {
        PlacedBlockTracker placedBlockTracker = placedBlockTrackerMap.get(player.getName());
        if (placedBlockTracker == null) {
            placedBlockTracker = new PlacedBlockTracker();
            placedBlockTrackerMap.put(player.getName(), placedBlockTracker);
        }
        return placedBlockTracker;
    }

    @EventHandler
    public void onBlockPlaceEvent(BlockPlaceEvent event) {
        getPlacedBlockTracker(event.getPlayer()).placeBlock(event.getBlock());
    }

    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {
        // Breaking a block removes it only from the breaking player's tracker, not from any other
        // player's.
        getPlacedBlockTracker(event.getPlayer()).removeBlock(event.getBlock());
    }
}
