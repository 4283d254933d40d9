/*
 * Stand-in for Bukkit's Player, written from this plug-in's calls; not Bukkit's code. Beside the API
 * it has the actions a player takes on the stand-in server, each firing the event a server fires.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

public class Player implements CommandSender, InventoryHolder {
    private final Server server;
    private final String name;
    private final Inventory inventory = new Inventory(36);
    private final List<String> messages = new ArrayList<String>();
    private Location location;
    private Location bedSpawnLocation;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int heldSlot;
    private InventoryView openView;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Kept, and shown on the console.
     */
    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.show("[" + name + "] " + message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Only moves the player and returns true. Bukkit first fires a cancellable PlayerTeleportEvent
     * and returns false when it is cancelled.
     */
    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    /**
     * Gives whatever sleep last stored, even if no bed remains there. Bukkit returns null once
     * that bed is gone.
     */
    public Location getBedSpawnLocation() {
        return bedSpawnLocation;
    }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory);
        return openView;
    }

    /**
     * An empty held slot gives null here, whereas Bukkit gives an air stack.
     */
    public ItemStack getItemInHand() {
        return inventory.getItem(heldSlot);
    }

    public void setHeldSlot(int heldSlot) {
        this.heldSlot = heldSlot;
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private void takeOne(int slot) {
        ItemStack stack = inventory.getItem(slot);
        stack.setAmount(stack.getAmount() - 1);
        if (stack.getAmount() == 0) {
            inventory.clear(slot);
        }
    }

    /**
     * Sleeping in a bed here sets the bed spawn.
     */
    public void sleep() {
        bedSpawnLocation = location;
    }

    public void moveTo(Location location) {
        this.location = location;
        // The location is already set and this event cannot be cancelled. In Bukkit,
        // PlayerMoveEvent is cancellable and holds the from and to locations.
        call(new PlayerMoveEvent(this));
    }

    /**
     * Places the held item at a free spot; a cancelled place is undone, and one item is used in
     * survival.
     */
    public void place(Block block) {
        ItemStack item = getItemInHand();
        if (item == null) {
            throw new IllegalStateException(name + " holds nothing");
        }
        if (block.getType() != Material.AIR) {
            throw new IllegalStateException("Not free: " + block);
        }
        block.setType(item.getType() == Material.DIODE ? Material.DIODE_BLOCK_OFF : item.getType());
        block.setData((byte) item.getDurability());
        if (call(new BlockPlaceEvent(block, this, item)).isCancelled()) {
            block.setType(Material.AIR);
        } else if (gameMode == GameMode.SURVIVAL) {
            takeOne(heldSlot);
        }
    }

    public void breakBlock(Block block) {
        if (!call(new BlockBreakEvent(block, this)).isCancelled()) {
            block.breakNaturally();
        }
    }

    /**
     * The first left click on a block.
     */
    public void hit(Block block) {
        call(new BlockDamageEvent(block, this));
    }

    /**
     * Right-clicks a block with the held item; a lever flips between power 0 and 15.
     */
    public void use(Block block) {
        PlayerInteractEvent event = call(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, getItemInHand(), block));
        if (!event.isCancelled() && block.getType() == Material.LEVER) {
            int oldCurrent = block.getPower();
            block.setPower(15 - oldCurrent);
            call(new BlockRedstoneEvent(block, oldCurrent, block.getPower()));
        }
    }

    /**
     * Crafts one row of ingredients against the recipes that plugins added: takes one of each and
     * gives the result.
     */
    public void craft(ItemStack... row) {
        // No crafting event is fired, unlike Bukkit, where taking a crafted result fires a
        // cancellable CraftItemEvent, so listeners here cannot stop a craft.
        for (ShapedRecipe recipe : server.getRecipes()) {
            if (recipe.matches(row)) {
                for (ItemStack ingredient : row) {
                    int needed = 0;
                    for (ItemStack other : row) {
                        if (ingredient.isSimilar(other)) {
                            needed++;
                        }
                    }
                    if (!inventory.containsAtLeast(ingredient, needed)) {
                        throw new IllegalStateException(name + " has no " + ingredient);
                    }
                }
                for (ItemStack ingredient : row) {
                    int slot = 0;
                    while (!ingredient.isSimilar(inventory.getItem(slot))) {
                        slot++;
                    }
                    takeOne(slot);
                }
                inventory.addItem(recipe.getResult());
                return;
            }
        }
        throw new IllegalStateException("No recipe for that row");
    }

    /**
     * Clicks one of the player's own slots with an inventory open: the stack moves into it unless
     * the click is cancelled.
     */
    public void put(int slot) {
        if (openView == null) {
            throw new IllegalStateException(name + " has no inventory open");
        }
        ItemStack stack = inventory.getItem(slot);
        if (!call(new InventoryClickEvent(openView, stack)).isCancelled() && stack != null) {
            inventory.clear(slot);
            ItemStack rest = openView.getTopInventory().addItem(stack).get(0);
            inventory.setItem(slot, rest);
        }
    }

    public void closeInventory() {
        if (openView != null) {
            InventoryView view = openView;
            openView = null;
            call(new InventoryCloseEvent(view));
        }
    }
}
