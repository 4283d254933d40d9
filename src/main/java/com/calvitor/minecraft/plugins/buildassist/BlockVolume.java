/*
 * Describes an axis-aligned box of blocks between two corner locations in one world, tagged with a
 * block type, and tests its blocks with a small predicate interface. The constructor sorts each
 * axis so x1..x2, y1..y2 and z1..z2 run from low to high whichever corner came first. check walks
 * every cell of the box, optionally grown on each side, and isInnerBlock tells cells strictly
 * inside the box from those on its shell.
 */
package com.calvitor.minecraft.plugins.buildassist;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class BlockVolume {
    interface BlockFunction {
        boolean apply(Block block);
    }

    public static final BlockFunction IS_AIR =  new BlockFunction() {
        @Override
        public boolean apply(Block block) {
            return block.getType() == Material.AIR;
        }
    };

    public static BlockFunction isAirOr(Material type) {
        return new BlockFunction() {
            @Override
            public boolean apply(Block block) {
                return IS_AIR.apply(block) || block.getType() == type;
            }
        };
    }

    public final World world;
    public final Material type;
    public final Location block1;
    public final Location block2;
    public final int x1;
    public final int y1;
    public final int z1;
    public final int x2;
    public final int y2;
    public final int z2;

    public BlockVolume(World world, Material type, Location block1, Location block2) {
        this.world = world;
        this.type = type;
        this.x1 = Math.min(block1.getBlockX(), block2.getBlockX());
        this.x2 = Math.max(block1.getBlockX(), block2.getBlockX());
        this.y1 = Math.min(block1.getBlockY(), block2.getBlockY());
        this.y2 = Math.max(block1.getBlockY(), block2.getBlockY());
        this.z1 = Math.min(block1.getBlockZ(), block2.getBlockZ());
        this.z2 = Math.max(block1.getBlockZ(), block2.getBlockZ());
        this.block1 = block1;
        this.block2 = block2;
    }

    public boolean isInnerBlock(Block block) {
        int x = block.getLocation().getBlockX();
        int y = block.getLocation().getBlockY();
        int z = block.getLocation().getBlockZ();
        // The strict comparisons leave out the faces themselves: with x1=0 and x2=4, only x values
        // 1, 2 and 3 count as inner.
        boolean isXInner = (x1 < x) && (x < x2);
        boolean isYInner = (y1 < y) && (y < y2);
        boolean isZInner = (z1 < z) && (z < z2);
        // A box one block thick on an axis has no interior on that axis, so it is judged as a flat
        // rectangle on the other two. For x 0..4, y 5..5 and z 0..2, the block (2,5,1) is inner.
        // If two axes are flat, no block is inner.
        if (x1 == x2) {
            return isYInner && isZInner;
        } else if (y1 == y2) {
            return isXInner && isZInner;
        } else if (z1 == z2) {
            return isXInner && isYInner;
        } else {
            return isXInner && isYInner && isZInner;
        }
    }

    public boolean check(BlockFunction checkFunction) {
        return check(checkFunction, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Each neg and pos argument widens the box by that many blocks on that side before the walk.
     * The walk stops at the first block the function rejects, so any counting or other side effect
     * inside the function covers only the cells visited up to that point.
     */
    public boolean check(BlockFunction checkFunction, int negX, int posX, int negY, int posY, int negZ, int posZ) {
        for (int x = x1 - negX;x <= x2 + posX; x++) {
            for (int y = y1 - negY; y <= y2 + posY; y++) {
                for (int z = z1 - negZ; z <= z2 + posZ; z++) {
                    if (!checkFunction.apply(world.getBlockAt(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
