/*
 * Drives the building commands from console scripts and checks blocks and inventory afterwards.
 * The two newest tracked placements of one type are the corners of the box that /bafill fills
 * (only its shell with hollow) and /baclear empties.
 */
package com.calvitor.minecraft.plugins.buildassist;

import static org.bukkit.Material.AIR;
import static org.bukkit.Material.COBBLESTONE;
import static org.bukkit.Material.STONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bukkit.Material;
import org.junit.Test;

public class BuildingCommandsTest extends ConsoleHarness {
    private static final String NO_VOLUME = "You have not placed two consecutive blocks of the same type";

    /**
     * The loops count upward, so the first corner must hold the smaller coordinates or nothing is
     * checked.
     */
    private void assertBox(Material type, int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    assertEquals(x + " " + y + " " + z, type, type(x, y, z));
                }
            }
        }
    }

    @Test
    public void trackingFollowsPlacesBreaksAndReset() {
        run("join Alice", "give STONE 10", "place 0 1 0", "place 1 1 0", "place 2 1 0", "break 2 1 0");
        // The break is expected to leave 0 1 0 and 1 1 0 as a fillable pair, so /bafill prints
        // nothing.
        assertEquals("", run("/bafill"));
        run("place 2 1 0", "/bareset");
        assertTrue(run("/bafill").contains(NO_VOLUME));
    }

    @Test
    public void fillTakesExactlyTheMissingBlocksInSurvivalAndNoneInCreative() {
        run("join Alice", "give STONE 10", "place 0 1 0", "place 2 1 1", "/bafill", "tick");
        assertBox(STONE, 0, 1, 0, 2, 1, 1);
        // The box 0 1 0 to 2 1 1 has 6 blocks; two were placed by hand, so 4 are filled and 10 - 2
        // - 4 = 4 stone remain.
        assertEquals(10 - 2 - 4, count(STONE));

        run("gamemode creative", "place 0 3 0", "place 2 4 2", "/bafill", "tick");
        assertBox(STONE, 0, 3, 0, 2, 4, 2);
        // Neither the two creative placements nor the 18-block fill take any stone.
        assertEquals(4, count(STONE));
    }

    @Test
    public void fillRefusesBlocksInTheWayAndShortInventoryAndTakesNothing() {
        run("join Alice", "give STONE 5", "place 0 1 0", "place 2 1 2", "setblock 1 1 1 COBBLESTONE");
        assertTrue(run("/bafill", "tick").contains("There are blocks in the way!"));
        run("setblock 1 1 1 AIR");
        // The 9-block box lacks 7 blocks but only 3 stone remain, so fill refuses and takes none.
        assertTrue(run("/bafill", "tick").contains("You do not have enough blocks!"));
        assertEquals(3, count(STONE));
        assertEquals(AIR, type(1, 1, 1));
    }

    @Test
    public void hollowFillLeavesTheInsideAsItWasAndUncharged() {
        run("join Alice", "give STONE 64", "setblock 1 2 1 COBBLESTONE", "place 0 1 0", "place 2 3 2",
            "/bafill hollow", "tick");
        assertEquals(COBBLESTONE, type(1, 2, 1));
        assertEquals(STONE, type(1, 2, 0));
        assertEquals(STONE, type(1, 1, 1));
        // Of 27 blocks only the centre 1 2 1 is inner, so the shell costs 26: two placed by hand
        // and 24 filled.
        assertEquals(64 - 26, count(STONE));
    }

    @Test
    public void clearIsForCreativeOnlyAndClearsTheWholeBox() {
        run("join Alice", "give STONE 30", "place 0 1 0", "place 2 3 2", "/bafill", "tick", "place 0 5 0",
            "place 2 6 1");
        assertTrue(run("/baclear", "tick").contains("/baclear only valid in CREATIVE mode."));
        // Only the corner is checked because the rest of the second box was never filled.
        assertBox(STONE, 0, 5, 0, 0, 5, 0);
        run("gamemode creative", "/baclear", "tick");
        assertBox(AIR, 0, 5, 0, 2, 6, 1);
        assertBox(STONE, 0, 1, 0, 2, 3, 2);
    }

    @Test
    public void extendCopiesTheTrackedRowAndPaysPerStep() {
        run("join Alice", "give STONE 8", "place 0 1 0", "place 1 1 0", "/baextend 2");
        // Two copies of the row go up to y 3 at 2 stone each, so 8 - 2 - 4 = 2 remain.
        assertBox(STONE, 0, 1, 0, 1, 3, 0);
        assertEquals(2, count(STONE));
        run("/baextend north");
        assertBox(STONE, 0, 3, -1, 1, 3, -1);
        assertEquals(0, count(STONE));
        assertTrue(run("/baextend east").contains("Something is in the way of one of the blocks"));
        assertTrue(run("/baextend up").contains("You do not have enough blocks!"));
        assertTrue(run("/baextend down").contains("You cannot extend in direction down"));
        assertBox(AIR, -1, 3, -1, -1, 3, -1);
    }
}
