/*
 * Static helpers that take items from a player's inventory, at no cost in creative mode, and drop
 * items into a world.
 */
package com.calvitor.minecraft.plugins.buildassist;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Utils {
  public static boolean debitPlayer(Player player, Material type, int quantity) {
    if (player.getGameMode() == GameMode.CREATIVE) {
      // No cost in creative mode.
      return true;
    }

    Inventory inventory = player.getInventory();
    return debitInventory(inventory, type, quantity);
  }

  public static boolean debitInventory(Inventory inventory, Material type,
      int quantity) {
    // The total check guarantees that first(type) finds a slot on every pass of the loop. Example:
    // with stacks of 3 and 5, a debit of 4 clears the 3 and leaves the other stack at 4.
    if (!inventory.contains(type, quantity)) {
      return false;
    }

    while (quantity > 0) {
      int slot = inventory.first(type);
      ItemStack stack = inventory.getItem(slot);
      if (quantity >= stack.getAmount()) {
        quantity -= stack.getAmount();
        inventory.clear(slot);
      } else {
        stack.setAmount(stack.getAmount() - quantity);
        quantity = 0;
      }
    }

    return true;
  }

  public static boolean debitPlayer(Player player, ItemStack... stacks) {
    if (player.getGameMode() == GameMode.CREATIVE) {
      // No cost in creative mode.
      return true;
    }

    Inventory inventory = player.getInventory();
    return debitInventory(inventory, stacks);
  }

  public static boolean debitInventory(Inventory inventory, ItemStack... stacks) {
    // Every stack is checked before any is taken, so a failed debit leaves the inventory as it
    // was.
    for (ItemStack stack : stacks) {
      if (!inventory.containsAtLeast(stack, stack.getAmount())) {
        return false;
      }
    }
    for (ItemStack stack : stacks) {
      // Taken by material and amount only.
      debitInventory(inventory, stack.getType(), stack.getAmount());
    }
    return true;
  }

  public static void dropItem(Block block, Material type, int quantity) {
    while (quantity > 0) {
      // Splits the quantity into stacks no larger than the material's maximum: 150 of a 64-stack
      // item drops 64, 64 and 22. A quantity of zero or less drops nothing.
      int bundle = Math.min(quantity, type.getMaxStackSize());
      quantity -= bundle;
      ItemStack droppedItems = new ItemStack(type, bundle);
      block.getWorld().dropItemNaturally(block.getLocation(), droppedItems);
    }
  }
}
