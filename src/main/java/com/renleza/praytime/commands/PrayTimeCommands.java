/*
 * Routes /praytime and /non-muslim for one plug-in instance. The admin sub-commands turn a typed
 * name into a UUID and act on that player's stored data. Every other path loads the sender's
 * PlayerData from the data manager, changes it, saves it at once and replies. The bare command and
 * refresh pass the work to the API manager, and test starts a WarningTask. Every reply goes
 * through send, which puts the configured prefix in front and colours the text, and tab completion
 * offers the same lists the executor accepts.
 */
package com.renleza.praytime.commands;

import com.renleza.praytime.PrayTimePlugin;
import com.renleza.praytime.data.PlayerData;
import com.renleza.praytime.tasks.WarningTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /praytime and its sub-commands, and /non-muslim. Everything but resume and delete acts on
 * the sender, so it needs a player; resume and delete need praytime.admin and work from the console.
 */
public class PrayTimeCommands implements CommandExecutor, TabCompleter {

    /**
     * Offered for tab completion in this order. The resume and delete entries are offered to
     * everyone, though only holders of praytime.admin can run them.
     */
    private static final List<String> SUB_COMMANDS = List.of("mode", "test", "refresh", "resume", "delete");
    /**
     * All lowercase, so the contains check in mode works once the typed word is lowercased.
     */
    private static final List<String> MODES = List.of("kick", "reminder", "off");

    private final PrayTimePlugin plugin;

    public PrayTimeCommands(PrayTimePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercased so "Resume" matches. With no arguments, sub is "", which the switch below
        // handles by showing the prayer times.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        // Checked before the Player test so that the console can run these. /non-muslim is left
        // out, so "/non-muslim resume x" only toggles the sender's exemption.
        if (!command.getName().equalsIgnoreCase("non-muslim") && (sub.equals("resume") || sub.equals("delete"))) {
            // The permission is checked before the argument count, so a non-admin gets the
            // permission message even when no name is given.
            if (!sender.hasPermission("praytime.admin")) {
                send(sender, "&cYou don't have permission to do that.");
            } else if (args.length < 2) {
                send(sender, "&cUsage: /praytime " + sub + " <player>");
            } else {
                // The name becomes a UUID without the player having to join, so an absent player's
                // data can be resumed or deleted. Arguments after the name are ignored.
                UUID uuid = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
                if (sub.equals("resume")) {
                    PlayerData data = plugin.getDataManager().getPlayerData(uuid);
                    // Saved straight away, so the waiver holds whether the player is online now or
                    // joins later.
                    data.setResumed(true);
                    plugin.getDataManager().savePlayer(data);
                    send(sender, "&aResumed &e" + args[1] + "&a: the current prayer window is waived.");
                } else {
                    plugin.getDataManager().deleteData(uuid);
                    send(sender, "&aDeleted the prayer data of &e" + args[1] + "&a.");
                }
            }
            return true;
        }

        if (!(sender instanceof Player player)) {
            send(sender, "&cOnly players can use this command.");
            return true;
        }
        PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());

        if (command.getName().equalsIgnoreCase("non-muslim")) {
            // Each run flips the flag, so two runs bring back the first state.
            data.setWhitelisted(!data.isWhitelisted());
            plugin.getDataManager().savePlayer(data);
            send(sender, data.isWhitelisted()
                    ? "&aYou are now exempt from prayer-time warnings and kicks."
                    : "&eYou are no longer exempt from prayer-time warnings and kicks.");
            return true;
        }

        switch (sub) {
            // The player is passed both as the one whose times are fetched and as the one who is
            // shown them.
            case "" -> plugin.getApiManager().fetchPlayerPrayerTimes(player, player);
            case "mode" -> {
                // Compared in lowercase and stored in lowercase: "mode Reminder" saves "reminder",
                // while "mode banana" prints the usage and leaves the mode as it was.
                if (args.length < 2 || !MODES.contains(args[1].toLowerCase())) {
                    send(sender, "&cUsage: /praytime mode <kick|reminder|off>");
                    return true;
                }
                data.setMode(args[1].toLowerCase());
                plugin.getDataManager().savePlayer(data);
                send(sender, "&aYour mode is now &e" + data.getMode() + "&a.");
            }
            case "test" -> {
                // warning_time is read in minutes and turned into seconds, so the default 1 gives
                // a warnSec of 60. block_duration is passed on unchanged and is 30 when unset.
                int warnSec = plugin.getConfig().getInt("warning_time", 1) * 60;
                int blockDur = plugin.getConfig().getInt("block_duration", 30);
                new WarningTask(plugin, player, "Test", warnSec, blockDur).start();
            }
            case "refresh" -> {
                // The cached look-up is cleared and saved before the new look-up starts, so the
                // stored file holds no old results while it runs. The mode is kept.
                data.clearAPI();
                plugin.getDataManager().savePlayer(data);
                send(sender, "&aLooking your location and prayer times up again...");
                plugin.getApiManager().updatePlayerLocation(player, player.getAddress().getAddress().getHostAddress(), true, null);
            }
            // Reached only for unknown sub-commands, because resume and delete return earlier.
            default -> send(sender, "&cUsage: /praytime [mode <kick|reminder|off> | test | refresh | resume <player> | delete <player>]");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUB_COMMANDS);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("mode")) {
            options.addAll(MODES);
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("resume") || args[0].equalsIgnoreCase("delete"))) {
            // Only online names are offered, so an offline player's name must be typed in full.
            Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
        }
        // The last argument is the word being typed. "praytime mode r" gives "r", which keeps
        // "reminder" and drops "kick" and "off"; a trailing space gives "", which keeps
        // everything.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }

    /**
     * The prefix and the message are joined with a space before colouring, so the '&' codes of
     * both are translated together. A missing prefix key gives the built-in default.
     */
    private void send(CommandSender sender, String message) {
        String prefix = plugin.getConfig().getString("prefix", "&8[&ePrayTime&8]&r");
        sender.sendMessage(plugin.colorComponent(prefix + " " + message));
    }
}
