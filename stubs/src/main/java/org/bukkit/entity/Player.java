// Host stand-in for Paper's org.bukkit.entity.Player: an online player, an Adventure audience.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {

    InetSocketAddress getAddress();

    void kick(Component message);
}
