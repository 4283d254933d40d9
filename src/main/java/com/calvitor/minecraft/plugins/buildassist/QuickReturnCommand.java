/*
 * Sends a player who has slept in a bed to their bed spawn for one compass and, after a countdown,
 * teleports them back to where they ran the command. Each pending return is a location stored
 * under the player's name and world UID. A ReturnRunnable ticks down, warns the player, then
 * removes the entry and teleports. save writes the pending entries to a file in the plugin data
 * folder, and the constructor reads them back and restarts each countdown. A login handler
 * finishes returns whose countdown stopped because the player was offline.
 */
package com.calvitor.minecraft.plugins.buildassist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Quick return to bed spawn.
 * 
 * Usage /baquickreturn
 * 
 */
public class QuickReturnCommand implements CommandExecutor, Listener, Saveable {
  /**
   * Both the command name and the base name of the save file.
   */
  private static String COMMAND = "baquickreturn";
  /**
   * Written first in the save file; on load, a file with any other value is skipped.
   */
  private static final int VERSION = 1;

  /**
   * 60 seconds at 20 ticks per second, i.e. 1200 ticks, counted down by one on each run of
   * ReturnRunnable.
   */
  private static final int TICKS_BEFORE_RETURNING = 60 * 20;

  private BuildAssist plugin;


  /**
   * Map key for a pending return. hashCode uses only the name while equals also compares the world
   * UID, which stays consistent because equal keys always share a name.
   */
  private static class PlayerWorldKey {
    final String playerName;
    final String worldUuid;

    public PlayerWorldKey(Player player) {
      this(player.getName(), player.getWorld().getUID().toString());
    }

