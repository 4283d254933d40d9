package com.calvitor.minecraft.plugins.buildassist;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bukkit.Console;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the stand-in server's console, as a user types its actions, in a fresh server folder.
 */
public abstract class ConsoleHarness {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected Console console;

    @Before
    public void startServer() {
        console = new Console(folder.getRoot(), new PrintStream(output, true));
    }

    /**
     * Runs the lines and returns what they printed.
     */
    protected String run(String... lines) {
        int start = output.size();
        for (String line : lines) {
            console.execute(line);
        }
        return output.toString().substring(start);
    }

    protected Block block(int x, int y, int z) {
        return console.getWorld().getBlockAt(x, y, z);
    }

    protected Material type(int x, int y, int z) {
        return block(x, y, z).getType();
    }

    /**
     * How many items of the type the acting player has.
     */
    protected int count(Material type) {
        int total = 0;
        for (ItemStack stack : console.getPlayer().getInventory().all(type).values()) {
            total += stack.getAmount();
        }
        return total;
    }
}
