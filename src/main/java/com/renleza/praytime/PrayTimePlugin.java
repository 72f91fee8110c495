/*
 * Sets up the plugin when it starts: it writes the default config, builds the player data store
 * and the HTTP service that finds a player's location and prayer times, registers the event
 * listener and command handler, and starts a repeating timer task. It also holds helpers that the
 * other classes share: two ways to turn ampersand colour codes into colours, a debug log that the
 * config switches on, the whitelist test and the lockdown check. The lockdown check reads a
 * player's stored mode, UTC offset and daily prayer times. It kicks the player on the main thread
 * when a test block is still running or the current local minute falls inside a prayer's block
 * window.
 */
package com.renleza.praytime;

import com.renleza.praytime.api.ApiManager;
import com.renleza.praytime.commands.PrayTimeCommands;
import com.renleza.praytime.data.PlayerData;
import com.renleza.praytime.data.PlayerDataManager;
import com.renleza.praytime.listeners.PlayerListener;
import com.renleza.praytime.tasks.PrayerTimerTask;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PrayTimePlugin extends JavaPlugin {

    private PlayerDataManager dataManager;
    private ApiManager apiManager;

    /**
     * Sets the order in which prayers are checked; when two block windows overlap, the earlier
     * entry here names the prayer in the kick message.
     */
    private static final String[] PRAYERS = { "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha" };

    @Override
    public void onEnable() {
        saveDefaultConfig();
        dataManager = new PlayerDataManager(this);
        apiManager = new ApiManager(this);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        PrayTimeCommands cmdHandler = new PrayTimeCommands(this);
        // getCommand returns null for a command not declared in plugin.yml, so both names must be
        // declared there; "non-muslim" gets the executor but no tab completer.
        getCommand("praytime").setExecutor(cmdHandler);
        getCommand("praytime").setTabCompleter(cmdHandler);
        getCommand("non-muslim").setExecutor(cmdHandler);

        // Run every minute (1200 ticks)
        new PrayerTimerTask(this).runTaskTimer(this, 1200L, 1200L);

        getServer().getConsoleSender().sendMessage(color(""));
        getServer().getConsoleSender().sendMessage(color("&8&l[&a&lMineHub&8&l]: &7The &1&lPrayTime &7system successfully &a&lEnabled ✔"));
        getServer().getConsoleSender().sendMessage(color(""));
        getServer().getConsoleSender().sendMessage(color("&7+----------------------------------------------+"));
        getServer().getConsoleSender().sendMessage(color("&7|           &1PrayTime v1.0.0                  &7|"));
        getServer().getConsoleSender().sendMessage(color("&7+----------------------------------------------+"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3Status: &aEnabled                           &7|"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3By: &aAuthorA &7& &aAuthorB                      &7|"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3Discord: &adev_a (100000000000000001)       &7|"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3Discord: &adev_b (100000000000000002)       &7|"));
        getServer().getConsoleSender().sendMessage(color("&7+----------------------------------------------+"));
        getServer().getConsoleSender().sendMessage(color(""));
    }

    @Override
    public void onDisable() {
        // dataManager is still null if onEnable stopped before assigning it, and then there is
        // nothing to shut down.
        if (dataManager != null) {
            dataManager.shutdown();
        }
        getServer().getConsoleSender().sendMessage(color(""));
        getServer().getConsoleSender().sendMessage(color("&8&l[&a&lMineHub&8&l]: &7The &1&lPrayTime &7system successfully &c&lDisabled ✘"));
        getServer().getConsoleSender().sendMessage(color(""));
        getServer().getConsoleSender().sendMessage(color("&7+----------------------------------------------+"));
        getServer().getConsoleSender().sendMessage(color("&7|           &1PrayTime v1.0.0                  &7|"));
        getServer().getConsoleSender().sendMessage(color("&7+----------------------------------------------+"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3Status: &cDisabled                          &7|"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3By: &aAuthorA &7& &aAuthorB                      &7|"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3Discord: &adev_a (100000000000000001)       &7|"));
        getServer().getConsoleSender().sendMessage(color("&7| &8> &3Discord: &adev_b (100000000000000002)       &7|"));
        getServer().getConsoleSender().sendMessage(color("&7+----------------------------------------------+"));
        getServer().getConsoleSender().sendMessage(color(""));
    }

    public PlayerDataManager getDataManager() {
        return dataManager;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }

    /**
     * Turns ampersand codes into an Adventure component, the form that the kick and sendMessage
     * calls here take; color instead returns a string with section-sign codes, used for console
     * output.
     */
    public Component colorComponent(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    public String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public String formatLocally(String text) {
        return color(text);
    }

    /**
     * Logs only when the config key debug is true; a missing key counts as false.
     */
    public void debug(String message) {
        if (getConfig().getBoolean("debug", false)) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    // ---------------------------------------------------------------------
    // Whitelist Helper
    // ---------------------------------------------------------------------
    public boolean isWhitelisted(UUID uuid, String playerName) {
        // The stored per-player flag is checked first. Otherwise an entry in the config list
        // whitelist must equal the UUID string or, when a name is given, the player name, ignoring
        // case in both; a null name can match only by UUID.
        PlayerData data = dataManager.getPlayerData(uuid);
        
        if (data.isWhitelisted()) return true;
        
        for (String w : getConfig().getStringList("whitelist")) {
            if (w.equalsIgnoreCase(uuid.toString()) || (playerName != null && w.equalsIgnoreCase(playerName))) {
                return true;
            }
        }
        return false;
    }

    public boolean isWhitelisted(Player player) {
        return isWhitelisted(player.getUniqueId(), player.getName());
    }

    // ---------------------------------------------------------------------
    // Periodic Prayer Time Check
    // ---------------------------------------------------------------------
    /**
     * Checks if the player is within a prayer block window and kicks if so.
     * 
     * @return true = player was kicked, false = player is fine (not in lockdown)
     */
    public boolean checkAndKickIfLockdown(Player player) {
        // The checks run in this order: mode, whitelist, loaded times, test block, real prayer
        // windows; an early exit returns false without touching the resumed flag.
        PlayerData data = dataManager.getPlayerData(player.getUniqueId());
        // Compared case-sensitively below, so only the exact string "kick" turns on kicking.
        String mode = data.getMode();

        // Only applies to kick mode
        if (!"kick".equals(mode)) return false;

        if (isWhitelisted(player)) return false;

        // No prayer data yet — nothing to check
        if (data.getPrayerTimes().isEmpty()) return false;

        long utcNow = System.currentTimeMillis() / 1000L;

        // === Test Mode ===
        if (utcNow < data.getTestBlockUntil()) {
            long timeLeft = data.getTestBlockUntil() - utcNow;
            // Partial minutes round up: 61 seconds left gives ceil(1.02) = 2, and 1 second gives
            // 1, so an active block never shows 0.
            int remainingMins = (int) Math.ceil(timeLeft / 60.0);
            
            // A config template may hold a literal backslash-n; the last replace turns it into a
            // real newline.
            String template = getConfig().getString("join_blocked_msg",
                    "&cIt's &e{prayer}&c prayer time! Please take a break.\n&cRemaining: &e{time}&c minutes.");
            String kickMsg = template
                    .replace("{prayer}", "Test")
                    .replace("{time}", String.valueOf(remainingMins))
                    .replace("\\n", "\n");
            
            // The kick runs through the scheduler so it happens on the main server thread, since
            // ApiManager also calls this method from HTTP callbacks. The method returns true
            // before the kick runs, and the isOnline check covers a player who has left in the
            // meantime.
            Bukkit.getScheduler().runTask(this, () -> {
                if (player.isOnline()) {
                    player.kick(colorComponent(kickMsg));
                    getLogger().info("Kicked " + player.getName() + " on periodic check (Test lockdown, " + remainingMins + " min remaining).");
                }
            });
            return true;
        }

        // === Real Prayer Time Check ===
        long localTime = utcNow + data.getOffset();
        // localTime is Unix seconds shifted by the player's offset, so the remainder is seconds
        // into the local day; e.g. 14:05 UTC with offset 10800 gives 17:05 local, 61500 seconds,
        // currentMins 1025.
        long secondsToday = localTime % 86400L;
        int currentMins = (int) (secondsToday / 60L);
        int blockDuration = getConfig().getInt("block_duration", 30);

        boolean inLockdown = false;

        for (String p : PRAYERS) {
            String pTimeStr = data.getPrayerTimes().get(p);
            if (pTimeStr == null) continue;

            String[] split = pTimeStr.split(":");
            int pMins = Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);

            int diff = currentMins - pMins;
            // Wraps across midnight: a prayer at 23:50 (1430) seen at 00:10 (10) gives -1420 +
            // 1440 = 20, inside a 30-minute window; a prayer later today gives a diff near 1440
            // and stays outside.
            if (diff < 0) diff += 1440;

            if (diff >= 0 && diff < blockDuration) {
                inLockdown = true;
                // When the block is waived, the loop stops but inLockdown stays true, so the
                // resumed flag below is kept until no window matches.
                if (data.isResumed()) break; // Already waived for this prayer!

                // Calculate remaining time in block
                int remainingMins = blockDuration - diff;

                // {time} gets the minutes left in the window; e.g. a 30-minute block entered 12
                // minutes ago shows 18.
                String template = getConfig().getString("join_blocked_msg",
                        "&cIt's &e{prayer}&c prayer time! Please take a break.\n&cRemaining: &e{time}&c minutes.");
                String kickMsg = template
                        .replace("{prayer}", p)
                        .replace("{time}", String.valueOf(remainingMins))
                        .replace("\\n", "\n");
                Bukkit.getScheduler().runTask(this, () -> {
                    if (player.isOnline()) {
                        player.kick(colorComponent(kickMsg));
                        getLogger().info("Kicked " + player.getName() + " on join (" + p + " lockdown, " + remainingMins + " min remaining).");
                    }
                });
                return true;
            }
        }

        // If we are no longer in lockdown, but they were resumed, turn off the resume state
        if (!inLockdown && data.isResumed()) {
            // Clearing the flag only after every window has passed makes a waiver last for the
            // current block alone; savePlayer stores the change.
            data.setResumed(false);
            dataManager.savePlayer(data);
        }

        return false;
    }
}
