// Host stand-in for Paper's org.bukkit.command.CommandSender: whoever runs a command, an Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);
}
