/*
 * Turns specially named crafted stone blocks into portcullis gates: top stones placed side by side
 * at one height form a gate, fence rows hang below them, and a lever, repeater or redstone torch
 * that the owner attaches drives them. onPlayerInteractEvent and onBlockPlaceEvent build and
 * configure gates, while the other listeners forward world and inventory events to every
 * Portcullis in the shared static list. Each Portcullis starts a GateRunnable timer that places or
 * removes one fence row per step until the target state is reached. Players the owner allows can
 * also open a gate by hitting its fences; the allow and deny commands only queue a request that
 * the owner's next knock applies. Gates are written to a versioned binary file by save and rebuilt
 * when the class is constructed.
 */
package com.calvitor.minecraft.plugins.buildassist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as the executor for the two knock-permission commands, as the event listener for every
 * gate, and as the Saveable whose save writes all gates to disk.
 */
public class BuildPortcullisCommand implements CommandExecutor, Listener, Saveable {

	/**
	 * Base name only; save and loadSavedInstances both append ".save" inside the plugin's data
	 * folder.
	 */
	private static String SAVE_FILE = "babuildportcullis";

	/**
	 * Looked up with plugin.getCommand in the constructor and compared case-insensitively in
	 * onCommand.
	 */
	private static String COMMAND_ALLOW = "baportcullisknockallow";

	private static String COMMAND_DENY = "baportcullisknockdeny";

	private BuildAssist plugin;

	/**
	 * Written both as the file header and as the first int of each gate record; loadSavedInstances
	 * accepts headers from 1 up to this value, and outputToStream writes the version 4 layout that
	 * the Portcullis stream constructor reads back.
	 */
	private static final int VERSION = 4;

	/**
	 * The data value is stored as the stack's durability, which is what getTopStone and
	 * isTopStoneType compare against a placed block's data byte.
	 */
	private static void createTopStone(Material type, int data, String name) {
		ItemStack createdStack = new ItemStack(type);
		ItemMeta meta = createdStack.getItemMeta();
		meta.setDisplayName(name);
		createdStack.setItemMeta(meta);
		createdStack.setDurability((short)data);
		topStones.add(createdStack);
	}

	/**
	 * Each configured stack has a distinct type and data pair, so at most one entry can match;
	 * returns null when the block is not a top stone.
	 */
	private static ItemStack getTopStone(Block block) {
		BlockState state = block.getState();
		for (ItemStack stone : topStones) {
			if (stone.getType() == block.getType() && state.getData().getData() == stone.getData().getData()) {
				return stone;
			}
		}
		return null;
	}

