/*
 * Builds portcullis gates from console scripts and checks them tick by tick. Crafted top stones in
 * a row at y 5 make a gate that holds fences and is linked to a lever; the lever's redstone closes
 * or opens it row by row, and allowed players can open it by knocking.
 */
package com.calvitor.minecraft.plugins.buildassist;

import static org.bukkit.Material.AIR;
import static org.bukkit.Material.FENCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.Test;

public class PortcullisTest extends ConsoleHarness {
    private static final String REMEMBER_FENCES = "Remember to add fences to the portcullis";

    /**
     * Alice crafts three top stones and holds them in slot 2.
     */
    private void craftTopStones() {
        run("join Alice", "give REDSTONE 6", "give STONE 3", "craft REDSTONE STONE REDSTONE",
            "craft REDSTONE STONE REDSTONE", "craft REDSTONE STONE REDSTONE", "hold 2");
    }

    /**
     * Alice builds a gate of three columns under y 5 (four free rows), arms it with a lever at
     * 4 1 0, and puts the fences in it.
     */
    private String buildGate(int fences) {
        craftTopStones();
        // Using the top stone while holding slot 9 opens its store, and put moves inventory slots
        // 0 and 1 into it.
        return run("place 0 5 0", "place 1 5 0", "place 2 5 0", "give LEVER 1", "hold 0", "use 1 5 0",
            "place 4 1 0", "give FENCE " + fences, "hold 9", "use 1 5 0", "put 0", "put 1", "close", "tick 5");
    }

    private void assertColumns(Material type, int y) {
        for (int x = 0; x <= 2; x++) {
            assertEquals(x + " " + y, type, type(x, y, 0));
        }
    }

    private void assertRows(int closedRows) {
        for (int y = 4; y >= 1; y--) {
            // Row n is y 5 - n, so closedRows 2 means fences at y 4 and 3 and air at y 2 and 1.
            assertColumns(5 - y <= closedRows ? FENCE : AIR, y);
        }
    }

    @Test
    public void topStonesAreCraftedAndStartGatesButNotNextToTwo() {
        craftTopStones();
        run("give REDSTONE 2", "give SANDSTONE:1 1", "craft REDSTONE SANDSTONE:1 REDSTONE");
        ItemStack chiseled = console.getPlayer().getInventory().getItem(0);
        assertEquals("Portcullis Gate Chiseled Sandstone", chiseled.getItemMeta().getDisplayName());
        assertEquals("Portcullis Gate Stone", console.getPlayer().getInventory().getItem(2).getItemMeta().getDisplayName());

        // Stones at 0 5 0 and 2 5 0 are separate gates, so the middle one would join two and is
        // refused, leaving one top stone in the inventory.
        run("place 0 5 0", "place 2 5 0");
        assertTrue(run("place 1 5 0").contains("You cannot place a portcullis top block next to two portcullises"));
        assertEquals(AIR, type(1, 5, 0));
        assertEquals(1, count(Material.STONE));

        // 1 5 0 is now plain stone, so using it with the lever links nothing and placing the lever
        // gives no reminder; using the top stone at 0 5 0 first does.
        run("give STONE 1", "hold 1", "place 1 5 0", "give LEVER 2", "hold 1", "use 1 5 0");
        assertFalse(run("place 4 1 0").contains(REMEMBER_FENCES));
        assertTrue(run("use 0 5 0", "place 5 1 0").contains(REMEMBER_FENCES));
    }

    @Test
    public void theLeverMeasuresTheFreeHeightAndBarsMoreTopStones() {
        run("setblock 1 2 0 COBBLESTONE");
        buildGate(12);
        run("give STONE 1", "give REDSTONE 2", "craft REDSTONE STONE REDSTONE", "hold 0");
        assertTrue(run("place 3 5 0").contains("You cannot add to a portcullis that has a lever associated with it"));
        run("use 4 1 0", "tick 40");
        // The cobblestone at 1 2 0 stops the middle column at y 3, and the other columns stop
        // there too although 0 2 0 is free.
        assertColumns(FENCE, 3);
        assertEquals(Material.COBBLESTONE, type(1, 2, 0));
        assertEquals(AIR, type(0, 2, 0));
    }

