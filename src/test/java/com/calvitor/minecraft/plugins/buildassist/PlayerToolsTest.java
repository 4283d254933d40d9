/*
 * Tests the player tools through console scripts: autotorch lighting dark spots as the player
 * moves, /baquickreturn sending a compass holder to the bed and back after a minute, and /basound
 * reporting nearby ores. Reloads and logouts check that saved state carries over.
 */
package com.calvitor.minecraft.plugins.buildassist;

import static org.bukkit.Material.AIR;
import static org.bukkit.Material.COMPASS;
import static org.bukkit.Material.SULPHUR;
import static org.bukkit.Material.TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.Test;

public class PlayerToolsTest extends ConsoleHarness {
    private static final String RETURNING = "Returning you to your /baquickreturn location!";

    private Location at() {
        return console.getPlayer().getLocation();
    }

    @Test
    public void autotorchLightsDarkSpotsUntilOutOfTorches() {
        run("join Alice", "light 0", "give TORCH 1");
        // An argument makes the executor return false, so the server prints the usage, which is
        // just the command.
        assertEquals("[Alice] /baautotorch\n", run("/baautotorch on"));
        assertEquals("[Alice] Autotorch enabled\n", run("/baautotorch"));
        run("move 0 1 0", "move 7 1 0");
        assertEquals(TORCH, type(0, 1, 0));
        assertEquals(AIR, type(7, 1, 0));
        assertEquals(0, count(TORCH));
        assertTrue(run("move 8 1 0").contains("You are out of torches, disabling autotorch mode"));
        // Torches given after the disable do not switch it back on: 9 1 0 stays dark until
        // /baautotorch is run again.
        run("give TORCH 1", "move 9 1 0");
        assertEquals(AIR, type(9, 1, 0));
        assertEquals("[Alice] Autotorch enabled\n", run("/baautotorch"));
    }

    @Test
    public void autotorchPlayersOutliveAReload() {
        // Autotorch is enabled before the reload and the light lowered after it, so the torch at 3
        // 1 3 shows the setting was saved.
        run("join Alice", "/baautotorch", "reload", "light 0", "gamemode creative", "move 3 1 3");
        assertEquals(TORCH, type(3, 1, 3));
    }

    @Test
    public void quickReturnGoesToBedAndBackAfterAMinute() {
        run("join Alice", "give COMPASS 1");
        assertTrue(run("/baquickreturn").contains("You must have slept in a bed already."));
        assertEquals(1, count(COMPASS));
        run("move 10 1 10", "sleep", "move 50 1 50");
        // 1199 ticks is one short of a minute at 20 ticks a second; the second and third requests
        // are refused while the first is pending.
        String said = run("/baquickreturn", "/baquickreturn", "/baquickreturn", "tick 1199");
        assertTrue(said.contains("You must wait until you are returned before running /baquickreturn again."));
        // The first request teleports to the bed at x 10 at once and takes the compass.
        assertEquals(10, at().getBlockX());
        assertEquals(0, count(COMPASS));
        for (int seconds = 50; seconds >= 10; seconds -= 10) {
            assertTrue(said.contains("Hurry up, you'll be returned in " + seconds + " seconds!"));
        }
        assertFalse(said.contains(RETURNING));
        assertTrue(run("tick").contains(RETURNING));
        assertEquals(50, at().getBlockX());
        assertTrue(run("/baquickreturn").contains("/baquickreturn requires one compass"));
    }

    @Test
    public void aPendingReturnOutlivesAReloadAndWaitsForTheLogin() {
        run("join Alice", "give COMPASS 1", "move 10 1 10", "sleep", "move 50 1 50", "/baquickreturn", "reload",
            "quit", "tick 1300");
        // The return survives the reload, and the player, offline past the minute, stays at the
        // bed until the next login.
        assertEquals(10, at().getBlockX());
        assertTrue(run("join Alice", "tick").contains(RETURNING));
        assertEquals(50, at().getBlockX());
    }

    @Test
    public void aReturnRunAwayFromTheBedsWorldIsFinishedAtTheLogin() {
        run("join Alice", "give COMPASS 1");
        // The bed is in a second world, so the return must bring the player back to the main world
        // at x 50.
        console.getPlayer().teleport(new Location(console.getServer().createWorld("nether"), 10, 1, 10));
        run("sleep", "move 50 1 50", "/baquickreturn", "quit", "tick 1300");
        assertTrue(run("join Alice", "tick").contains(RETURNING));
        assertEquals(console.getWorld(), console.getPlayer().getWorld());
        assertEquals(50, at().getBlockX());
        assertTrue(run("/baquickreturn").contains("/baquickreturn requires one compass"));
    }

    @Test
    public void soundingReportsOresBasicOrCountedForGunpowder() {
        run("join Bob", "move 0 10 0", "setblock 1 10 0 STONE", "setblock 1 5 1 COAL_ORE", "setblock -4 3 4 COAL_ORE",
            "setblock 5 3 0 DIAMOND_ORE", "setblock 0 9 0 IRON_ORE");
        String basic = run("/basound", "tick 10");
        // 25 characters span the [Bob] prefix and "Sounding complete! ".
        assertEquals("[Bob] Sounding complete! ", basic.substring(0, 25));
        assertTrue(basic.contains("Detected COAL_ORE. ") && basic.contains("Detected IRON_ORE. "));
        assertFalse(basic.contains("DIAMOND"));
        assertEquals(Material.STONE, type(1, 10, 0));

        // Without gunpowder, which is SULPHUR here, the full sounding is refused; an extra
        // argument gets the usage.
        assertTrue(run("/basound full").contains("A full sounding costs one gunpowder."));
        assertTrue(run("/basound full now").contains("/basound [full]"));
        run("give SULPHUR 1");
        // The paid sounding prints nothing for 18 ticks and reports counts on the 19th, taking the
        // gunpowder.
        assertEquals("", run("/basound full", "tick 18"));
        String full = run("tick 1");
        assertTrue(full.contains("Found 2 COAL_ORE. ") && full.contains("Found 1 IRON_ORE. "));
        assertEquals(0, count(SULPHUR));
    }
}
