/*
 * Lets a player fill a box with one block type by placing two blocks of that type in a row and
 * then running /bafill. Each block placed is recorded for the placing player, so the last two
 * same-type placements mark the box's corners. The command checks that the box holds only air or
 * that type, counts the air, asks Utils.debitPlayer to charge that many blocks, and only then sets
 * every block in the box.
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class FastFillCommand implements CommandExecutor, Listener {

	private static final String COMMAND = "bafill";
	/**
	 * Keyed by player name and filled lazily by getPlacedBlocks, so each player's corner pair is
	 * kept apart and lasts between commands.
	 */
	private Map<String, FillFastLastPlacedBlocks> playerPlacedBlocks = new HashMap<>();

	public FastFillCommand(BuildAssist plugin) {
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		plugin.getCommand(COMMAND).setExecutor(this);
	}

	private class FillFastLastPlacedBlocks extends LastPlacedBlocks {

		private int blocksRequired;

		// Counts the air blocks that the fill will need to replace.
		@Override
		protected boolean checkBlock(Block block) {
			if (block.getType() == Material.AIR) {
				blocksRequired++;
			}
			return super.checkBlock(block);
		}

		public void fill(Player player) {
			if (!isValid()) {
				player.sendMessage("You have not placed two blocks of the same type");
				return;
			}

			// The counter is a field that checkBlock adds to on every scan, so without this reset
			// a second fill would charge for air counted in earlier runs.
			blocksRequired = 0;
			if (!check()) {
				player.sendMessage("There are blocks in the way!");
				return;
			}

			// Charging comes only after the whole box passed the check, so a blocked fill costs
			// nothing. Example: stone placed at (0,64,0) and (2,64,1) gives a 3x1x2 box of 6
			// blocks, and with the other 4 air blocksRequired is 4.
			if (!Utils.debitPlayer(player, type, blocksRequired)) {
				player.sendMessage("You do not have enough blocks!");
				return;
			}

			final World world = lastBlock.getWorld();
			// The bounds are inclusive and already sorted by placeBlock, so these loops cover the
			// box whichever corner was placed first.
			for (int x = x1 ; x <= x2 ; x++) {
				for (int y = y1 ; y <= y2 ; y++) {
					for (int z = z1 ; z <= z2 ; z++) {
						Block block = world.getBlockAt(x, y, z);
						block.setType(type);
					}
				}
			}
		}
	}

	private FillFastLastPlacedBlocks getPlacedBlocks(Player player) {
		FillFastLastPlacedBlocks lastPlacedBlocks = playerPlacedBlocks.get(player.getName());
		if (lastPlacedBlocks == null) {
			lastPlacedBlocks = new FillFastLastPlacedBlocks();
			playerPlacedBlocks.put(player.getName(), lastPlacedBlocks);
		}
		return lastPlacedBlocks;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		if (cmd.getName().equalsIgnoreCase(COMMAND)) {
			if(!(sender instanceof Player)){
				sender.sendMessage("This command must be run by a player.");
				return true;
			}

			final Player player = (Player) sender;
			FillFastLastPlacedBlocks lastPlacedBlocks = getPlacedBlocks(player);
			lastPlacedBlocks.fill(player);
			return true;
		}
		return false;
	}

	@EventHandler
	public void onBlockPlaced(BlockPlaceEvent event) {
		// Every placement is recorded, so placing a block of another type between the two corners
		// breaks the pair.
		getPlacedBlocks(event.getPlayer()).placeBlock(event.getBlockPlaced());
	}
}
