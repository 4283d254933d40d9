/*
 * Stand-in for Bukkit's World, written from this plug-in's calls; not Bukkit's code. Blocks are air,
 * and bedrock at y 0 and below; light is the ambient level or the torches' light.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<List<Integer>, Block>();
    private final List<Map.Entry<Location, ItemStack>> drops = new ArrayList<Map.Entry<Location, ItemStack>>();
    private int ambientLight = 15;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Derived from the name, so it is the same after a restart.
     */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The same spot always gives the same block.
     */
    public Block getBlockAt(int x, int y, int z) {
        List<Integer> key = Arrays.asList(x, y, z);
        Block block = blocks.get(key);
        if (block == null) {
            block = new Block(this, x, y, z);
            blocks.put(key, block);
        }
        return block;
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * 0 is dark, 15 is day.
     */
    public void setAmbientLight(int ambientLight) {
        this.ambientLight = ambientLight;
    }

    /**
     * The higher of the ambient light and each torch's 14 less its distance in blocks.
     */
    public int getLightAt(Block block) {
        int light = ambientLight;
        for (Block torch : blocks.values()) {
            if (torch.getType() == Material.TORCH) {
                int distance = Math.abs(torch.getX() - block.getX()) + Math.abs(torch.getY() - block.getY())
                        + Math.abs(torch.getZ() - block.getZ());
                light = Math.max(light, 14 - distance);
            }
        }
        return light;
    }

    /**
     * There is nobody to hear it.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Takes the non-air blocks closer than power, lets the listeners spare some, and breaks the rest.
     */
    public boolean createExplosion(Location location, float power) {
        List<Block> blockList = new ArrayList<Block>();
        int reach = (int) Math.ceil(power);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    Block block = getBlockAt(location.getBlockX() + dx, location.getBlockY() + dy,
                            location.getBlockZ() + dz);
                    if (block.getType() != Material.AIR && Math.sqrt(dx * dx + dy * dy + dz * dz) < power) {
                        blockList.add(block);
                    }
                }
            }
        }
        server.getPluginManager().callEvent(new EntityExplodeEvent(blockList));
        for (Block block : blockList) {
            block.breakNaturally();
        }
        return true;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(new AbstractMap.SimpleEntry<Location, ItemStack>(location, new ItemStack(item)));
    }

    public List<Map.Entry<Location, ItemStack>> getDrops() {
        return drops;
    }
}
