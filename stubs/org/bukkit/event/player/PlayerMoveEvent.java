/* Stand-in for Bukkit's PlayerMoveEvent, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    public PlayerMoveEvent(Player player) {
        super(player);
    }
}
