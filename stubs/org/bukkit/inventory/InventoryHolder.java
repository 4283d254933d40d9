/* Stand-in for Bukkit's InventoryHolder, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.inventory;

public interface InventoryHolder {
}
