/*
 * Keeps a player's recently placed blocks in order, oldest first and capped at a set count, and
 * derives a box from the newest two when they share a type.
 */
package com.calvitor.minecraft.plugins.buildassist;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;

public class PlacedBlockTracker {
    private List<Block> blockList = new ArrayList<Block>();
    private int maxBlocksToTrack = 1000;

    public PlacedBlockTracker() {
    }

    public void placeBlock(Block block) {
        // Removing first keeps one entry per block and moves a block placed again to the newest
        // end; over the cap, the oldest entry at index 0 is dropped.
        blockList.remove(block);
        blockList.add(block);
        if (blockList.size() > maxBlocksToTrack) {
            blockList.remove(0);
        }
    }

    public void removeBlock(Block block) {
        blockList.remove(block);
    }

    public void clear() {
        blockList.clear();
    }

    public void setMaxBlocksToTrack(int maxBlocksToTrack) {
        if (maxBlocksToTrack < 0) {
            throw new IllegalArgumentException("Must specify positive number of blocks to track");
        }
        this.maxBlocksToTrack = maxBlocksToTrack;
        // Shrinking keeps the newest entries: 5 blocks with a cap of 2 keeps indexes 3 and 4. With
        // a cap of 0 the list empties, and each later block is added and dropped again at once.
        if (blockList.size() > maxBlocksToTrack) {
            List<Block> newList = new ArrayList<Block>(maxBlocksToTrack);
            for (int i = blockList.size() - maxBlocksToTrack; i < blockList.size(); i++) {
                newList.add(blockList.get(i));
            }
            blockList = newList;
        }
    }

    public List<Block> getBlockList() {
        // Returns the live list, so callers that change it, such as the extend command replacing
        // entries, change the tracker.
        return blockList;
    }

    public BlockVolume getLastBlockVolume() {
        // We are returning the volume last placed.
        if (blockList.size() < 2) {
            return null;
        }
        // Passing the newest block's current type means this returns a box only when the two
        // newest blocks hold the same type.
        return getLastBlockVolume(blockList.get(blockList.size() - 1).getType());
    }

    public BlockVolume getLastBlockVolume(Material type) {
        // We are returning the volume last placed.
        if (blockList.size() < 2) {
            return null;
        }
        int lastIndex = blockList.size() - 1;
        // The second-newest entry becomes block1 and the newest becomes block2. Types are read
        // from the world at call time, so a block changed since it was placed affects the result.
        Block block1 = blockList.get(lastIndex - 1);
        Block block2 = blockList.get(lastIndex);
        if ((block1.getType() == type) &&
            (block2.getType() == type)) {
            return new BlockVolume(block1.getWorld(), type, block1.getLocation(), block2.getLocation());
        } else {
            return null;
        }
    }
}
