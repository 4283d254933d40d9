/*
 * Remembers a player's last two consecutive placements of the same block type and keeps the
 * inclusive box they span. The check method scans that box, optionally widened, and stops at the
 * first block that checkBlock rejects.
 */
package com.calvitor.minecraft.plugins.buildassist;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class LastPlacedBlocks {

	private final Material requiredType;
	protected Material type;
	protected Block lastBlock;
	protected Block prevBlock;
	protected int x1;
	protected int x2;
	protected int y1;
	protected int y2;
	protected int z1;
	protected int z2;

	public LastPlacedBlocks() {
		this(null);
	}

	public LastPlacedBlocks(Material requiredType) {
		this.requiredType = requiredType;
	}

	// Tracks the last two consecutively placed blocks of the same type and
	// the bounding box between them.
	public final void placeBlock(Block block) {
		// With a null requiredType, as from the no-argument constructor, any type is tracked. A
		// rejected block leaves the stored state unchanged.
		if (requiredType != null && requiredType != block.getType()) {
			return;
		}

		type = block.getType();
		if (lastBlock == null) {
			lastBlock = block;
		} else if (lastBlock.getType() == block.getType()) {
			prevBlock = lastBlock;
			lastBlock = block;
		} else {
			// A placement of a different type starts a new pair, so the box stays invalid until
			// another block of this type is placed.
			lastBlock = block;
			prevBlock = null;
		}

		if (isValid()) {
			// Min and max are stored per axis so that scans can always count upward.
			x1 = Math.min(lastBlock.getX(), prevBlock.getX());
			x2 = Math.max(lastBlock.getX(), prevBlock.getX());
			y1 = Math.min(lastBlock.getY(), prevBlock.getY());
			y2 = Math.max(lastBlock.getY(), prevBlock.getY());
			z1 = Math.min(lastBlock.getZ(), prevBlock.getZ());
			z2 = Math.max(lastBlock.getZ(), prevBlock.getZ());
		}
	}

	protected final boolean isValid() {
		return lastBlock != null && prevBlock != null;
	}

	protected boolean checkBlock(Block block) {
		return block.getType() == Material.AIR || block.getType() == type;
	}

	public boolean check() {
		return check(0, 0, 0, 0, 0, 0);
	}

	/**
	 * The margins widen the box on each side. With x1=0 and x2=2, check(1,1,0,0,0,0) scans x from
	 * -1 to 3.
	 */
	public boolean check(int negX, int posX, int negY, int posY, int negZ, int posZ) {
		if (!isValid()) {
			return false;
		}

		final World world = lastBlock.getWorld();
		for (int x = x1 - negX ; x <= x2 + posX ; x++) {
			for (int y = y1 - negY ; y <= y2 + posY ; y++) {
				for (int z = z1 - negZ ; z <= z2 + posZ ; z++) {
					if (!checkBlock(world.getBlockAt(x, y, z))) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
