// Host stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent: fired once a player is in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
