/*
 * Fills or empties the box spanned by the player's two most recently placed blocks, as reported by
 * their PlacedBlockTracker. A fill first walks the box and rejects it if any cell holds something
 * other than air or the box's type, counting the air cells as it goes. It then takes that many
 * blocks of the type from the player, and only then starts a scheduled Filler that sets the cells
 * and records each one in the tracker. Clearing sets every cell to air with no check or cost and
 * is accepted only in creative mode.
 */
package com.calvitor.minecraft.plugins.buildassist;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * To fill:
 * /bafill to fill in last rectangle
 *   Careful, this fills in the last rectangle created, don't build and then /bafill and wonder why there are holes...
 * /bafill hollow to hollow in the cube
 * /baclear : Creative mode *only*
 */
public class FillCommand implements CommandExecutor {
    private static final String COMMAND_FILL = "bafill";
    private static final String COMMAND_CLEAR = "baclear";
    private final BuildAssist plugin;

    public FillCommand(BuildAssist plugin) {
        this.plugin = plugin;
        plugin.getCommand(COMMAND_FILL).setExecutor(this);
        plugin.getCommand(COMMAND_CLEAR).setExecutor(this);
    }

    private void fill(Player player, BlockVolume volume, boolean hollow) {
        if (volume == null) {
            player.sendMessage("You have not placed two consecutive blocks of the same type");
            return;
        }
        // Count how many blocks we need
        final int[] requiredBlocks = {0};
        // Check what we are filling to see how many we need. Inner blocks are skipped when hollow.
        BlockVolume.BlockFunction checkFunction = new BlockVolume.BlockFunction() {
            @Override
            public boolean apply(Block block) {
                // Skipped inner cells are neither counted nor checked. For x 0..2 and z 0..2 at
                // one height, only the middle cell is inner, leaving 8; with the two placed
                // corners already of the type and the rest air, 6 blocks are needed.
                if (hollow && volume.isInnerBlock(block)) {
                    return true;
                }
                if (BlockVolume.IS_AIR.apply(block)) {
                    // Mark this one and check it as good.
                    requiredBlocks[0]++;
                    return true;
                }
                // Cells already of the box's type, such as the two corners the player placed, pass
                // without costing anything.
                return block.getType() == volume.type;
            }
        };
        if (!volume.check(checkFunction)) {
            player.sendMessage("There are blocks in the way!");
            return;
        }

        // Next, count our blocks and see if we have enough.
        if (!Utils.debitPlayer(player, volume.type, requiredBlocks[0])) {
            player.sendMessage("You do not have enough blocks!");
            return;
        }
        // Now actually commence the filling.
        fillVolume(player, volume, volume.type, hollow);
    }

    public void clear(Player player, BlockVolume volume) {
        if (volume == null) {
            player.sendMessage("You have not placed two consecutive blocks of the same type");
            return;
        }
        // Clear checks nothing and charges nothing, and removed blocks are not given back.
        fillVolume(player, volume, Material.AIR, false);
    }

    private void fillVolume(Player player, BlockVolume volume, Material type, boolean hollow) {
        plugin.getLogger().info(player.getName()+  " is filling with " + type + ": [" +
                volume.x1 + "," + volume.y1 + "," + volume.z1 + "]x[" +
                volume.x2 + "," + volume.y2 + "," + volume.z2 + "]");
        // Starts one tick later and repeats each tick until the Filler cancels itself. With
        // instant set, the first run places every cell, so the timer stops after that one run.
        new Filler(player, volume, type, hollow, true).runTaskTimer(plugin, 1, 1);
    }

    /**
     * Walks the box cell by cell with z changing fastest, then x, then y, so each horizontal layer
     * is finished before moving up; x, y and z hold the next cell to set.
     */
    private class Filler extends BukkitRunnable {
        private final Player player;
        private final BlockVolume volume;
        private final Material type;
        private final boolean hollow;
        private final boolean instant;

        private int x;
        private int y;
        private int z;

        private boolean finished;

        public Filler(Player player, BlockVolume volume, Material type, boolean hollow, boolean instant) {
            this.player = player;
            this.volume = volume;
            this.type = type;
            this.hollow = hollow;
            this.instant = instant;
            x = volume.x1;
            y = volume.y1;
            z = volume.z1;
        }

        /**
         * Advances to the next cell. For a 2x2x2 box at the origin the order is (0,0,0), (0,0,1),
         * (1,0,0), (1,0,1), (0,1,0) and so on. After the last cell it marks the walk finished and
         * cancels the task.
         */
        private void inc() {
            if (z < volume.z2) {
                z++;
                return;
            }
            z = volume.z1;
            if (x < volume.x2) {
                x++;
                return;
            }
            x = volume.x1;
            if (y < volume.y2) {
                y++;
                return;
            }
            // All done filling!
            plugin.getPlacedBlockTracker(player).placeBlock(volume.world.getBlockAt(volume.block2));
            finished = true;
            cancel();
        }

        @Override
        public void run() {
            do {
                Block block = volume.world.getBlockAt(x, y, z);
                // The last cell (x2,y2,z2) is never inner, so this skip loop always stops on a
                // cell to set before the walk ends.
                while (hollow && volume.isInnerBlock(block)) {
                    inc();
                    block = volume.world.getBlockAt(x, y, z);
                }
                block.setType(type);
                if (!instant) {
                    volume.world.playSound(block.getLocation(), Sound.DIG_STONE, 1, 1);
                }
                // Each cell that is set, including air when clearing, is pushed into the tracker,
                // so a large fill pushes older entries out past the tracker's cap.
                plugin.getPlacedBlockTracker(player).placeBlock(block);
                inc();
            } while (instant && !finished);
        }
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase(COMMAND_FILL)) {
            if (!(commandSender instanceof Player)) {
                commandSender.sendMessage("This command must be run by a player.");
                return true;
            }
            Player player = (Player)commandSender;
            BlockVolume volume = plugin.getPlacedBlockTracker(player).getLastBlockVolume();
            // Only a single argument spelled exactly hollow, in lower case, gives a hollow fill;
            // any other arguments give a solid fill.
            boolean hollow = (args.length == 1) && "hollow".equals(args[0]);
            fill(player, volume, hollow);
            return true;
        } else if (cmd.getName().equalsIgnoreCase(COMMAND_CLEAR)) {
            if (!(commandSender instanceof Player)) {
                commandSender.sendMessage("This command must be run by a player.");
                return true;
            }
            Player player = (Player)commandSender;
            // Clear costs nothing and checks nothing, and this test limits it to creative mode.
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.sendMessage("/baclear only valid in CREATIVE mode.");
                return true;
            }
            clear(player, plugin.getPlacedBlockTracker(player).getLastBlockVolume());
            return true;
        }
        return false;
    }
}
