/*
 * The start: the console of the stand-in server (not part of Bukkit). It creates the server with a
 * world, loads the plug-in through plugin.yml and reads one action a line from standard input until
 * stop or the end of input, when the plug-in is disabled and saves.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Console {
    private final Server server;
    private final World world;
    private final PrintStream out;
    private Player player;

    public Console(File folder, PrintStream out) {
        this.out = out;
        server = new Server(folder, out);
        world = server.createWorld("world");
        server.loadPlugin();
    }

    public static void main(String[] args) throws IOException {
        Console console = new Console(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.execute(line)) {
                return;
            }
        }
        console.execute("stop");
    }

    public Server getServer() {
        return server;
    }

    public World getWorld() {
        return world;
    }

    /**
     * The acting player.
     */
    public Player getPlayer() {
        return player;
    }

    private Player player() {
        if (player == null) {
            throw new IllegalStateException("No player: join NAME first");
        }
        return player;
    }

    private Block block(String[] words) {
        return world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    /**
     * MATERIAL[:DATA], with an amount.
     */
    private static ItemStack item(String word, int amount) {
        String[] parts = word.toUpperCase().split(":");
        ItemStack item = new ItemStack(Material.valueOf(parts[0]), amount);
        item.setDurability(parts.length > 1 ? Short.parseShort(parts[1]) : 0);
        return item;
    }

    /**
     * Runs one action and prints what it shows. Returns false after stop.
     */
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
            case "":
                break;
            case "join":
                player = server.join(words[1]);
                break;
            case "quit":
                server.quit(player());
                break;
            case "gamemode":
                player().setGameMode(GameMode.valueOf(words[1].toUpperCase()));
                break;
            case "give":
                player().getInventory().addItem(item(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1));
                break;
            case "hold":
                player().setHeldSlot(Integer.parseInt(words[1]));
                break;
            case "inv":
                for (int slot = 0; slot < player().getInventory().getSize(); slot++) {
                    if (player.getInventory().getItem(slot) != null) {
                        out.println("slot " + slot + ": " + player.getInventory().getItem(slot));
                    }
                }
                break;
            case "setblock":
                ItemStack item = item(words[4], 1);
                block(words).setType(item.getType());
                block(words).setData((byte) item.getDurability());
                break;
            case "block":
                out.println(block(words));
                break;
            case "place":
                player().place(block(words));
                break;
            case "break":
                player().breakBlock(block(words));
                break;
            case "hit":
                player().hit(block(words));
                break;
            case "use":
                player().use(block(words));
                break;
            case "move":
                player().moveTo(block(words).getLocation());
                break;
            case "sleep":
                player().sleep();
                break;
            case "craft":
                player().craft(item(words[1], 1), item(words[2], 1), item(words[3], 1));
                break;
            case "put":
                player().put(Integer.parseInt(words[1]));
                break;
            case "close":
                player().closeInventory();
                break;
            case "explode":
                world.createExplosion(block(words).getLocation(), Float.parseFloat(words[4]));
                break;
            case "light":
                world.setAmbientLight(Integer.parseInt(words[1]));
                break;
            case "drops":
                for (Map.Entry<Location, ItemStack> drop : world.getDrops()) {
                    out.println("dropped " + drop.getValue() + " at " + world.getBlockAt(drop.getKey()));
                }
                break;
            case "tick":
                server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                break;
            case "reload":
                server.reload();
                break;
            case "stop":
                server.disablePlugin();
                return false;
            case "console":
                server.dispatchCommand(server.getConsoleSender(), line.trim().substring("console".length()));
                break;
            default:
                if (words[0].startsWith("/")) {
                    server.dispatchCommand(player(), line.trim().substring(1));
                } else {
                    out.println("! Unknown action: " + words[0]);
                }
            }
        } catch (RuntimeException e) {
            out.println("! " + e);
        }
        return true;
    }
}
