/* Stand-in for Bukkit's InventoryClickEvent, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final ItemStack currentItem;

    public InventoryClickEvent(InventoryView view, ItemStack currentItem) {
        super(view);
        this.currentItem = currentItem;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }
}