    @Test
    public void theGateTakesOnlyFencesAndClosesAsFarAsTheyGo() {
        craftTopStones();
        run("place 0 5 0", "place 1 5 0", "place 2 5 0", "give FENCE 7", "give COMPASS 1", "hold 9", "use 1 5 0",
            "put 1", "put 0", "close");
        assertEquals(1, count(Material.COMPASS));
        assertEquals(0, count(FENCE));
        run("give LEVER 1", "hold 0", "use 1 5 0", "place 4 1 0", "use 4 1 0", "tick 60");
        // 7 fences over 3 columns fill 2 whole rows, so the gate closes two rows.
        assertRows(2);
    }

    @Test
    public void redstoneClosesARowEveryFiveTicksAndOpensOneEveryTen() {
        buildGate(12);
        run("setblock 0 4 0 COBBLESTONE", "use 4 1 0", "tick 5");
        assertRows(1);
        // The cobblestone at 0 4 0 gave way to the first row and was dropped as an item.
        assertTrue(run("drops").contains("dropped 1 COBBLESTONE:0 at 0 4 0"));
        run("tick 5");
        assertRows(2);
        // After 30 ticks of closing all 4 rows are shut; turning the lever off opens one row on
        // the 10th tick and the other three over the next 30.
        run("tick 20", "use 4 1 0", "tick 9");
        assertRows(4);
        run("tick 1");
        assertRows(3);
        run("tick 30");
        assertRows(0);
    }

    @Test
    public void fencesAreProtectedAndABrokenTopStoneTakesItsColumn() {
        buildGate(12);
        // Bob does not own the gate, so his break fails, and the explosion at 2 2 0 removes the
        // cobblestone beside it but no part of the gate.
        run("use 4 1 0", "tick 30", "join Bob", "break 1 1 0", "setblock 3 2 0 COBBLESTONE", "explode 2 2 0 4");
        assertRows(4);
        assertEquals(Material.LEVER, type(4, 1, 0));
        assertColumns(Material.STONE, 5);
        assertEquals(AIR, type(3, 2, 0));

        // With the gate open, breaking the top stone at 2 5 0 drops it with its name and its
        // column's 4 fences, so x 2 stays empty when the gate closes again.
        run("join Alice", "use 4 1 0", "tick 60", "break 2 5 0", "use 4 1 0", "tick 60");
        String drops = run("drops");
        assertTrue(drops.contains("dropped 1 STONE:0 \"Portcullis Gate Stone\" at 2 5 0"));
        assertTrue(drops.contains("dropped 4 FENCE:0 at 2 5 0"));
        assertEquals(AIR, type(2, 1, 0));
        assertEquals(FENCE, type(1, 1, 0));
    }

    @Test
    public void knockingOpensForAllowedPlayersOnly() {
        buildGate(12);
        run("use 4 1 0", "tick 30", "hit 1 1 0", "tick 40");
        assertRows(0);
        run("tick 25");
        assertRows(4);

        // Names are compared without case, so alice is the owner herself.
        assertTrue(run("/baportcullisknockdeny alice").contains("You cannot affect your own permissions on your portcullis"));
        run("join Bob", "hit 1 1 0", "tick 40");
        assertRows(4);
        run("join Alice", "/baportcullisknockallow Bob");
        // Hits that report a permission change or the allow list are expected not to open the
        // gate, which is still shut after 40 ticks.
        assertTrue(run("hit 1 1 0").contains("Bob can now open this portcullis by knocking."));
        assertTrue(run("/baportcullisknockallow", "hit 1 1 0").contains("Allowed knockers:  alice bob"));
        run("tick 40");
        assertRows(4);
        run("join Bob", "hit 1 1 0", "tick 40");
        assertRows(0);
        run("tick 25", "join Alice", "/baportcullisknockdeny Bob");
        assertTrue(run("hit 1 1 0").contains("Bob can no longer open this portcullis by knocking."));
        run("join Bob", "hit 1 1 0", "tick 40");
        assertRows(4);
    }

    @Test
    public void gatesOutliveAReloadAndKeepMoving() {
        buildGate(12);
        // The gate keeps closing across the reload: 5 ticks before it and 15 after shut all 4
        // rows.
        run("/baportcullisknockallow Bob", "use 4 1 0", "tick 5", "hit 1 4 0", "reload", "tick 15");
        assertRows(4);
        run("tick 5");
        assertRows(4);
        run("join Bob", "hit 1 1 0", "tick 40");
        assertRows(0);
        // Turning the lever off opens the gate, so the lever link survived the reload as well.
        run("tick 25", "join Alice", "use 4 1 0", "tick 50");
        assertRows(0);
    }
}
