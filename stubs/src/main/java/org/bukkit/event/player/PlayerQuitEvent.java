// Host stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent: fired when a player leaves or is kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
