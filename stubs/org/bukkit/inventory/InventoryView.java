/* Stand-in for Bukkit's InventoryView, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.inventory;

/**
 * An open inventory, shown above the player's own.
 */
public class InventoryView {
    private final Inventory topInventory;

    public InventoryView(Inventory topInventory) {
        this.topInventory = topInventory;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }
}
