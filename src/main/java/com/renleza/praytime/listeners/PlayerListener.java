/*
 * Enforces prayer-time login blocks and keeps stored player state in step with joins and quits. At
 * pre-login it reads the player's file straight from disk. It refuses the connection during a test
 * block, or within block_duration minutes after any of the five stored prayer times, unless the
 * player is whitelisted, resumed or not in "kick" mode. On join it clears one-shot flags, turns
 * PvP back on if it was disabled, and asks the API manager to refetch times or relocate by IP. On
 * quit the cached data is saved and evicted.
 */
package com.renleza.praytime.listeners;

import com.renleza.praytime.PrayTimePlugin;
import com.renleza.praytime.data.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final PrayTimePlugin plugin;
    /**
     * Fixed order in which prayers are checked; the first window that matches decides the message.
     */
    private final String[] PRAYERS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

    public PlayerListener(PrayTimePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registered at HIGHEST priority, so it runs after handlers of lower priority on this event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    @SuppressWarnings("deprecation")
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // 1. Check Disk directly (AsyncPlayerPreLoginEvent is async and player not yet joined)
        PlayerData data = plugin.getDataManager().getPlayerDataFresh(event.getUniqueId());

        // 2. Check Whitelist
        if (plugin.isWhitelisted(event.getUniqueId(), event.getName())) return;

        // 3. Check Test Block (Priority over resumed)
        long utcNow = System.currentTimeMillis() / 1000L;
        if (utcNow < data.getTestBlockUntil()) {
            // Rounded up so a partial minute counts: 90 seconds left gives ceil(1.5) = 2 minutes.
            int remMins = (int) Math.ceil((data.getTestBlockUntil() - utcNow) / 60.0);
            String joinBlockedMsg = plugin.getConfig().getString("join_blocked_msg", "&cIt's &e{prayer}&c prayer time! Please take a break.\n&cRemaining: &e{time}&c minutes.")
                    .replace("{prayer}", "Test")
                    .replace("{time}", String.valueOf(remMins))
                    .replace("\\n", "\n");
            
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, plugin.colorComponent(joinBlockedMsg));
            plugin.getLogger().info("Blocked " + event.getName() + " from joining (Test lockdown, " + remMins + " min remaining).");
            return;
        }

        // 4. Check Resumed Event
        if (data.isResumed()) {
            // Resumed lets this one login through. onJoin clears the flag, so the next login is
            // checked again.
            return; // Allow login
        }

        // 5. Check Mode (Skip unless 'kick')
        if (!"kick".equals(data.getMode())) return;

        // 6. Check Prayer Window
        if (data.getCity() == null || data.getPrayerTimes().isEmpty()) return;

        // Seconds into the local day: epoch seconds plus the offset, modulo 86400. At 00:10 local
        // time this gives 600, so localMins is 10.
        long localSeconds = (utcNow + data.getOffset()) % 86400L;
        int localMins = (int) (localSeconds / 60);

        for (String prayerName : PRAYERS) {
            String pStr = data.getPrayerTimes().get(prayerName);
            if (pStr == null) continue;
            // Expects "HH:MM". A value without a colon or with non-digit parts throws here.
            String[] split = pStr.split(":");
            int h = Integer.parseInt(split[0]);
            int m = Integer.parseInt(split[1]);
            int pMins = h * 60 + m;
            int diff = localMins - pMins;
            // Wraps across midnight. At local 00:10 (10) with Isha at 23:50 (1430), diff is -1420
            // + 1440 = 20, which is inside a 30-minute window, so 10 minutes remain.
            if (diff < 0) diff += 1440;

            // Read from the config on every check, so a changed value applies to the next login.
            int blockDuration = plugin.getConfig().getInt("block_duration", 30);
            if (diff >= 0 && diff < blockDuration) {
                // Deny login early!
                int rem = blockDuration - diff;
                String joinBlockedMsg = plugin.getConfig().getString("join_blocked_msg", "&cIt's &e{prayer}&c prayer time! Please take a break.\n&cRemaining: &e{time}&c minutes.")
                        .replace("{prayer}", prayerName)
                        .replace("{time}", String.valueOf(rem))
                        .replace("\\n", "\n");
                
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, plugin.colorComponent(joinBlockedMsg));
                plugin.getLogger().info("Blocked " + event.getName() + " from joining due to active lockdown for " + prayerName + " prayer.");
                return;
            }
        }
    }

    @EventHandler
    @SuppressWarnings("deprecation")
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());
        boolean needsSave = false;

        // 1. Reset Resumed state on JOIN
        if (data.isResumed()) {
            data.setResumed(false);
            needsSave = true;
        }

        // 2. Cleanup Test Block if time has passed
        long utcNow = System.currentTimeMillis() / 1000L;
        // Only a block that has already ended is cleared; an unset value of 0 is left alone.
        if (data.getTestBlockUntil() > 0 && utcNow >= data.getTestBlockUntil()) {
            data.setTestBlockUntil(0);
            needsSave = true;
        }

        if (needsSave) {
            plugin.getDataManager().savePlayer(data);
        }

        // 3. Check if PvP should be back to normal
        if (data.isPvpDisabled()) {
            // Runs the configured console command with the player's name filled in. The flag is
            // then cleared and saved, so the command runs only once.
            String cmd = plugin.getConfig().getString("pvp_enable_cmd", "pvp {player} on")
                    .replace("{player}", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            data.setPvpDisabled(false);
            plugin.getDataManager().savePlayer(data);
        }

        String ipRaw = player.getAddress().getAddress().getHostAddress();

        // Same IP as stored: the location is kept, and times are refetched only if none are stored
        // or the local day differs from fetchDay. A different or missing IP triggers a location
        // update instead.
        if (data.getIp() != null && data.getIp().equals(ipRaw)) {
            if (data.getPrayerTimes().isEmpty()) {
                plugin.getApiManager().fetchPlayerPrayerTimes(player, null);
            } else {
                // Local day number: epoch seconds plus the offset, divided by 86400. A fetchDay of
                // 0 never triggers a refetch here.
                long currentDay = (utcNow + data.getOffset()) / 86400L;
                if (data.getFetchDay() != 0 && data.getFetchDay() != currentDay) {
                    plugin.getApiManager().fetchPlayerPrayerTimes(player, null);
                }
            }
        } else {
            plugin.getApiManager().updatePlayerLocation(player, ipRaw, true, null);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Evict player data from RAM cache on quit to prevent memory leaks
        // and save current state to disk.
        plugin.getDataManager().evictAndSave(event.getPlayer().getUniqueId());
    }
}