	/**
	 * Same type and data test as getTopStone; used while loading to check the saved positions
	 * still hold top stones.
	 */
	private static boolean isTopStoneType(Block block) {
		if (block == null) {
			return false;
		}
		BlockState state = block.getState();
		for (ItemStack stone : topStones) {
			if (stone.getType() == block.getType() && state.getData().getData() == stone.getData().getData()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * isSimilar also compares the item meta, so an ordinary block of the same material without the
	 * custom display name is not treated as a top stone.
	 */
	private static boolean isTopStone(ItemStack itemStack) {
		for (ItemStack stone : topStones) {
			if (stone.isSimilar(itemStack)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Templates for every top stone, used for matching placed blocks and items and as the results
	 * of the recipes added in the constructor.
	 */
	private static final Set<ItemStack> topStones = new HashSet<ItemStack>();
	static {
		// stone
		createTopStone(Material.STONE, 0, "Portcullis Gate Stone");
		createTopStone(Material.COBBLESTONE, 0, "Portcullis Gate Cobblestone");
		createTopStone(Material.SANDSTONE, 0, "Portcullis Gate Sandstone");
		createTopStone(Material.SANDSTONE, 1, "Portcullis Gate Chiseled Sandstone");
		createTopStone(Material.SANDSTONE, 2, "Portcullis Gate Smooth Sandstone");
		createTopStone(Material.GOLD_BLOCK, 0, "Portcullis Gate Gold Block");
		createTopStone(Material.OBSIDIAN, 0, "Portcullis Gate Obsidian Block");
		createTopStone(Material.IRON_BLOCK, 0, "Portcullis Gate Iron Block");
		createTopStone(Material.DIAMOND_BLOCK, 0, "Portcullis Gate Diamond Block");
		createTopStone(Material.EMERALD_BLOCK, 0, "Portcullis Gate Emerald Block");
		createTopStone(Material.QUARTZ_BLOCK, 0, "Portcullis Gate Quartz Block");
		createTopStone(Material.QUARTZ_BLOCK, 1, "Portcullis Gate Chiseled Quartz Block");
		createTopStone(Material.QUARTZ_BLOCK, 2, "Portcullis Gate Pillar Quartz Block");
		createTopStone(Material.BRICK, 0, "Portcullis Gate Brick");
		createTopStone(Material.SMOOTH_BRICK, 0, "Portcullis Gate Stone Brick");
		createTopStone(Material.SMOOTH_BRICK, 1, "Portcullis Mossy Gate Stone");
		createTopStone(Material.SMOOTH_BRICK, 2, "Portcullis Cracked Gate Stone");
		createTopStone(Material.SMOOTH_BRICK, 3, "Portcullis Chiseled Gate Stone");
		createTopStone(Material.MOSSY_COBBLESTONE, 0, "Portcullis Gate Moss Stone");
	}

	/**
	 * Holds both item and placed-block forms, because onPlayerInteractEvent checks the item in
	 * hand while onBlockPlaceEvent checks the placed block.
	 */
	private static final Set<Material> activatorTypes = new HashSet<Material>();
	static {
		activatorTypes.add(Material.LEVER);
		activatorTypes.add(Material.DIODE);
		activatorTypes.add(Material.DIODE_BLOCK_OFF);       // for redstone repeaters
		activatorTypes.add(Material.DIODE_BLOCK_ON);
		activatorTypes.add(Material.REDSTONE_TORCH_OFF);
		activatorTypes.add(Material.REDSTONE_TORCH_ON);
	}

	/**
	 * One gate: a row of top blocks at a single Y, with fence rows below them counted by
	 * currentHeight and fences supplied from its own small inventory.
	 */
	private static class Portcullis {

		final Server server;

		final World world;

		final Plugin plugin;

		/**
		 * Used as both the start delay and the period of the GateRunnable timer, so the gate is
		 * examined every 5 ticks.
		 */
		private static final int TICKS_PER_RUN = 5;

		/**
		 * Lower-cased names; entry 0 is the owner used by isOwner, so the creating player is added
		 * first.
		 */
		final List<String> allowedKnockers = new ArrayList<String>();

		/**
		 * Cached count of fences in the inventory, including those currently placed as rows;
		 * refreshed by recomputeInventoryCount only when inventoryCountDirty is set.
		 */
		int numFencesInInventory;

		/**
		 * Set by every click or drag the listener forwards, not just those in this gate's view, so
		 * the next recount may run without need.
		 */
		boolean inventoryCountDirty;

		/**
		 * Only the fence count is persisted; on load it is refilled with a single addItem of that
		 * many fences.
		 */
		Inventory inventory = Bukkit.createInventory(null, 9, "Add fences to portcullis");
		
		/**
		 * Non-null while the owner has the inventory open; startGate defers and adjustInventory
		 * refuses a second opener until it closes.
		 */
		InventoryView inventoryView;
		
		/**
		 * Number of fence rows currently placed below the top blocks; 0 means fully open.
		 */
		int currentHeight;

		final List<Block> topBlocks = new ArrayList<Block>();

		/**
		 * All top blocks share this Y, because isAdjacent only accepts blocks level with the first
		 * one.
		 */
		final int topY;

		/**
		 * Stays 0 on a new gate until setActivatorBlock measures the free space below the top
		 * blocks.
		 */
		int maxHeight;

		Block activatorBlock;

		/**
		 * Item material the owner chose by right-clicking a top block; the owner's next placement
		 * of a matching block becomes the activator.
		 */
		Material pendingActivatorType;

		/**
		 * The int values are what version 2 and 3 save records store for the state.
		 */
		enum State {
			CLOSED(0),
			OPENING(1),
			OPEN(2),
			CLOSING(3);
			int value;
			State(int v) {
				value = v;
			}
			int getValue() {
				return value;
			}
		}

		State state = State.OPEN;

		/**
		 * Flipped on each change in the activator's powered state rather than set from the
		 * current, and starts true so a new gate stays open.
		 */
		boolean redstoneOpen = true;
		
		/**
		 * Set by a knock from an allowed player and cleared by GateRunnable once the gate has
		 * stayed open for KNOCK_RUNS runs.
		 */
		boolean knockOpen;

		/**
		 * Null when no timer is scheduled; startGate creates at most one at a time.
		 */
		GateRunnable gateRunnable;

		/**
		 * A new gate has no activator, maxHeight 0 and no running timer, so it stays open until an
		 * activator is attached.
		 */
		public Portcullis(Plugin plugin, Player player, Block firstBlock) {
			this.server = plugin.getServer();
			this.world = player.getWorld();
			this.plugin = plugin;
			allowedKnockers.add(player.getName().toLowerCase());
			topBlocks.add(firstBlock);
			topY = firstBlock.getY();
		}

		/**
		 * Reads one record written by outputToStream or by an older format, then calls startGate
		 * so a gate that was moving continues toward its target.
		 */
		public Portcullis(Plugin plugin, ObjectInputStream input) throws IOException {
			server = plugin.getServer();
			this.plugin = plugin;

			int version = input.readInt();
			if (version >= 2) {
				int numKnockers = input.readInt();
				for (int i = 0; i < numKnockers; ++i) {
					allowedKnockers.add(input.readUTF().toLowerCase());
				}
			}

			String worldName = input.readUTF();
			// Worlds are stored by UUID; an unloaded world throws, and the catch in
			// loadSavedInstances then stops loading all later records.
			UUID worldUuid = UUID.fromString(worldName);
			world = plugin.getServer().getWorld(worldUuid);
			if (world == null) {
				throw new IllegalStateException("World " + worldName + " does not exist!");
			}

			// Version 2 records hold six coordinate ints of which only minY and maxY matter here;
			// for example minY 60 and maxY 63 give maxHeight 4.
			if (version == 2) {
				input.readInt();
				input.readInt();
				int minY = input.readInt();
				int maxY = input.readInt();
				maxHeight = maxY - minY + 1;
				input.readInt();
				input.readInt();

				int stateValue = input.readInt();
				for (State s : State.values()) {
					if (s.getValue() == stateValue) {
						state = s;
						break;
					}
				}
				// The next row to change becomes currentHeight; with maxY 63 and nextRowY 61, an
				// opening gate has 3 rows closed and a closing gate has 2.
				int nextRowY = input.readInt();
				if (state == State.OPENING) {
					currentHeight = maxY - nextRowY + 1;
					redstoneOpen = true;
				} else if (state == State.CLOSING) {
					currentHeight = maxY - nextRowY;
					redstoneOpen = false;
				} else if (state == State.OPEN) {
					currentHeight = 0;
					redstoneOpen = true;
				} else if (state == State.CLOSED) {
					currentHeight = maxHeight;
					redstoneOpen = false;
				}

				int topCount = input.readInt();
				for (int t = 0; t < topCount; ++t) {
					Block topBlock = world.getBlockAt(input.readInt(), input.readInt(), input.readInt());
					if (!isTopStoneType(topBlock)) {
						throw new IllegalStateException("Top block no longer a top-stone type: " + topBlock);
					}
					topBlocks.add(topBlock);
				}
				activatorBlock = world.getBlockAt(input.readInt(), input.readInt(), input.readInt());
				// This position is read only to keep the stream aligned with the record layout;
				// the block is discarded.
				world.getBlockAt(input.readInt(), input.readInt(), input.readInt());
				if (!activatorTypes.contains(activatorBlock.getType())) {
					throw new IllegalStateException("Activator block not a lever or redstone comparator: " +
							activatorBlock);
				}

				// Version 2 did not store fences, so a full gate's worth is assumed: 3 top blocks
				// with maxHeight 4 need 12; addItem returns whatever the nine slots cannot take.
				numFencesInInventory = topBlocks.size() * maxHeight;
				Map<Integer, ItemStack> notAdded = inventory.addItem(new ItemStack(Material.FENCE, numFencesInInventory));
				if (!notAdded.isEmpty()) {
					plugin.getLogger().warning("HUGE portcullis detected, required " + numFencesInInventory +
						" fences; could not store them all; may break in subtle ways");
				}
			} else if (version == 3 || version == 4) {
				// Version 3 stores the state instead of the flags, so redstoneOpen is inferred
				// from it and knockOpen stays false.
				if (version == 3) {
					int stateValue = input.readInt();
					for (State s : State.values()) {
						if (s.getValue() == stateValue) {
							state = s;
							break;
						}
					}
					if (state == State.CLOSED || state == State.CLOSING) {
						redstoneOpen = false;
					}
				} else {
					// In version 4 the state field keeps its default, and the GateRunnable
					// constructor derives the running state from these flags when startGate runs.
					redstoneOpen = input.readBoolean();
					knockOpen = input.readBoolean();
				}
				currentHeight = input.readInt();
				maxHeight = input.readInt();

				numFencesInInventory = input.readInt();
				inventory.addItem(new ItemStack(Material.FENCE, numFencesInInventory));

				int topCount = input.readInt();
				for (int t = 0; t < topCount; ++t) {
					Block topBlock = world.getBlockAt(input.readInt(), input.readInt(), input.readInt());
					if (!isTopStoneType(topBlock)) {
						throw new IllegalStateException("Top block no longer stone: " + topBlock);
					}
					topBlocks.add(topBlock);
				}
				// Versions 3 and 4 flag whether an activator is present, since a gate can be saved
				// before one is attached.
				boolean hasActivatorBlock = input.readBoolean();
				if (hasActivatorBlock) {
					activatorBlock = world.getBlockAt(input.readInt(), input.readInt(), input.readInt());
				}
			}
			// A record that yields no top blocks gets topY 0 and is then dropped by
			// loadSavedInstances.
			topY = topBlocks.isEmpty() ? 0 : topBlocks.get(0).getY();

			startGate();
		}

		/**
		 * Field order must match the version 4 branch of the stream constructor; the count is
		 * refreshed first so it reflects what is actually in the inventory.
		 */
		public void outputToStream(ObjectOutputStream output) throws IOException {
			output.writeInt(VERSION);
			output.writeInt(allowedKnockers.size());
			for (String knocker : allowedKnockers) {
				output.writeUTF(knocker);
			}

			output.writeUTF(world.getUID().toString());

			output.writeBoolean(redstoneOpen);
			output.writeBoolean(knockOpen);
			output.writeInt(currentHeight);
			output.writeInt(maxHeight);

			recomputeInventoryCount();
			output.writeInt(numFencesInInventory);
			
			output.writeInt(topBlocks.size());
			for (Block block : topBlocks) {
				output.writeInt(block.getX());
				output.writeInt(block.getY());
				output.writeInt(block.getZ());
			}
			if (activatorBlock != null) {
				output.writeBoolean(true);
				output.writeInt(activatorBlock.getX());
				output.writeInt(activatorBlock.getY());
				output.writeInt(activatorBlock.getZ());
			} else {
				output.writeBoolean(false);
			}

		}

		/**
		 * Measures maxHeight as the smallest free column depth under any top block; for example, a
		 * top block at Y 70 with air at 69 and 68 and stone at 67 allows 2 rows.
		 */
		public void setActivatorBlock(Player player, Block block) {
			this.pendingActivatorType = null;
			this.activatorBlock = block;
			maxHeight = Integer.MAX_VALUE;
			for (Block topBlock : topBlocks) {
				Block checkBlock = topBlock.getRelative(0, -1, 0);
				int okayBlocks = 0;
				while (checkBlock != null) {
					Material type = checkBlock.getType();
					// Fences count as free only within the first currentHeight rows, which are
					// this gate's own closed rows; any other non-air block ends the column.
					if (type != Material.AIR && (type != Material.FENCE || okayBlocks >= currentHeight)) {
						break;
					}
					checkBlock = checkBlock.getRelative(0, -1, 0);
					okayBlocks++;
				}
				maxHeight = Math.min(maxHeight, okayBlocks);
			}
			if (maxHeight == 0) {
				player.sendMessage("WARNING: portcullis cannot open due to objects in way");
			} else if (numFencesInInventory == 0) {
				player.sendMessage("Remember to add fences to the portcullis");
			}
		}

		/**
		 * False for a gate with no knockers; otherwise only the first entry is the owner, compared
		 * ignoring case.
		 */
		public boolean isOwner(Player player) {
			return allowedKnockers.size() > 0 && allowedKnockers.get(0).equalsIgnoreCase(player.getName());
		}

		/**
		 * Only items other than fences are blocked inside this gate's view; air is allowed so
		 * empty slots can be clicked.
		 */
		public void handleInventoryEvent(InventoryClickEvent event) {
			if (event.getView() == inventoryView &&
				event.getCurrentItem() != null &&
				(event.getCurrentItem().getType() != Material.FENCE &&
				 event.getCurrentItem().getType() != Material.AIR)) {
				event.setCancelled(true);
			}
			
			inventoryCountDirty = true;
		}

		/**
		 * Drags are judged by the item on the cursor before the drag began.
		 */
		public void handleInventoryEvent(InventoryDragEvent event) {
			if (event.getView() == inventoryView &&
				(event.getOldCursor().getType() != Material.FENCE &&
				 event.getOldCursor().getType() != Material.AIR)) {
				event.setCancelled(true);
			}

			inventoryCountDirty = true;
		}

		/**
		 * The gate may have been held back while the inventory was open, so it is recounted and
		 * restarted once the view closes.
		 */
		public void handleInventoryEvent(InventoryCloseEvent event) {
			if (event.getView() == inventoryView) {
				inventoryView = null;
				recomputeInventoryCount();
				startGate();
			}
		}

		/**
		 * Fences may only be changed by the owner, by one viewer at a time and while the state is
		 * OPEN.
		 */
		public void adjustInventory(Player player) {
			if (!isOwner(player)) {
				player.sendMessage("You do not own this portcullis");
				return;
			}
			if (inventoryView != null) {
				player.sendMessage("Inventory already open, please try again later");
				return;
			}
			if (state != State.OPEN) {
				player.sendMessage("Cannot adjust inventory unless gate is open");
				return;
			}
			inventoryView = player.openInventory(inventory);
		}

		private void recomputeInventoryCount() {
			if (!inventoryCountDirty) {
				return;
			}

			numFencesInInventory = 0;
			for (Map.Entry<Integer, ? extends ItemStack> entry : inventory.all(Material.FENCE).entrySet()) {
				numFencesInInventory += entry.getValue().getAmount();
			}
		
			inventoryCountDirty = false;
		}

		/**
		 * One fence per top block per closed row; for example 3 rows under 2 top blocks use 6.
		 */
		private int fencesUsed() {
			return currentHeight * topBlocks.size();
		}
		
		/**
		 * The inventory count still includes placed fences, so used ones are subtracted: 10 fences
		 * with 6 in use leave 4, enough for two more rows of 2.
		 */
		private int fencesLeft() {
			recomputeInventoryCount();
			return numFencesInInventory - fencesUsed();
		}

		/**
		 * Requires the same Y as the first top block and an orthogonal neighbour of some top
		 * block; diagonal blocks and the top block itself do not count.
		 */
		public boolean isAdjacent(Block block) {
			if (topBlocks.get(0).getY() != block.getY()) {
				return false;
			}
			for (Block topBlock : topBlocks) {
				if (topBlock.getX() == block.getX() && Math.abs(topBlock.getZ() - block.getZ()) == 1) {
					return true;
				} else if (topBlock.getZ() == block.getZ() && Math.abs(topBlock.getX() - block.getX()) == 1) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns false once an activator is attached, and callers cancel the placement; throws if
		 * the block is not adjacent, so check isAdjacent first.
		 */
		public boolean addBlock(Block block) {
			if (!isAdjacent(block)) {
				throw new IllegalArgumentException("Cannot add a non-adjacent block");
			}
			if (activatorBlock != null) {
				return false;
			}

			topBlocks.add(block);
			return true;
		}

		/**
		 * The XOR is true only when powered-ness changes; 0 to 15 flips redstoneOpen, while 15 to
		 * 7 does not.
		 */
		public void onRedstoneEvent(BlockRedstoneEvent event) {
			if (activatorBlock == null || !activatorBlock.equals(event.getBlock())) {
				return;
			}
			if (((event.getNewCurrent() > 0) ^
				 (event.getOldCurrent() > 0))) {
				redstoneOpen = !redstoneOpen;
				startGate();
			}
		}
		
		private boolean shouldBeOpen() {
			return redstoneOpen || knockOpen;
		}

		private State getRunningState() {
			return shouldBeOpen() ? State.OPENING : State.CLOSING;
		}
		
		/**
		 * Clearing the field lets the next startGate create a fresh runnable whose constructor
		 * resets the state.
		 */
		private void stopGate() {
			if (gateRunnable != null) {
				gateRunnable.cancel();
				gateRunnable = null;
			}
		}

		/**
		 * If a timer already runs, it picks up new flag values through reversedDirection, so no
		 * restart is needed.
		 */
		private void startGate() {
			if (inventoryView != null) {
				// wait for the inventory to be closed.
				return;
			}
			if (gateRunnable == null) {
				gateRunnable = new GateRunnable();
				gateRunnable.runTaskTimer(plugin, TICKS_PER_RUN, TICKS_PER_RUN);
			}
		}

		/**
		 * An owner's knock first consumes one queued command request (list, then allow, then deny)
		 * and does not open the gate; the requests are keyed by owner only, so they apply to
		 * whichever of that owner's gates is knocked first.
		 */
		private void handleKnockEvent(Player player) {
			String playerName = player.getName().toLowerCase();
			if (isOwner(player)) {
				if (pendingAllowChecks.contains(playerName)) {
					pendingAllowChecks.remove(playerName);
					StringBuilder builder = new StringBuilder();
					for (String knocker : allowedKnockers) {
						builder.append(" ").append(knocker);
					}
					player.sendMessage("Allowed knockers: " + builder);
					return;
				} else if (pendingAllows.containsKey(playerName)) {
					String receiver = pendingAllows.remove(playerName);
					allowedKnockers.add(receiver.toLowerCase());
					player.sendMessage(receiver + " can now open this portcullis by knocking.");
					return;
				} else if (pendingDenies.containsKey(playerName)) {
					String receiver = pendingDenies.remove(playerName);
					// onCommand refuses the owner's own name, so the owner entry at index 0 cannot
					// be removed here.
					allowedKnockers.remove(receiver.toLowerCase());
					player.sendMessage(receiver + " can no longer open this portcullis by knocking.");
					return;
				}
			}

			// Any listed knocker, owner included, opens the gate when no request was consumed.
			if (allowedKnockers.contains(playerName.toLowerCase())) {
				knockOpen = true;
				startGate();
			}
		}

		/**
		 * Every gate receives each event, so the isGateBlock check restricts cancelling and
		 * knocking to this gate's own fences.
		 */
		public void onBlockDamage(BlockDamageEvent event) {
			protectGateBlock(event.getBlock(), event);
			Player player = event.getPlayer();
			if (isGateBlock(event.getBlock())) {
				handleKnockEvent(player);
			}
		}

		/**
		 * Stops explosions from destroying this gate's fences, top blocks or activator; the index
		 * is stepped back after each removal so the next element is not skipped.
		 */
		public void onEntityExplodeEvent(EntityExplodeEvent event) {
			List<Block> blockList = event.blockList();
			for (int i = 0; i < blockList.size(); ++i) {
				Block block = blockList.get(i);
				if (isGateBlock(block) || topBlocks.contains(block) || block.equals(activatorBlock)) {
					blockList.remove(i--);
				}
			}
		}

		/**
		 * Returns true only when a top block was removed, in which case the block is already
		 * turned to air and its named stone dropped by hand, so the caller cancels the break.
		 */
		public boolean handleBrokenBlock(Block block) {
			// Losing the activator sets redstoneOpen so the gate opens and stays open.
			if (block.equals(activatorBlock)) {
				activatorBlock = null;
				redstoneOpen = true;
				startGate();
			}
			if (topBlocks.remove(block)) {
				// With the last top block gone the timer is cancelled and the gate is removed from
				// the shared list.
				if (topBlocks.isEmpty()) {
					if (gateRunnable != null) {
						gateRunnable.cancel();
					}
					portcullises.remove(this);
				}
				ItemStack topStone = getTopStone(block);
				block.setType(Material.AIR);
				block.getWorld().dropItemNaturally(block.getLocation(), topStone);
				if (!topBlocks.isEmpty()) {
					// Debits this column's share of fences, capped at maxHeight: 12 fences left
					// over 2 remaining blocks gives 6, capped to 4; with currentHeight 1, 3 are
					// dropped because the placed row stays in the world.
					int fencesToDebit = Math.min(maxHeight, numFencesInInventory / topBlocks.size());
					Utils.debitInventory(inventory, Material.FENCE, fencesToDebit);
					inventoryCountDirty = true;
					recomputeInventoryCount();
					int fencesToDrop = Math.min(maxHeight - currentHeight, fencesToDebit);
					Utils.dropItem(block, Material.FENCE, fencesToDrop);
				} else {
					// For the last column, every fence except the currentHeight rows standing in
					// the world is dropped.
					Utils.dropItem(block, Material.FENCE, numFencesInInventory - currentHeight);
				}
				return true;
			}
			return false;
		}

		/**
		 * Fence breaks are cancelled and count as knocks; top block or activator breaks are then
		 * handled by handleBrokenBlock.
		 */
		public void onBlockBreakEvent(BlockBreakEvent event) {
			Block block = event.getBlock();
			protectGateBlock(block, event);
			if (isGateBlock(block)) {
				handleKnockEvent(event.getPlayer());
			}

			if (handleBrokenBlock(block)) {
				event.setCancelled(true);
			}
		}

		/**
		 * A gate block lies under a top block and within the closed rows; with topY 70 and
		 * currentHeight 3 that is Y 67 to 69.
		 */
		private boolean isGateBlock(Block block) {
			int topY = topBlocks.get(0).getY();
			Block possibleTopBlock = world.getBlockAt(block.getX(), topY, block.getZ());
			return (topBlocks.contains(possibleTopBlock) &&
					block.getY() < topY && block.getY() >= topY - currentHeight);
		}

		private void protectGateBlock(Block block, Cancellable event) {
			if (isGateBlock(block)) {
				event.setCancelled(true);
			}
		}
		
		/**
		 * Closing rows break whatever is in the way before placing fences.
		 */
		public void closeRow(int y) {
			setRow(y, Material.FENCE, true);
		}

		public void openRow(int y) {
			setRow(y, Material.AIR, false);
		}

		/**
		 * When breaking while closing, another gate's top block is handed to that gate so its
		 * named stone drops; any other block drops its items through breakNaturally.
		 */
		public void setRow(int y, Material type, boolean shouldBreak) {
			for (Block topBlock : topBlocks) {
				Block block = world.getBlockAt(topBlock.getX(), y, topBlock.getZ());
				if (shouldBreak && state == State.CLOSING) {
					boolean handled = false;
					for (Portcullis portcullis : portcullises) {
						if (portcullis.handleBrokenBlock(block)) {
							handled = true;
							break;
						}
					}
					if (!handled) {
						block.breakNaturally();
					}
				}
				block.setType(type);
			}
		}

		/**
		 * Refuses row 0 or below, a gate already at maxHeight, too few fences for a whole row (one
		 * per top block), or bedrock in any column.
		 */
		private boolean canCloseRow(int row) {
			if (row <= 0) {
				plugin.getLogger().warning("Trying to close row " + row + ". No bedrock??");
				return false;
			}
			if (currentHeight == maxHeight) {
				return false;
			}
			if (fencesLeft() < topBlocks.size()) {
				return false;
			}
			for (Block topBlock : topBlocks) {
				Block block = world.getBlockAt(topBlock.getX(), row, topBlock.getZ());
				if (block.getType() == Material.BEDROCK) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Each run counts up since the last move: closing moves every CLOSE_RUNS runs (5 ticks)
		 * and opening every OPEN_RUNS runs (10 ticks).
		 */
		private class GateRunnable extends BukkitRunnable {

			private static final int CLOSE_RUNS = 1;

			private static final int OPEN_RUNS = 2;

			private static final int KNOCK_RUNS = 2;

			int run;

			/**
			 * Picks the direction from the flags at creation; created only by startGate.
			 */
			public GateRunnable() {
				state = getRunningState();
			}

			/**
			 * Closing ends when the next row cannot be closed, resting in OPEN if nothing was
			 * closed and CLOSED otherwise; opening ends once no rows remain.
			 */
			private void updateState() {
				switch (state) {
				case CLOSING:
					// The next row sits just below the closed rows; with topY 70 and currentHeight
					// 0 it is 69.
					if (!canCloseRow(topY - currentHeight - 1)) {
						state = currentHeight == 0 ? State.OPEN : State.CLOSED;
						run = 0;
					}
					break;
				case OPENING:
					if (currentHeight == 0) {
						state = State.OPEN;
						run = 0;
					}
					break;
				default:
					break;
				}
			}
			
			private boolean reversedDirection() {
				if (shouldBeOpen()) {
					return (state == State.CLOSED || state == State.CLOSING);
				} else {
					return (state == State.OPEN || state == State.OPENING);
				}
			}

			/**
			 * Returns true only when the state is OPENING or CLOSING and the run should try to
			 * move a row, which is why the default case of run is not reached.
			 */
			private boolean processStateForTick() {
				updateState();
				++run;

				// A reversal restarts the run count, so the first move in the new direction waits
				// a full interval.
				if (reversedDirection()) {
					run = 0;
					state = getRunningState();
					return false;
				}

				// An open gate held only by redstone stops its timer; a knock-opened one waits
				// KNOCK_RUNS runs, then sets run to CLOSE_RUNS so the first row closes in this
				// same run.
				if (shouldBeOpen() && state == State.OPEN) {
					if (!knockOpen) {
						stopGate();
						return false;
					}
					if (run == KNOCK_RUNS) {
						knockOpen = false;
						run = CLOSE_RUNS;
						state = getRunningState();
						// The state changed, lever is up, but we are going to run the close event.
						return true;
					} else {
						// Wait a few runs to make sure people can get out or close
						return false;
					}
				} else if (!shouldBeOpen() && state == State.CLOSED) {
					// We are done
					stopGate();
					return false;
				}
				
				return true;
			}

			@Override
			public void run() {
				plugin.getLogger().finer("GateRunnable#run; run = " + run + " state = " + state + " currentHeight = " + currentHeight + " numFences = " + numFencesInInventory + " maxHeight = " + maxHeight + " redstoneOpen = " + redstoneOpen + " knockOpen = " + knockOpen);
				// Recounts before canCloseRow uses fencesLeft, since inventory events may have
				// changed the count.
				if (inventoryCountDirty) {
					recomputeInventoryCount();
				}

				if (!processStateForTick()) {
					return;
				}

				boolean gateMoved = false;

				switch (state) {
				case CLOSING:
					if (run == CLOSE_RUNS) {
						gateMoved = true;
						// Places the row below the current ones; with topY 70 and currentHeight 2
						// that is row 67, giving height 3.
						closeRow(topY - currentHeight - 1);
						++currentHeight;
						if (currentHeight > maxHeight) {
							throw new IllegalStateException("currentHeight = " + currentHeight + " > " + maxHeight);
						}
					} else if (run > CLOSE_RUNS) {
						throw new IllegalStateException("CLOSE_RUNS not processed, run = " + run);
					}
					break;
				case OPENING:
					if (run == OPEN_RUNS) {
						gateMoved = true;
						// Removes the lowest closed row; with topY 70 and currentHeight 3 that is
						// row 67, giving height 2.
						openRow(topY - currentHeight);
						--currentHeight;
						if (currentHeight < 0) {
							throw new IllegalStateException("currentHeight = " + currentHeight);
						}
					} else if (run > OPEN_RUNS) {
						throw new IllegalStateException("OPEN_RUNS not processed, run = " + run);
					}
					break;
				default:
					throw new IllegalStateException("Invalid state to process state for: " + state);
				}

				// Plays a quiet sound in each column from just below the top block down maxHeight
				// rows; with topY 70 and maxHeight 3 at Y 69, 68 and 67.
				if (gateMoved) {
					float volume = 0.1f;
					for (Block block : topBlocks) {
						for (int y = block.getY() - 1; topY - y <= maxHeight; --y) {
							Location location = new Location(world, block.getX(), y, block.getZ());
							world.playSound(location, Sound.ITEM_BREAK, volume, 1);
						}
					}
					// Resetting run makes the next move wait another full interval.
					run = 0;
				}
			}
		}
	}

	/**
	 * Shared by all listeners and by setRow; replaced with a new list by loadSavedInstances.
	 */
	private static List<Portcullis> portcullises = new ArrayList<Portcullis>();

	/**
	 * Owner's lower-cased name to the receiver name as typed, consumed by that owner's next knock.
	 */
	private static Map<String, String> pendingAllows = new HashMap<String, String>();

	private static Map<String, String> pendingDenies = new HashMap<String, String>();

	/**
	 * Owners whose next knock should list the allowed knockers.
	 */
	private static Set<String> pendingAllowChecks = new HashSet<String>();

	/**
	 * Registers the listener and both commands, loads saved gates (starting their timers), then
	 * adds one recipe per top stone: redstone, the plain block of that type and data, redstone, in
	 * one row.
	 */
	public BuildPortcullisCommand(BuildAssist plugin) {
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		plugin.getCommand(COMMAND_ALLOW).setExecutor(this);
		plugin.getCommand(COMMAND_DENY).setExecutor(this);
		this.plugin = plugin;
		loadSavedInstances();
		
		for (ItemStack stack : topStones) {
			ShapedRecipe recipe = new ShapedRecipe(stack);
			recipe.shape("RSR")
				.setIngredient('R', Material.REDSTONE)
				.setIngredient('S', stack.getData());
			plugin.getServer().addRecipe(recipe);
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase(COMMAND_ALLOW) ||
			cmd.getName().equalsIgnoreCase(COMMAND_DENY)) {
			if (sender instanceof Player) {
				// Knock handling looks requests up by lower-cased player name.
				final String owner = sender.getName().toLowerCase();

				if (args.length == 0) {
					// Check who is allowed listener.
					pendingAllowChecks.add(owner);
					pendingAllows.remove(owner);
					pendingDenies.remove(owner);
					return true;
				} else if (args.length == 1 && args[0].length() <= 100) {
					pendingAllowChecks.remove(owner);
					final String receiver = args[0];
					// Compared ignoring case because owner has already been lower-cased.
					if (receiver.equalsIgnoreCase(owner)) {
						sender.sendMessage("You cannot affect your own permissions on your portcullis");
						return true;
					}
					if (cmd.getName().equalsIgnoreCase(COMMAND_ALLOW)) {
						pendingAllows.put(owner, receiver);
						pendingDenies.remove(owner);
					} else {
						pendingAllows.remove(owner);
						pendingDenies.put(owner, receiver);
					}
					return true;
				}
				return false;
			} else {
				sender.sendMessage("This command must be run by a player.");
				return true;
			}
		}
		return false;
	}

	@Override
	public void save() {
		if (!plugin.getDataFolder().exists()) {
			if (!plugin.getDataFolder().mkdirs()) {
				plugin.getLogger().warning("Unable to make directories to save " + plugin.getDataFolder());
				return;
			}
		}
		File file = new File(plugin.getDataFolder(), SAVE_FILE + ".save");
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(file));
			output.writeInt(VERSION);
			int size = portcullises.size();
			output.writeInt(size);
			plugin.getLogger().info("Saving " + size + " portcullises");
			for (Portcullis portcullis : portcullises) {
				portcullis.outputToStream(output);
			}
		} catch (IOException e) {
			plugin.getLogger().log(Level.SEVERE, "Unable to create output stream", e);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				plugin.getLogger().log(Level.SEVERE, "Unable to close output stream", e);
			}
		}
	}

	/**
	 * The list is reset first, so a missing or unreadable file leaves no gates; records with no
	 * top blocks are dropped, and any exception while building records keeps those already loaded
	 * but skips the rest.
	 */
	private void loadSavedInstances() {
		portcullises = new ArrayList<Portcullis>();
		File file = new File(plugin.getDataFolder(), SAVE_FILE + ".save");
		if (!file.exists()) {
			plugin.getLogger().info("No saved data for " + file);
			return;
		}
		FileInputStream fileInput = null;
		ObjectInputStream input = null;
		try {
			fileInput = new FileInputStream(file);
			input = new ObjectInputStream(fileInput);
			int version = input.readInt();
			if (version < 1 || version > VERSION) {
				plugin.getLogger().warning("Bad version in save file: " + version);
				return;
			}

			int numPortcullises = input.readInt();
			plugin.getLogger().info("Loading " + numPortcullises + " portcullises");
			try {
				for (int i = 0; i < numPortcullises; ++i) {
					Portcullis newPortcullis = new Portcullis(plugin, input);
					if (!newPortcullis.topBlocks.isEmpty()) {
						portcullises.add(newPortcullis);
					} else {
						plugin.getLogger().warning("Skipping portcullis with 0 top blocks");
					}
				}
			} catch (Exception e) {
				plugin.getLogger().log(Level.SEVERE, "Unable to load portcullis", e);
			}
		} catch (IOException e) {
			plugin.getLogger().log(Level.SEVERE,"Failed to load saved instances!", e);
		} finally {
			try {
				// Closes the file stream, which is open even when the header could not be read.
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (IOException e) {
				plugin.getLogger().log(Level.SEVERE, "Unable to close output stream", e);
			}
		}
	}

	@EventHandler
	public void onBlockPlaceEvent(BlockPlaceEvent event) {
		Block block = event.getBlock();
		if (isTopStone(event.getItemInHand())) {
			Portcullis adjacentPortcullis = null;
			for (Portcullis portcullis : portcullises) {
				if (!portcullis.isAdjacent(block)) {
					continue;
				}
				if (adjacentPortcullis != null) {
					event.getPlayer().sendMessage("You cannot place a portcullis top block next to two portcullises");
					event.setCancelled(true);
					return;
				}
				adjacentPortcullis = portcullis;
			}
			if (adjacentPortcullis != null) {
				if (!adjacentPortcullis.addBlock(block)) {
					event.getPlayer().sendMessage("You cannot add to a portcullis that has a lever associated with it");
					event.setCancelled(true);
				}
			} else {
				portcullises.add(new Portcullis(plugin, event.getPlayer(), block));
			}
		} else if (activatorTypes.contains(block.getType())) {
			for (Portcullis portcullis : portcullises) {
				if (portcullis.pendingActivatorType != event.getItemInHand().getType()) {
					continue;
				}
				if (!portcullis.isOwner(event.getPlayer())) {
					continue;
				}
				portcullis.setActivatorBlock(event.getPlayer(), block);
				return;
			}
		}
	}

	@EventHandler
	public void handleInventoryEvent(InventoryClickEvent event) {
		for (Portcullis portcullis : portcullises) {
			portcullis.handleInventoryEvent(event);
		}
	}

	@EventHandler
	public void handleInventoryEvent(InventoryDragEvent event) {
		for (Portcullis portcullis : portcullises) {
			portcullis.handleInventoryEvent(event);
		}
	}

	@EventHandler
	public void handleInventoryEvent(InventoryCloseEvent event) {
		for (Portcullis portcullis : portcullises) {
			portcullis.handleInventoryEvent(event);
		}
	}

	@EventHandler
	public void onBlockPhysicsEvent(BlockPhysicsEvent event) {
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		for (Portcullis portcullis : portcullises) {
			portcullis.onBlockBreakEvent(event);
			if (portcullis.topBlocks.isEmpty()) {
				break;
			}
		}
	}

	@EventHandler
	public void onBlockDamage(BlockDamageEvent event) {
		for (Portcullis portcullis : portcullises) {
			portcullis.onBlockDamage(event);
		}
	}

	@EventHandler
	public void onEntityExplodeEvent(EntityExplodeEvent event) {
		for (Portcullis portcullis : portcullises) {
			portcullis.onEntityExplodeEvent(event);
		}
	}

	@EventHandler
	public void onRedstoneEvent(BlockRedstoneEvent event) {
		for (Portcullis portcullis : portcullises) {
			portcullis.onRedstoneEvent(event);
		}
	}

	@EventHandler
	public void onPlayerInteractEvent(PlayerInteractEvent event) {
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
			return;
		}
		if (!event.hasBlock()) {
			return;
		}
		Player player = event.getPlayer();
		Portcullis pendingAssociate = null;
		Portcullis affectedPortcullis = null;
		for (Portcullis portcullis : portcullises) {
			if (!portcullis.isOwner(player)) {
				continue;
			}
			if (portcullis.pendingActivatorType != null) {
				pendingAssociate = portcullis;
			}
			if (portcullis.topBlocks.contains(event.getClickedBlock())) {
				affectedPortcullis = portcullis;
			}
		}
		if (affectedPortcullis != null) {
			if (!event.hasItem()) {
				affectedPortcullis.adjustInventory(player);
			} else {
				Material type = event.getItem().getType();
				if (activatorTypes.contains(type)) {
					event.setCancelled(true);
					if (affectedPortcullis.pendingActivatorType != null ||
						affectedPortcullis.activatorBlock != null) {
						if (affectedPortcullis.activatorBlock != null) {
							player.sendMessage("Cannot use lever on this portcullis, already has lever");
						}
						return;
					}
					// Clears the pending choice on the gate found last in the loop, so the new
					// choice replaces it.
					if (pendingAssociate != null) {
						pendingAssociate.pendingActivatorType = null;
					}
					affectedPortcullis.pendingActivatorType = type;
				}
			}
		}
	}
}
