/*
 * Drives one player's warning phase before a prayer. start() disables PvP through a configured
 * console command, marks and saves the player's data, and shows a title and a chat message. It
 * then schedules itself once per second. Each run updates an action-bar countdown. When the
 * configured seconds have passed, the task cancels itself and kicks or reminds the player
 * according to the mode read at that moment, or stops early if the player goes offline.
 */
package com.renleza.praytime.tasks;

import com.renleza.praytime.PrayTimePlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class WarningTask extends BukkitRunnable {

    private final PrayTimePlugin plugin;
    private final Player player;
    private final String prayerName;
    private final int totalDurationSeconds;
    private final int blockDuration;
    /**
     * Incremented after each displayed second; run compares it with totalDurationSeconds to decide
     * when the phase ends.
     */
    private int secondsElapsed = 0;

    public WarningTask(PrayTimePlugin plugin, Player player, String prayerName, int durationSeconds, int blockDuration) {
        this.plugin = plugin;
        this.player = player;
        this.prayerName = prayerName;
        this.totalDurationSeconds = durationSeconds;
        this.blockDuration = blockDuration;
    }

    /**
     * Call at most once per instance, because a BukkitRunnable can be scheduled only once and a
     * second runTaskTimer would throw.
     */
    public void start() {
        Bukkit.getConsoleSender().sendMessage(plugin.color("§e[PrayTime] §6Started " + totalDurationSeconds + "s warning phase for " + player.getName() + " (" + prayerName + ")."));
        
        String cmd = plugin.getConfig().getString("pvp_disable_cmd", "pvp {player} off").replace("{player}", player.getName());
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        
        // Both flags are set on the player's stored data and then written back through savePlayer
        // before any message is shown.
        plugin.getDataManager().getPlayerData(player.getUniqueId()).setPvpDisabled(true);
        plugin.getDataManager().getPlayerData(player.getUniqueId()).setResumed(false);
        plugin.getDataManager().savePlayer(plugin.getDataManager().getPlayerData(player.getUniqueId()));
        

        // The {time} placeholder is the duration rounded up to whole minutes; e.g. 90 seconds
        // shows 2 and 60 shows 1.
        String titleStr = plugin.getConfig().getString("warn_title", "&6Prepare for Prayer").replace("{prayer}", prayerName).replace("{time}", String.valueOf((int)Math.ceil(totalDurationSeconds / 60.0)));
        String subStr = plugin.getConfig().getString("warn_subtitle", "&e{prayer} in {time} minutes").replace("{prayer}", prayerName).replace("{time}", String.valueOf((int)Math.ceil(totalDurationSeconds / 60.0)));
        
        net.kyori.adventure.title.Title title = net.kyori.adventure.title.Title.title(
                plugin.colorComponent(titleStr), 
                plugin.colorComponent(subStr),
                net.kyori.adventure.title.Title.Times.times(
                        java.time.Duration.ofSeconds(plugin.getConfig().getInt("warn_title_fade_in", 1)),
                        java.time.Duration.ofSeconds(plugin.getConfig().getInt("warn_title_stay", 5)),
                        java.time.Duration.ofSeconds(plugin.getConfig().getInt("warn_title_fade_out", 1))
                )
        );
        
        player.showTitle(title);
        
        String prefix = plugin.getConfig().getString("prefix", "&8[&ePrayTime&8]&r");
        String chatMsg = plugin.getConfig().getString("warn_chat", "&ePrayer ({prayer}) is in {time} minutes!").replace("{prayer}", prayerName).replace("{time}", String.valueOf((int)Math.ceil(totalDurationSeconds / 60.0)));
        player.sendMessage(plugin.colorComponent(prefix + " " + chatMsg));

        // Tick once per second to update the action bar countdown
        this.runTaskTimer(plugin, 0L, 20L);
    }

    @Override
    public void run() {
        // A player who leaves before the end is neither kicked nor reminded, and the timer stops.
        if (!player.isOnline()) {
            this.cancel();
            return;
        }

        // With zero start delay, a 60-second phase shows 60 down to 1 on the first 60 runs and
        // ends on the 61st, about 60 seconds after start; a duration of 0 ends the phase on the
        // very first run.
        if (secondsElapsed >= totalDurationSeconds) {
            this.cancel();
            

            // The mode is read now rather than at start, so a mode change during the countdown
            // decides the outcome; any mode other than kick or reminder ends the phase silently.
            String mode = plugin.getDataManager().getPlayerData(player.getUniqueId()).getMode();
            
            if ("kick".equals(mode)) {
                if (prayerName.equals("Test")) {
                    // Only the Test prayer stores a block-until time: now in epoch seconds plus
                    // blockDuration minutes, with 60L keeping the product a long; e.g. 30 minutes
                    // adds 1800 seconds.
                    plugin.getDataManager().getPlayerData(player.getUniqueId()).setTestBlockUntil(System.currentTimeMillis() / 1000L + (blockDuration * 60L));
                    plugin.getDataManager().savePlayer(plugin.getDataManager().getPlayerData(player.getUniqueId()));
                }
                String kickMsgRaw = plugin.getConfig().getString("kick_msg", "&cIt's &e{prayer}&c prayer time! Please take a break.\n&cYou can rejoin in &e{time}&c minutes.")
                        .replace("{prayer}", prayerName).replace("{time}", String.valueOf(blockDuration)).replace("\\n", "\n");
                // As in the prayer-time path, the kick is deferred through the scheduler to run on
                // the main server thread on a later tick.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.kick(plugin.colorComponent(kickMsgRaw));
                    Bukkit.getConsoleSender().sendMessage(plugin.color("§e[PrayTime] §cKicked " + player.getName() + " for " + prayerName + " prayer (Mode: kick)."));
                });
            } else if ("reminder".equals(mode)) {
                String reminderRaw = plugin.getConfig().getString("reminder_msg", "⏰ &eReminder: It's {prayer} prayer time!")
                        .replace("{prayer}", prayerName).replace("\\n", "\n");
                String prefix = plugin.getConfig().getString("prefix", "&8[&ePrayTime&8]&r");
                player.sendMessage(plugin.colorComponent(prefix + " " + reminderRaw));
                Bukkit.getConsoleSender().sendMessage(plugin.color("§e[PrayTime] §bSent " + prayerName + " reminder to " + player.getName() + "."));
            }

            return;
        }

        // Seconds left are shown as minutes and seconds: 125 gives 2m 5s, 120 gives 2m, and 45
        // gives 45s.
        int remRaw = totalDurationSeconds - secondsElapsed;
        String timeStr;
        
        if (remRaw >= 60) {
            int m = remRaw / 60;
            int s = remRaw % 60;
            if (s > 0) {
                timeStr = m + "m " + s + "s";
            } else {
                timeStr = m + "m";
            }
        } else {
            timeStr = remRaw + "s";
        }

        String actionStr = plugin.getConfig().getString("warn_actionbar", "&e{prayer} prayer in &c{time}&e!").replace("{prayer}", prayerName).replace("{time}", timeStr);
        player.sendActionBar(plugin.colorComponent(actionStr));
        
        // Counted after the action bar is sent, so the first tick displays the full duration.
        secondsElapsed++;
    }
}
