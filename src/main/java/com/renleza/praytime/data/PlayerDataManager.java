/*
 * Keeps PlayerData objects in a concurrent map keyed by UUID and stores each one as
 * userdata/<uuid>.yml in the plugin folder. A lookup loads from disk on a cache miss, while the
 * fresh variant reads disk without touching the cache, for use before the player has joined.
 * Quitting players are removed from the cache and written back, and shutdown saves every cached
 * entry before clearing. Saves go through a temporary file moved over the target, so a reader sees
 * either the old file or the new one whole.
 */
package com.renleza.praytime.data;

import com.renleza.praytime.PrayTimePlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerDataManager {

    private final PrayTimePlugin plugin;
    private final File userFolder;
    /**
     * Holds only players fetched through getPlayerData. Entries leave through evictAndSave,
     * deleteData or shutdown.
     */
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();

    public PlayerDataManager(PrayTimePlugin plugin) {
        this.plugin = plugin;
        this.userFolder = new File(plugin.getDataFolder(), "userdata");
        // Created up front so that createTempFile in savePlayer has a folder to write into.
        if (!userFolder.exists()) {
            userFolder.mkdirs();
        }
    }

    /**
     * On a miss the loaded object is cached, including a default one when no file exists. Later
     * calls then return that same instance, and changes to it are shared until eviction.
     */
    public PlayerData getPlayerData(UUID uuid) {
        if (cache.containsKey(uuid)) {
            return cache.get(uuid);
        }

        PlayerData data = loadPlayer(uuid);
        cache.put(uuid, data);
        return data;
    }

    /**
     * Loads player data directly from disk bypassing the RAM cache.
     * Used during the async pre-login event.
     */
    public PlayerData getPlayerDataFresh(UUID uuid) {
        return loadPlayer(uuid);
    }

    /**
     * Evicts player data from the RAM cache and saves it immediately to disk.
     */
    public void evictAndSave(UUID uuid) {
        PlayerData data = cache.remove(uuid);
        if (data != null) {
            savePlayer(data);
        }
    }

    private PlayerData loadPlayer(UUID uuid) {
        File file = new File(userFolder, uuid.toString() + ".yml");
        PlayerData data = new PlayerData(uuid);

        if (file.exists()) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            data.setIp(config.getString("ip"));
            data.setCity(config.getString("city"));
            data.setCountry(config.getString("country"));
            data.setOffset(config.getInt("offset", 10800)); // defaults to +03:00
            // A file without a mode key falls back to the config's default_mode, then to "kick".
            data.setMode(config.getString("mode", plugin.getConfig().getString("default_mode", "kick")));
            data.setFetchDay(config.getLong("fetchDay", 0L));
            data.setWhitelisted(config.getBoolean("whitelisted", false));
            data.setPvpDisabled(config.getBoolean("pvpDisabled", false));
            data.setResumed(config.getBoolean("resumed", false));
            data.setTestBlockUntil(config.getLong("testBlockUntil", 0L));

            // Only first-level keys under times and warnings are read, and each value is read back
            // as a string.
            if (config.contains("times")) {
                for (String key : config.getConfigurationSection("times").getKeys(false)) {
                    data.setPrayerTime(key, config.getString("times." + key));
                }
            }
            if (config.contains("warnings")) {
                for (String key : config.getConfigurationSection("warnings").getKeys(false)) {
                    data.setPrayerWarning(key, config.getString("warnings." + key));
                }
            }
        } else {
            // No file yet: every field keeps its Java default, so offset is 0 rather than 10800,
            // and only the mode is set.
            data.setMode(plugin.getConfig().getString("default_mode", "kick"));
        }
        return data;
    }

    public void savePlayer(PlayerData data) {
        File file = new File(userFolder, data.getUuid().toString() + ".yml");
        // The existing file is loaded first and only the known keys are overwritten, so any other
        // keys already in it are kept.
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        config.set("ip", data.getIp());
        config.set("city", data.getCity());
        config.set("country", data.getCountry());
        config.set("offset", data.getOffset());
        config.set("mode", data.getMode());
        config.set("fetchDay", data.getFetchDay());
        config.set("whitelisted", data.isWhitelisted());
        config.set("pvpDisabled", data.isPvpDisabled());
        config.set("resumed", data.isResumed());
        config.set("testBlockUntil", data.getTestBlockUntil());

        LinkedHashMap<String, String> timesMap = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : data.getPrayerTimes().entrySet()) {
            timesMap.put(entry.getKey(), entry.getValue());
        }
        config.set("times", timesMap);

        LinkedHashMap<String, String> warningsMap = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : data.getPrayerWarnings().entrySet()) {
            warningsMap.put(entry.getKey(), entry.getValue());
        }
        config.set("warnings", warningsMap);

        // Enforce that time elements are written as string literals (quoted)
        String yaml = config.saveToString();
        // Regex quotes any time token (e.g. 05:12) that follows a colon
        yaml = yaml.replaceAll("(?m)(:\\s)(\\d{2}:\\d{2})$", "$1'$2'");

        // Written to a new temporary file that then replaces the old one at once, so a reader such
        // as the async pre-login never sees it truncated or half written. On failure only a log
        // line is written, and the in-memory data stays unchanged.
        try {
            // Created in the same folder as the target, so the following move is a rename within
            // one directory.
            File temp = File.createTempFile(data.getUuid().toString(), ".tmp", userFolder);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(temp))) {
                writer.write(yaml);
            }
            // If the file system can't move atomically, this throws an IOException that the catch
            // below handles, and the old file stays in place.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player data for uuid " + data.getUuid());
        }
    }

    /**
     * Drops the cache entry without saving it, then deletes the file. A later getPlayerData call
     * starts again from defaults.
     */
    public void deleteData(UUID uuid) {
        cache.remove(uuid);
        File file = new File(userFolder, uuid.toString() + ".yml");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Writes cached players one after another. A failed write is only logged, and the loop goes
     * on.
     */
    public void saveAll() {
        for (PlayerData data : cache.values()) {
            savePlayer(data);
        }
    }

    public void shutdown() {
        // Saving must come before clearing, or unsaved changes in the cache would be lost.
        saveAll();
        cache.clear();
    }
}