    public PlayerWorldKey(String playerName, String worldUuid) {
      this.playerName = playerName;
      this.worldUuid = worldUuid;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public int hashCode() {
      return playerName.hashCode();
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof PlayerWorldKey)) {
        return false;
      }
      PlayerWorldKey other = (PlayerWorldKey) obj;
      return this.playerName.equals(other.playerName)
          && this.worldUuid.equals(other.worldUuid);
    }
  }


  /**
   * Pending returns. An entry stays here until its runnable teleports the player, so an entry left
   * when the player logs off is what onPlayerLogin later acts on.
   */
  private Map<PlayerWorldKey, Location> returnLocations;

  public QuickReturnCommand(BuildAssist plugin) {
    returnLocations = new HashMap<PlayerWorldKey, Location>();
    this.plugin = plugin;
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    plugin.getCommand(COMMAND).setExecutor(this);
    loadSavedInstances();
  }

  /**
   * Reads the layout that save writes: version, entry count, then for each entry the name, world
   * UID and x, y, z.
   */
  private void loadSavedInstances() {
    File saveFile = new File(plugin.getDataFolder(), COMMAND + ".save");
    if (!saveFile.exists()) {
      plugin.getLogger().info("No saved data for " + saveFile);
      return;
    }

    FileInputStream fileInput = null;
    ObjectInputStream stream = null;

    try {
      fileInput = new FileInputStream(saveFile);
      stream = new ObjectInputStream(fileInput);

      int version = stream.readInt();
      if (version != VERSION) {
        plugin.getLogger().warning("Bad version in save file: " + version);
        return;
      }

      int numLocations = stream.readInt();

      plugin.getLogger().info(
          "Loading " + numLocations + " saved locations for quickreturn");
      // This inner catch keeps the entries read before a bad one, and it also catches failures
      // that are not IO errors, such as a world UID that cannot be parsed.
      try {
        for (int i = 0; i < numLocations; ++i) {
          // Arguments are evaluated left to right, so the name is read before the world UID,
          // matching the write order; the three doubles likewise come back as x, y, z.
          PlayerWorldKey key =
              new PlayerWorldKey(stream.readUTF(), stream.readUTF());
          World world =
              plugin.getServer().getWorld(UUID.fromString(key.worldUuid));

          this.returnLocations.put(key,
              new Location(world,
                  stream.readDouble(),
                  stream.readDouble(), stream.readDouble()));
          // Each loaded entry restarts the full 1200-tick countdown, not the time that was left
          // when it was saved.
          new ReturnRunnable(key, TICKS_BEFORE_RETURNING).runTaskTimer(
              this.plugin, 1, 1);
        }
      } catch (Exception e) {
        plugin.getLogger().log(Level.SEVERE, "Unable to load saved locations", e);
      }
    } catch (IOException e) {
      plugin.getLogger().log(Level.SEVERE, "Failed to load saved instances!", e);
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
    if (!plugin.getDataFolder().exists()) {
      if (!plugin.getDataFolder().mkdirs()) {
        plugin.getLogger().warning(
            "Unable to make directories to save " + plugin.getDataFolder());
        return;
      }
    }

    File saveFile = new File(plugin.getDataFolder(), COMMAND + ".save");

    ObjectOutputStream stream = null;

    try {
      stream = new ObjectOutputStream(new FileOutputStream(saveFile));
      stream.writeInt(VERSION);
      // The count tells the loader how many entries follow.
      stream.writeInt(this.returnLocations.size());
      this.plugin.getLogger().info(
          "Saving " + this.returnLocations.size() + " return locations for quickreturn");
      for (Map.Entry<PlayerWorldKey, Location> entry : this.returnLocations
          .entrySet()) {
        stream.writeUTF(entry.getKey().playerName);
        stream.writeUTF(entry.getKey().worldUuid);
        // Only coordinates are written: the world is recovered on load from the key's UID, and yaw
        // and pitch are not kept.
        stream.writeDouble(entry.getValue().getX());
        stream.writeDouble(entry.getValue().getY());
        stream.writeDouble(entry.getValue().getZ());
      }
    } catch (IOException e) {
      this.plugin.getLogger().log(Level.SEVERE, "Unable to create output stream", e);
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (IOException e) {
        this.plugin.getLogger().log(
            Level.SEVERE, "Unable to close output stream", e);
      }
    }
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label,
      String[] args) {
    if (COMMAND.equalsIgnoreCase(command.getName())) {
      if (!(sender instanceof Player)) {
        sender.sendMessage("This command must be run by a player.");
        return true;
      }
      Player player = (Player) sender;
      if (player.getBedSpawnLocation() == null) {
        player.sendMessage("You must have slept in a bed already.");
        return true;
      }

      PlayerWorldKey key = new PlayerWorldKey(player);
      // One pending return per player and world; running again would otherwise replace the stored
      // return location.
      if (this.returnLocations.containsKey(key)) {
        player.sendMessage("You must wait until you are returned before running /"
            + COMMAND + " again.");
        return true;
      }

      // The compass is taken only after every other check passes, so a refused command costs
      // nothing.
      if (!Utils.debitPlayer(player, Material.COMPASS, 1)) {
        player.sendMessage("/" + COMMAND + " requires one compass");
        return true;
      }

      // Recorded before the teleport so the stored location is where the command was run.
      this.returnLocations.put(key, player.getLocation());
      player.teleport(player.getBedSpawnLocation());
      new ReturnRunnable(key, TICKS_BEFORE_RETURNING).runTaskTimer(this.plugin,
          1, 1);
      return true;
    }
    return false;
  }

  @EventHandler
  public void onPlayerLogin(PlayerLoginEvent event) {
    Player player = event.getPlayer();
    // The key holds the world the command was run in, which need not be the world the player
    // logs in to (the bed's), so every key with the player's name is looked at.
    for (Map.Entry<PlayerWorldKey, Location> entry : this.returnLocations
        .entrySet()) {
      if (entry.getKey().playerName.equals(player.getName())) {
        this.plugin.getLogger().info(
            "Player returned before " + COMMAND
                + " finished; teleporting " + player.getName() + " back to "
                + entry.getValue());
        // With a count of zero, the single run decrements to -1 and goes straight to the teleport
        // branch.
        new ReturnRunnable(entry.getKey(), 0).runTask(this.plugin);
      }
    }
  }

  /**
   * Started with runTaskTimer(plugin, 1, 1), it runs every tick from the next one until it cancels
   * itself.
   */
  private class ReturnRunnable extends BukkitRunnable {
    final PlayerWorldKey key;
    int ticks;

    public ReturnRunnable(PlayerWorldKey key, int ticks) {
      this.key = key;
      this.ticks = ticks;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
      this.ticks--;

      Location location = returnLocations.get(this.key);
      if (location == null) {
        // got teleported by some other mechanism apparently
        cancel();
        return;
      }

      Player player = plugin.getServer().getPlayer(key.playerName);
      // Cancelling leaves the entry in the map, so a player who went offline is returned later by
      // onPlayerLogin.
      if (player == null) {
        // no player
        cancel();
        return;
      }

      if (this.ticks <= 0) {
        cancel();
        plugin.getLogger().info(
            "Teleporting " + player.getName() + " back to " + location);
        // Any other runnable for this key cancels on its next run, because it no longer finds a
        // location.
        returnLocations.remove(this.key);
        player.sendMessage("Returning you to your /" + COMMAND
            + " location!");
        player.teleport(location);
      } else {
        // A warning is sent only when ticks is a multiple of 200. Counting down from 1200, that
        // gives messages at 50, 40, 30, 20 and 10 seconds.
        int secondsLeft = this.ticks / 20;
        if (this.ticks % 20 == 0
            && secondsLeft % 10 == 0) {
          player.sendMessage("Hurry up, you'll be returned in "
              + secondsLeft + " seconds!");
        }
      }
    }
  }
}
