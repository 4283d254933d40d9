/* Stand-in for Bukkit's EntityExplodeEvent, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event {
    private final List<Block> blockList;

    public EntityExplodeEvent(List<Block> blockList) {
        this.blockList = blockList;
    }

    /**
     * The live list: blocks a listener removes are spared.
     */
    public List<Block> blockList() {
        return blockList;
    }
}
