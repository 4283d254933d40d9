/* Stand-in for Bukkit's Material: the constants this plug-in names; not Bukkit's code. */
package org.bukkit;

public enum Material {
    AIR, BEDROCK, STONE, COBBLESTONE, SANDSTONE, GOLD_BLOCK, OBSIDIAN, IRON_BLOCK, DIAMOND_BLOCK,
    EMERALD_BLOCK, QUARTZ_BLOCK, BRICK, SMOOTH_BRICK, MOSSY_COBBLESTONE, FENCE, TORCH, LEVER, DIODE,
    DIODE_BLOCK_OFF, DIODE_BLOCK_ON, REDSTONE_TORCH_OFF, REDSTONE_TORCH_ON, REDSTONE, COMPASS,
    SULPHUR, COAL_ORE, DIAMOND_ORE, EMERALD_ORE, GLOWING_REDSTONE_ORE, GOLD_ORE, IRON_ORE,
    LAPIS_ORE, QUARTZ_ORE, REDSTONE_ORE;

    /**
     * Every material this plug-in names stacks to 64.
     */
    public int getMaxStackSize() {
        return 64;
    }
}
