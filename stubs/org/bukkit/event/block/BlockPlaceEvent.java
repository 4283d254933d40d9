/* Stand-in for Bukkit's BlockPlaceEvent, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;

    /**
     * Bukkit's constructor also takes the block placed against and a canBuild flag.
     */
    public BlockPlaceEvent(Block block, Player player, ItemStack itemInHand) {
        super(block);
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }
}
