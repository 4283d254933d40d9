/* Stand-in for Bukkit's Inventory, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public void clear(int slot) {
        slots[slot] = null;
    }

    /**
     * True when the stacks of the type hold at least amount in all.
     */
    public boolean contains(Material type, int amount) {
        int total = 0;
        for (ItemStack stack : all(type).values()) {
            total += stack.getAmount();
        }
        return total >= amount;
    }

    /**
     * A null item throws NullPointerException at item.isSimilar in this stub, unlike Bukkit, whose
     * Inventory returns false for a null item; an amount below 1 still gives true, as in Bukkit.
     */
    public boolean containsAtLeast(ItemStack item, int amount) {
        int total = 0;
        for (ItemStack stack : slots) {
            if (item.isSimilar(stack)) {
                total += stack.getAmount();
            }
        }
        return total >= amount;
    }

    /**
     * The first slot with the type, or -1.
     */
    public int first(Material type) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null && slots[slot].getType() == type) {
                return slot;
            }
        }
        return -1;
    }

    public HashMap<Integer, ItemStack> all(Material type) {
        HashMap<Integer, ItemStack> found = new HashMap<Integer, ItemStack>();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null && slots[slot].getType() == type) {
                found.put(slot, slots[slot]);
            }
        }
        return found;
    }

    /**
     * Fills similar stacks up to the stack size, then empty slots. Returns what did not fit, keyed
     * by the index of the item it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        // A null element throws NullPointerException at getAmount in this stub, unlike Bukkit,
        // which rejects null items with IllegalArgumentException.
        HashMap<Integer, ItemStack> notAdded = new HashMap<Integer, ItemStack>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            int maxStackSize = items[i].getType().getMaxStackSize();
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                if (items[i].isSimilar(slots[slot])) {
                    int moved = Math.min(left, maxStackSize - slots[slot].getAmount());
                    if (moved > 0) {
                        slots[slot].setAmount(slots[slot].getAmount() + moved);
                        left -= moved;
                    }
                }
            }
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                if (slots[slot] == null) {
                    slots[slot] = new ItemStack(items[i]);
                    slots[slot].setAmount(Math.min(left, maxStackSize));
                    left -= slots[slot].getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = new ItemStack(items[i]);
                rest.setAmount(left);
                notAdded.put(i, rest);
            }
        }
        return notAdded;
    }
}
