package com.calvitor.minecraft.plugins.buildassist;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /baextend up
 * /baextend
 */
public class ExtendCommand implements CommandExecutor {
    private static final String COMMAND = "baextend";
    private final BuildAssist plugin;

    /**
     * DOWN is not in the set, so extending downward is refused.
     */
    private static final EnumSet<BlockFace> ALLOWED_DIRECTIONS =
            EnumSet.of(BlockFace.UP, BlockFace.NORTH, BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH);

    public ExtendCommand(BuildAssist plugin) {
        this.plugin = plugin;
        plugin.getCommand(COMMAND).setExecutor(this);
    }

    /**
     * Copies every tracked block one step along face, then replaces each list entry with its copy,
     * so the next call continues from the new row. Every target must be air, and all materials
     * must be paid for, before anything is placed. Returns false when the step is refused.
     */
    private boolean extend(Player player, List<Block> blockList, BlockFace face) {
        // Enumerate what we are going to try and place.
        Map<Material, Integer> quantityRequired = new HashMap<Material, Integer>();
        // Counts the items needed per material; for example, three stone and one glass become
        // stacks of 3 and 1.
        for (Block block : blockList) {
            if (quantityRequired.containsKey(block.getType())) {
                quantityRequired.put(block.getType(), quantityRequired.get(block.getType()) + 1);
            } else {
                quantityRequired.put(block.getType(), 1);
            }
            // One occupied target stops the whole step before any items are taken.
            if (block.getRelative(face.getModX(), face.getModY(), face.getModZ()).getType() != Material.AIR) {
                player.sendMessage("Something is in the way of one of the blocks");
                return false;
            }
        }
        ItemStack[] stacks = new ItemStack[quantityRequired.size()];
        int i = 0;
        for (Map.Entry<Material, Integer> entry : quantityRequired.entrySet()) {
            stacks[i++] = new ItemStack(entry.getKey(), entry.getValue());
        }
        if (!Utils.debitPlayer(player, stacks)) {
            player.sendMessage("You do not have enough blocks!");
            return false;
        }
        // Now do the work!
        for (i = 0; i < blockList.size(); i++) {
            Block block = blockList.get(i);
            Block newBlock = block.getRelative(face.getModX(), face.getModY(), face.getModZ());
            newBlock.setType(block.getType());
            // Writes into the tracker's own list, which getBlockList returns directly.
            blockList.set(i, newBlock);
        }
        return true;
    }

    /**
     * Returns null when arg is not a BlockFace name, so a number such as "3" falls through to
     * parseCount. It throws only for a real face outside ALLOWED_DIRECTIONS.
     */
    private BlockFace parseFace(String arg) {
        BlockFace face = null;
        try {
            face = BlockFace.valueOf(arg.toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }
        if ((face != null) && (!ALLOWED_DIRECTIONS.contains(face))) {
            throw new IllegalArgumentException("Invalid face: " + face);
        }
        return face;
    }

    /**
     * Returns null for non-numbers, zero and negatives, so the default count is kept.
     */
    private Integer parseCount(String arg) {
        try {
            int count = Integer.parseInt(arg);
            if (count <= 0) {
                return null;
            }
            return count;
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase(COMMAND)) {
            if (!(commandSender instanceof Player)) {
                commandSender.sendMessage("This command must be run by a player.");
                return true;
            }
            Player player = (Player)commandSender;
            List<Block> blockList = plugin.getPlacedBlockTracker(player).getBlockList();
            // Split out our direction and block count.
            BlockFace face = BlockFace.UP;
            int count = 1;
            // The first argument may be a face or a count; for example, "/baextend 3" extends up
            // three times.
            if (args.length > 0) {
                BlockFace argFace = null;
                try {
                    argFace = parseFace(args[0]);
                    if (argFace != null) {
                        face = argFace;
                    }
                } catch (IllegalArgumentException badFace) {
                    player.sendMessage("You cannot extend in direction " + args[0]);
                    return true;
                }

                Integer argCount = parseCount(args[0]);
                if (argCount != null) {
                    count = argCount;
                }
            }
            // With two arguments, the second overrides any count taken from the first.
            if (args.length == 2) {
                Integer argCount = parseCount(args[1]);
                if (argCount != null) {
                    count = argCount;
                }
            }
            // Each step is checked and paid for separately. A failed step leaves the list
            // unchanged and would fail again the same way, so it ends the command.
            while (count > 0 && extend(player, blockList, face)) {
                count--;
            }
            return true;
        }
        return false;
    }
}
