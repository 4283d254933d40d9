/* Stand-in for Bukkit's BlockPhysicsEvent, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPhysicsEvent extends BlockEvent {
    public BlockPhysicsEvent(Block block) {
        super(block);
    }
}
