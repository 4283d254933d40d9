/* Stand-in for Bukkit's Bukkit class, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    /**
     * Set by the stand-in server when it is created.
     */
    static Server server;

    private Bukkit() {
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (server == null) {
            throw new IllegalStateException("No server is running");
        }
        return new Inventory(size);
    }
}
