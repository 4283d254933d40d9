/*
 * Handles /basound. A zero-power explosion marks the start, then a repeating task scans a 9 by 9
 * column of blocks under the player one level at a time down to y 1 and reports the ore types it
 * found. With the single argument full, the player pays one gunpowder, the scan runs at half speed
 * and the report gives counts instead of just names.
 */
package com.calvitor.minecraft.plugins.buildassist;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Sounds the blocks below the player, level by level, and reports which ores
 * were found (and how many, for a full sounding).
 */
public class SoundCommand implements CommandExecutor {
  public static final String COMMAND = "basound";

  private final BuildAssist plugin;

  public SoundCommand(BuildAssist plugin) {
    this.plugin = plugin;
    plugin.getCommand(COMMAND).setExecutor(this);
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label,
      String[] args) {
    if (COMMAND.equalsIgnoreCase(command.getName())) {
      if (!(sender instanceof Player)) {
        sender.sendMessage("This command must be run by a player.");
        // Returning false lets Bukkit show the command's usage.
        return false;
      }

      Player player = (Player) sender;

      // Any other single argument gives a basic sounding; more than one argument is rejected
      // below.
      boolean full = args.length == 1 && "full".equals(args[0]);

      if (args.length > 1) {
        return false;
      }

      if (full) {
        if (!Utils.debitPlayer(player, Material.SULPHUR, 1)) {
          player.sendMessage("A full sounding costs one gunpowder.");
          return true;
        }
      }

      // Send sonic boom
      player.getWorld().createExplosion(player.getLocation(), 0F);

      new SoundingRunnable(player, full).runTaskTimer(this.plugin, 1, 1);

      return true;
    }
    return false;
  }

  /**
   * World, centre and start level are fixed at creation, so moving after the command does not
   * shift the scan.
   */
  private class SoundingRunnable extends BukkitRunnable {
    /**
     * Basic mode scans on every run and full mode on every second run. A player at y 64 starts at
     * level 63, so the 63 levels take 63 ticks basic or 126 full, plus one run to report.
     */
    private static final int TICKS_PER_LEVEL_BASIC = 1;
    private static final int TICKS_PER_LEVEL_FULL = 2;
    private final World world;
    private final Player player;
    private int y;
    private final int centerX;
    private final int centerZ;
    private final boolean full;

    private int ticks;

    public SoundingRunnable(Player player, boolean full) {
      this.player = player;
      this.world = player.getWorld();
      this.y = player.getLocation().getBlockY() - 1;
      this.centerX = player.getLocation().getBlockX();
      this.centerZ = player.getLocation().getBlockZ();
      this.full = full;

      this.soundedTypes.put(Material.COAL_ORE, 0);
      this.soundedTypes.put(Material.DIAMOND_ORE, 0);
      this.soundedTypes.put(Material.EMERALD_ORE, 0);
      this.soundedTypes.put(Material.GLOWING_REDSTONE_ORE, 0);
      this.soundedTypes.put(Material.GOLD_ORE, 0);
      this.soundedTypes.put(Material.IRON_ORE, 0);
      this.soundedTypes.put(Material.LAPIS_ORE, 0);
      this.soundedTypes.put(Material.QUARTZ_ORE, 0);
      this.soundedTypes.put(Material.REDSTONE_ORE, 0);
    }

    /**
     * Field initializers run before the constructor body, so this map exists when the constructor
     * seeds it. Only the seeded ore types are counted.
     */
    Map<Material, Integer> soundedTypes = new HashMap<Material, Integer>();

    @Override
    public void run() {
      // Level 0 is never scanned; the sounding ends after level 1.
      if (this.y > 0) {
        this.ticks++;
        if (!this.full && this.ticks < TICKS_PER_LEVEL_BASIC) {
          return;
        } else if (this.full && this.ticks < TICKS_PER_LEVEL_FULL) {
          return;
        } else {
          this.ticks = 0;

          for (int x = this.centerX - 4; x <= this.centerX + 4; ++x) {
            for (int z = this.centerZ - 4; z <= this.centerZ + 4; ++z) {
              Block block = this.world.getBlockAt(x, this.y, z);
              Material type = block.getType();
              if (this.soundedTypes.containsKey(type)) {
                this.soundedTypes.put(type, this.soundedTypes.get(type) + 1);
              }
            }
          }
          --this.y;
        }
      } else {
        cancel();

        StringBuilder builder = new StringBuilder("Sounding complete! ");
        // HashMap order, so the order of the report is not fixed. If nothing was found, only the
        // opening text is sent.
        for (Map.Entry<Material, Integer> entry : this.soundedTypes.entrySet()) {
          if (entry.getValue() > 0) {
            if (this.full) {
              builder.append("Found ").append(entry.getValue()).append(" ")
                  .append(entry.getKey()).append(". ");
            } else {
              builder.append("Detected ").append(entry.getKey()).append(". ");
            }
          }
        }
        player.sendMessage(builder.toString());
      }
    }
  }
}
