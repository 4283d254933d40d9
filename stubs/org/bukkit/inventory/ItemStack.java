/* Stand-in for Bukkit's ItemStack, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;

public class ItemStack {
    private final Material type;
    private int amount;
    private short durability;
    private String displayName;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        this.durability = stack.durability;
        this.displayName = stack.displayName;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    /**
     * A copy: changes take effect through setItemMeta.
     */
    public ItemMeta getItemMeta() {
        return new ItemMeta(displayName);
    }

    public void setItemMeta(ItemMeta meta) {
        this.displayName = meta.getDisplayName();
    }

    /**
     * The type and the durability as the data byte.
     */
    public MaterialData getData() {
        return new MaterialData(type, (byte) durability);
    }

    /**
     * Equal but for the amount: type, durability and display name.
     */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && stack.type == type && stack.durability == durability
                && (displayName == null ? stack.displayName == null : displayName.equals(stack.displayName));
    }

    @Override
    public String toString() {
        return amount + " " + type + ":" + durability + (displayName == null ? "" : " \"" + displayName + "\"");
    }
}
