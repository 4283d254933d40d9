/* Stand-in for Bukkit's Block, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type;
    private byte data;
    /**
     * The redstone power of a lever: 0 or 15.
     */
    private int power;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = y <= 0 ? Material.BEDROCK : Material.AIR;
    }

    public Material getType() {
        return type;
    }

    /**
     * A new type starts with data 0.
     */
    public void setType(Material type) {
        this.type = type;
        this.data = 0;
    }

    public byte getData() {
        return data;
    }

    public void setData(byte data) {
        this.data = data;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public byte getLightLevel() {
        return (byte) world.getLightAt(this);
    }

    public BlockState getState() {
        return new BlockState(new MaterialData(type, data));
    }

    /**
     * Drops the block's item and leaves air; air breaks to nothing.
     */
    public boolean breakNaturally() {
        if (type == Material.AIR) {
            return false;
        }
        // Drops the block's own type with its data as durability, whatever the block is. Bukkit
        // instead follows the game's drop rules, so stone gives cobblestone and some blocks drop
        // nothing.
        ItemStack item = new ItemStack(type);
        item.setDurability(data);
        world.dropItemNaturally(getLocation(), item);
        setType(Material.AIR);
        return true;
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z + " " + type + ":" + data + (power > 0 ? " power " + power : "");
    }
}
