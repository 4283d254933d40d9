/* Stand-in for Bukkit's InventoryCloseEvent, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }
}
