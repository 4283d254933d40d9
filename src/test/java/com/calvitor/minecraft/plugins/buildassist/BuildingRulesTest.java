/*
 * Tests the building rules directly, without the console: the tracker's order and cap, the box's
 * inner-block test, and the Utils debit and drop helpers.
 */
package com.calvitor.minecraft.plugins.buildassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.Test;

public class BuildingRulesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server and world.
     */
    private final Server server = new Server(new File("target"), System.out);
    private final World world = server.createWorld("rules");

    /**
     * The list comparisons below need a second call for the same x to give a block equal to the
     * first.
     */
    private Block stone(int x) {
        Block block = world.getBlockAt(x, 1, 0);
        block.setType(Material.STONE);
        return block;
    }

    @Test
    public void trackerKeepsTheNewestAndMovesReplacedBlocksToTheEnd() {
        PlacedBlockTracker tracker = new PlacedBlockTracker();
        tracker.placeBlock(stone(0));
        tracker.placeBlock(stone(1));
        tracker.placeBlock(stone(2));
        tracker.placeBlock(stone(0));
        // Placing 0 again moves it to the end instead of adding a second entry.
        assertEquals(Arrays.asList(stone(1), stone(2), stone(0)), tracker.getBlockList());
        tracker.setMaxBlocksToTrack(2);
        // Cutting the cap to 2 drops the oldest entry, stone 1; at the cap, stone 3 then pushes
        // out stone 2.
        assertEquals(Arrays.asList(stone(2), stone(0)), tracker.getBlockList());
        tracker.placeBlock(stone(3));
        assertEquals(Arrays.asList(stone(0), stone(3)), tracker.getBlockList());
        try {
            tracker.setMaxBlocksToTrack(-1);
            throw new AssertionError("a negative cap was taken");
        } catch (IllegalArgumentException expected) {
            assertEquals(2, tracker.getBlockList().size());
        }
    }

    @Test
    public void mixedTypesGiveNoVolume() {
        PlacedBlockTracker tracker = new PlacedBlockTracker();
        tracker.placeBlock(stone(0));
        assertNull(tracker.getLastBlockVolume());
        Block cobblestone = world.getBlockAt(5, 1, 0);
        cobblestone.setType(Material.COBBLESTONE);
        tracker.placeBlock(cobblestone);
        // Two placed blocks of different types give no volume, with or without a material filter.
        assertNull(tracker.getLastBlockVolume());
        assertNull(tracker.getLastBlockVolume(Material.STONE));
    }

    @Test
    public void aFlatBoxHasOnlyItsRingAsOuterBlocks() {
        // Corners come high first; the box is one block tall, so only its centre 1 1 1 is expected
        // to be inner and the edge blocks count as outer.
        BlockVolume volume = new BlockVolume(world, Material.STONE, world.getBlockAt(2, 1, 2).getLocation(),
                world.getBlockAt(0, 1, 0).getLocation());
        assertTrue(volume.isInnerBlock(world.getBlockAt(1, 1, 1)));
        assertFalse(volume.isInnerBlock(world.getBlockAt(1, 1, 0)));
        assertFalse(volume.isInnerBlock(world.getBlockAt(0, 1, 1)));
    }

    @Test
    public void debitTakesAcrossStacksOrNothingAndCreativeIsFree() {
        Player player = server.join("Alice");
        Inventory inventory = player.getInventory();
        inventory.setItem(0, new ItemStack(Material.STONE, 3));
        inventory.setItem(5, new ItemStack(Material.STONE, 4));
        // The 5 stone come from both stacks: all 3 in slot 0, which empties, and 2 of the 4 in
        // slot 5.
        assertTrue(Utils.debitPlayer(player, Material.STONE, 5));
        assertNull(inventory.getItem(0));
        assertEquals(2, inventory.getItem(5).getAmount());

        // The missing torch fails the whole debit, so the stone is not taken either.
        assertFalse(Utils.debitPlayer(player, new ItemStack(Material.STONE, 1), new ItemStack(Material.TORCH, 1)));
        assertEquals(2, inventory.getItem(5).getAmount());

        player.setGameMode(GameMode.CREATIVE);
        // In creative the debit succeeds while nothing is removed.
        assertTrue(Utils.debitPlayer(player, Material.TORCH, 100));
        assertEquals(2, inventory.getItem(5).getAmount());
    }

    @Test
    public void dropsAreSplitIntoStacks() {
        Utils.dropItem(stone(0), Material.FENCE, 100);
        // 100 fences split into stacks of at most 64, here 64 and 36.
        assertEquals(2, world.getDrops().size());
        assertEquals(64, world.getDrops().get(0).getValue().getAmount());
        assertEquals(36, world.getDrops().get(1).getValue().getAmount());
    }
}
