/*
 * Runs a repeating check over all online players and turns each player's stored prayer and warning
 * times into actions. For each player it may first apply the lockdown check. It then compares the
 * player's local HH:MM with the fetched times. A warning-time match starts a WarningTask and
 * records the prayer in the warned map. A prayer-time match kicks or reminds only players who were
 * not already in a warning phase for that prayer.
 */
package com.renleza.praytime.tasks;

import com.renleza.praytime.PrayTimePlugin;
import com.renleza.praytime.data.PlayerData;

import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PrayerTimerTask extends BukkitRunnable {

    private final PrayTimePlugin plugin;
    private final String[] PRAYERS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    /**
     * Counts calls to run and is used only to space out lockdown checks.
     */
    private int minutesElapsed = 0;
    /** The prayer whose warning phase each player last got in this session. */
    private final Map<Player, String> warned = new WeakHashMap<>();

    public PrayerTimerTask(PrayTimePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        minutesElapsed++;
        int interval = plugin.getConfig().getInt("lockdown_check_interval", 1);
        // A lockdown_check_interval of 0 or less turns the check off; with 3 it happens on the
        // 3rd, 6th, 9th call and so on.
        boolean doLockdownCheck = interval > 0 && minutesElapsed % interval == 0;

        long utcNow = System.currentTimeMillis() / 1000L;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (doLockdownCheck) {
                if (plugin.checkAndKickIfLockdown(player)) continue;
            }

            PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());
            // Players without a stored location have no times to compare, and whitelisted players
            // get no warning, kick or reminder.
            if (data.getCountry() == null || data.getCity() == null || plugin.isWhitelisted(player)) continue;

            // The stored offset shifts UTC seconds onto the player's local clock; e.g. utcNow
            // 1,000,000 with offset 10,800 gives 1,010,800, which is local day 11 and 60,400
            // seconds into it, so the time string is 16:46.
            long localSecondsFull = utcNow + data.getOffset();
            long days = localSecondsFull / 86400;
            
            // A new local day has started: refresh the times instead of checking stale ones
            if (data.getFetchDay() != 0 && data.getFetchDay() != days) {
                // A fetch day of 0 is treated as never fetched and skips this refresh; otherwise
                // the rest of this run is skipped for the player after the refetch is requested.
                plugin.getApiManager().fetchPlayerPrayerTimes(player, null);
                continue;
            }

            long localSeconds = localSecondsFull % 86400;
            int h = (int) (localSeconds / 3600);
            int m = (int) ((localSeconds % 3600) / 60);
            String localTimeString = String.format("%02d:%02d", h, m);
            
            String mode = data.getMode();
            
            for (String prayerName : PRAYERS) {
                String fetchedTime = data.getPrayerTimes().get(prayerName);
                String fetchedWarn = data.getPrayerWarnings().get(prayerName);
                
                // A prayer missing either its time or its warning is skipped, so partly fetched
                // data triggers nothing.
                if (fetchedTime == null || fetchedWarn == null) continue;

                if (localTimeString.equals(fetchedWarn)) {
                    // Mode off gets no warning phase here and, further down, neither kick nor
                    // reminder.
                    if (!"off".equals(mode)) {
                        int warnSec = plugin.getConfig().getInt("warning_time", 1) * 60;
                        int blockDur = plugin.getConfig().getInt("block_duration", 30);
                        new WarningTask(plugin, player, prayerName, warnSec, blockDur).start();
                        warned.put(player, prayerName);
                    }
                }
                
                // A warning phase for this prayer ends in the same kick or reminder, so only a
                // player who did not get one is handled here.
                if (localTimeString.equals(fetchedTime) && !prayerName.equals(warned.remove(player))) {
                    // The remove call runs only on a prayer-time match and clears the entry
                    // whatever it held, so each recorded warning suppresses at most one later
                    // prayer-time action.
                    int blockDuration = plugin.getConfig().getInt("block_duration", 30);
                    if ("kick".equals(mode)) {
                        String kickMsgRaw = plugin.getConfig().getString("kick_msg", "&cIt's &e{prayer}&c prayer time!\n&cYou can rejoin in &e{time}&c minutes.")
                                .replace("{prayer}", prayerName).replace("{time}", String.valueOf(blockDuration)).replace("\\n", "\n");
                        // The kick is handed to the scheduler with runTask, so it runs on the main
                        // server thread on a later tick rather than inside this loop.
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
                }
            }
        }
    }
}
