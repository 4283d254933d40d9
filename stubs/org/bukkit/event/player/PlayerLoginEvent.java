/* Stand-in for Bukkit's PlayerLoginEvent, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public PlayerLoginEvent(Player player) {
        super(player);
    }
}
