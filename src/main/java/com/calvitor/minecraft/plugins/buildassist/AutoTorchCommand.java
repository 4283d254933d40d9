/*
 * Keeps a set of player names with automatic torch placing switched on, toggled by the player's
 * own command and kept between runs. Each move event for a listed player reads the light level of
 * the block at the player's location. When that level is below 7, it takes one torch from the
 * player and turns that block into a torch, and running out removes the player from the set. The
 * set is read from the plugin's data folder when the object is built and written back by save,
 * which the plugin calls on disable.
 */
package com.calvitor.minecraft.plugins.buildassist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class AutoTorchCommand implements CommandExecutor, Listener, Saveable {
    public static final String COMMAND = "baautotorch";

// File format
    private static final int VERSION = 1;

    private final BuildAssist plugin;
    /**
     * Holds player names rather than Player objects, so an entry outlives the player's session and
     * survives a restart through the save file.
     */
    private Set<String> activePlayers = new HashSet<String>();

    public AutoTorchCommand(BuildAssist plugin) {
        this.plugin = plugin;
        plugin.getCommand(COMMAND).setExecutor(this);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadSavedInstances();
    }

    private void loadSavedInstances() {
        // Same path that save writes: the plugin data folder plus baautotorch.save. A missing file
        // just leaves the set empty.
        File saveFile = new File(plugin.getDataFolder(), COMMAND + ".save");
        if (!saveFile.exists()) {
            plugin.getLogger().info("No saved data for " + saveFile);
            return;
        }

        FileInputStream fileInput = null;
        ObjectInputStream input = null;
        try {
            try {
                fileInput = new FileInputStream(saveFile);
                input = new ObjectInputStream(fileInput);
                int version = input.readInt();
                if (version != VERSION) {
                    plugin.getLogger().warning("Bad version in save file: " + version);
                    return;
                }
                // The layout is an int version, an int count, then that many writeUTF names,
                // matching what save writes.
                int numPlayers = input.readInt();
                plugin.getLogger().info("Loading " + numPlayers + " saved autotorch players");
                // Names read before a failure stay in the set, so a truncated file yields a
                // partial list rather than none.
                try {
                    for (int i = 0; i < numPlayers; i++) {
                        activePlayers.add(input.readUTF());
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Unable to load saved autotorch players", e);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load saved instances!", e);
            }
        } finally {
            try {
                // Closes the file stream, which is open even when the header could not be read.
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Unable to close output stream", e);
            }
        }
    }

    @Override
    public void save() {
        // The data folder may not exist yet; if it cannot be created, nothing is written.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Unable to make directories to save " + plugin.getDataFolder());
            return;
        }
        File saveFile = new File(plugin.getDataFolder(), COMMAND + ".save");
        ObjectOutputStream output = null;
        try {
            // Writing out the instances
            try {
                // Opening the stream replaces any earlier save file. An I/O error part way through
                // is logged and the stream is still closed below, which can leave a shorter file
                // that load reads only in part.
                output = new ObjectOutputStream(new FileOutputStream(saveFile));
                output.writeInt(VERSION);
                int size = activePlayers.size();
                output.writeInt(size);
                plugin.getLogger().info("Saving " + size + " autotorch players");
                for (String player : activePlayers) {
                    output.writeUTF(player);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Unable to create output stream", e);
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Unable to close output stream", e);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        // A non-player sender or any arguments make this return false, which lets Bukkit show the
        // command's usage text; a bare command toggles the sender's name in the set.
        if (COMMAND.equalsIgnoreCase(command.getName())) {
            if (!(commandSender instanceof Player)) {
                commandSender.sendMessage("This command must be run by a player.");
                return false;
            }
            Player player = (Player)commandSender;
            if (args.length > 0) {
                return false;
            } else {
                // If player currently has autotorch mode enabled
                if (activePlayers.contains(player.getName())) {
                    player.sendMessage("Autotorch disabled");
                    activePlayers.remove(player.getName());
                } else {
                    player.sendMessage("Autotorch enabled");
                    activePlayers.add(player.getName());
                }
            }
            return true;
        }
        return false;
    }

    @EventHandler
    public void onPlayerMotion(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Runs for every movement event on the server, so players not in the set return at once.
        if (!activePlayers.contains(player.getName())) {
            return;
        }
        // Need to check our light level.
        World world = player.getWorld();
        // Check our location
        Block block = world.getBlockAt(player.getLocation());
        // Light levels run from 0 to 15: level 6 places a torch, and level 7 or above does
        // nothing.
        if (block.getLightLevel() < 7) {
            // Too dark!
            if (!Utils.debitPlayer(player, Material.TORCH, 1)) {
                player.sendMessage("You are out of torches, disabling autotorch mode");
                activePlayers.remove(player.getName());
                return;
            }
            // The block is replaced whatever type it holds; a type other than air is only logged.
            if (block.getType() != Material.AIR) {
                plugin.getLogger().info("What's going on?? type = " + block.getType());
            }
            // Place a torch here...
            block.setType(Material.TORCH);
        }
    }
}
