/*
 * Finds a player's location from their IP address, then fetches that location's daily prayer times
 * over HTTP, keeping both in the player's PlayerData through the data manager.
 * updatePlayerLocation asks an IP lookup service, or uses the configured defaults for local
 * addresses and failures, and can then call fetchPlayerPrayerTimes. fetchPlayerPrayerTimes calls
 * updatePlayerLocation first when no city is stored, passing the same notifyPlayer. After a
 * successful fetch it stores each prayer time with a warning time and records the fetch day. It
 * then shows the panel to notifyPlayer and runs the plugin's lockdown check. The network calls are
 * asynchronous, and messages to players are scheduled on the main server thread.
 */
package com.renleza.praytime.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renleza.praytime.PrayTimePlugin;
import com.renleza.praytime.data.PlayerData;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ApiManager {

    private final PrayTimePlugin plugin;
    /**
     * One client serves both lookups; it follows every redirect, including between http and https,
     * and stops trying to connect after 10 seconds.
     */
    private final HttpClient httpClient;

    public ApiManager(PrayTimePlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();
    }

    public void updatePlayerLocation(Player player, String rawIp, boolean fetchTimesAfter, Player notifyPlayer) {
        // Each path ends by setting an IP, city, country and offset, either from the lookup or
        // from the config defaults, so a later fetchPlayerPrayerTimes finds a city.
        PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());

        String ip = rawIp.replace("/", "");
        plugin.getLogger().info("Resolving location for " + player.getName() + " (IP: " + ip + ")");

        // Addresses that match these literals or prefixes skip the web lookup and get the default
        // location at once, without waiting.
        if (ip.equals("127.0.0.1") || ip.startsWith("192.168.") || ip.startsWith("10.") || ip.equals("localhost") || ip.equals("0.0.0.0")) {
            plugin.getLogger().info("Local IP for " + player.getName() + " — using default location.");
            data.setIp(ip);
            data.setCity(plugin.getConfig().getString("default_city", "Makkah"));
            data.setCountry(plugin.getConfig().getString("default_country", "Saudi Arabia"));
            data.setOffset(10800); // UTC+3
            plugin.getDataManager().savePlayer(data);
            if (fetchTimesAfter) fetchPlayerPrayerTimes(player, notifyPlayer);
            return;
        }

        // ip-api.com/line/ — plain text, one value per line
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getConfig().getString("ip_api_url", "http://ip-api.com/line/") + ip + "?fields=status,country,city,offset"))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();

        // The request runs off the server thread, and both callbacks change the same PlayerData
        // instance fetched above before saving it.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    plugin.getLogger().info("ip-api status=" + response.statusCode()
                            + " body=" + response.body().replace("\n", "|"));

                    boolean success = false;
                    if (response.statusCode() == 200) {
                        // Format: status\ncountry\ncity\noffset
                        String[] lines = response.body().split("\n");
                        // The body needs at least four lines with "success" first; anything else
                        // falls through to the defaults below.
                        if (lines.length >= 4 && lines[0].trim().equalsIgnoreCase("success")) {
                            data.setIp(ip);
                            data.setCountry(lines[1].trim());
                            data.setCity(lines[2].trim());
                            // The offset is used as seconds added to Unix time; a non-numeric line
                            // throws here and ends in exceptionally, which also applies the
                            // defaults.
                            data.setOffset(Integer.parseInt(lines[3].trim()));
                            plugin.getLogger().info("Location resolved: " + data.getCity() + ", " + data.getCountry() + " (offset=" + data.getOffset() + ")");
                            success = true;
                        }
                    }

                    if (!success) {
                        plugin.getLogger().warning("ip-api failed — using defaults.");
                        data.setIp(ip);
                        data.setCity(plugin.getConfig().getString("default_city", "Makkah"));
                        data.setCountry(plugin.getConfig().getString("default_country", "Saudi Arabia"));
                        data.setOffset(10800);
                    }

                    plugin.getDataManager().savePlayer(data);
                    if (fetchTimesAfter) fetchPlayerPrayerTimes(player, notifyPlayer);
                })
                .exceptionally(ex -> {
                    // Reached on a network failure or on an exception thrown in the callback
                    // above. It applies the same defaults, so fetchTimesAfter still leads to a
                    // prayer time fetch.
                    plugin.getLogger().severe("ip-api exception for " + player.getName() + ": " + ex.getMessage());
                    data.setIp(ip);
                    data.setCity(plugin.getConfig().getString("default_city", "Makkah"));
                    data.setCountry(plugin.getConfig().getString("default_country", "Saudi Arabia"));
                    data.setOffset(10800);
                    plugin.getDataManager().savePlayer(data);
                    if (fetchTimesAfter) fetchPlayerPrayerTimes(player, notifyPlayer);
                    return null;
                });
    }

    public void fetchPlayerPrayerTimes(Player player, Player notifyPlayer) {
        PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());

        // No city means the location was never resolved. That path resolves it and calls back into
        // this method with the same notifyPlayer, so this requester still gets the panel.
        if (data.getCity() == null) {
            plugin.getLogger().info("No city for " + player.getName() + " — fetching location first.");
            updatePlayerLocation(player, player.getAddress().getAddress().getHostAddress(), true, notifyPlayer);
            return;
        }

        // Encode fully so names can't add query parameters; spaces stay %20
        String city    = URLEncoder.encode(data.getCity(), StandardCharsets.UTF_8).replace("+", "%20");
        // Encoded the same way as city; e.g. "Saudi Arabia" becomes "Saudi%20Arabia".
        String country = URLEncoder.encode(data.getCountry(), StandardCharsets.UTF_8).replace("+", "%20");
        // Sent to the API as it stands; 4 when unset.
        int method     = plugin.getConfig().getInt("method", 4);
        String apiUrl  = plugin.getConfig().getString("prayer_api_url", "https://api.aladhan.com/v1/timingsByCity") + "?city=" + city
                       + "&country=" + country + "&method=" + method;

        plugin.getLogger().info("Fetching times for " + player.getName() + " → " + apiUrl);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    plugin.getLogger().info("Aladhan status=" + response.statusCode()
                            + " bodyLen=" + response.body().length());

                    boolean dataWasSaved = false;
                    if (response.statusCode() == 200) {
                        try {
                            JsonObject json  = JsonParser.parseString(response.body()).getAsJsonObject();
                            if (json.has("data") && !json.get("data").isJsonNull()) {
                                JsonObject timings = json.getAsJsonObject("data").getAsJsonObject("timings");

                                int warningMins = plugin.getConfig().getInt("warning_time", 1);
                                String[] prayers = { "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha" };

                                for (String p : prayers) {
                                    if (timings.has(p)) {
                                        // Keeps only the text before the first space, so a value
                                        // such as "05:12 (+03)" is stored as "05:12", the HH:mm
                                        // form that checkAndKickIfLockdown parses.
                                        String timeVal = timings.get(p).getAsString().split(" ")[0];
                                        data.setPrayerTime(p, timeVal);
                                        // Stores a time warningMins earlier than the prayer, one
                                        // minute by default.
                                        data.setPrayerWarning(p, getWarningTime(timeVal, warningMins));
                                        plugin.getLogger().info("  " + p + " = " + timeVal);
                                    }
                                }
                                // The fetch day counts whole local days since the epoch: utcNow
                                // plus the offset, divided by 86400 and truncated.
                                long utcNow = System.currentTimeMillis() / 1000L;

                                // Record local day of fetch
                                data.setFetchDay((utcNow + data.getOffset()) / 86400L);

                                plugin.getDataManager().savePlayer(data);
                                // Set right after the save, so an exception thrown later in this
                                // block is logged by the catch but sends no failure message to
                                // notifyPlayer.
                                dataWasSaved = true;

                                // color translates only ampersands, so the section-sign codes pass
                                // through as they are.
                                Bukkit.getConsoleSender().sendMessage(plugin.color("§a[PrayTime] §e"
                                        + player.getName() + " §afrom §e" + data.getCity()
                                        + ", " + data.getCountry() + "§a."));
                                Bukkit.getConsoleSender().sendMessage(plugin.color("§a[PrayTime] §eFajr:§f"
                                        + data.getPrayerTimes().get("Fajr") + " §8| §eDhuhr:§f"
                                        + data.getPrayerTimes().get("Dhuhr") + " §8| §eAsr:§f"
                                        + data.getPrayerTimes().get("Asr") + " §8| §eMaghrib:§f"
                                        + data.getPrayerTimes().get("Maghrib") + " §8| §eIsha:§f"
                                        + data.getPrayerTimes().get("Isha")));

                                if (notifyPlayer != null && notifyPlayer.isOnline()) {
                                    sendPrayerPanel(notifyPlayer, data);
                                }

                                // If the player is online and in a prayer block, kick them immediately
                                if (player.isOnline()) {
                                    // The times are stored before this runs, so the check sees the
                                    // new windows; any kick it triggers is scheduled on the main
                                    // thread.
                                    plugin.checkAndKickIfLockdown(player);
                                }
                            } else {
                                plugin.getLogger().warning("Aladhan JSON has no 'data'. Body: "
                                        + response.body().substring(0, Math.min(300, response.body().length())));
                            }

                        } catch (Exception e) {
                            // Catches malformed JSON, a missing timings object and times that
                            // cannot be parsed; when this is thrown before the save, dataWasSaved
                            // stays false.
                            plugin.getLogger().severe("JSON parse error: " + e.getMessage());
                        }
                    } else {
                        plugin.getLogger().warning("Aladhan non-200 (" + response.statusCode()
                                + "). Body: " + response.body().substring(0,
                                Math.min(300, response.body().length())));
                    }

                    // Sent only when nothing was saved, whether the status was not 200, the body
                    // had no data, or parsing failed.
                    if (!dataWasSaved && notifyPlayer != null && notifyPlayer.isOnline()) {
                        String prefix = plugin.getConfig().getString("prefix", "&8[&ePrayTime&8]&r");
                        Bukkit.getScheduler().runTask(plugin, () ->
                                notifyPlayer.sendMessage(plugin.colorComponent(prefix
                                        + " &cFailed to fetch prayer times. Check console for details.")));
                    }
                })
                .exceptionally(ex -> {
                    // Reached when the request itself fails, e.g. a timeout or a refused
                    // connection; nothing is saved, so the stored times stay as they were.
                    plugin.getLogger().severe("Aladhan exception for " + player.getName() + ": " + ex.getMessage());

                    if (notifyPlayer != null && notifyPlayer.isOnline()) {
                        String prefix = plugin.getConfig().getString("prefix", "&8[&ePrayTime&8]&r");
                        Bukkit.getScheduler().runTask(plugin, () ->
                                notifyPlayer.sendMessage(plugin.colorComponent(prefix
                                        + " &cAPI connection failed. Check console for details.")));
                    }
                    return null;
                });
    }

    public void sendPrayerPanel(Player player, PlayerData data) {
        // The whole panel is sent in one task on the main thread, and data is read when that task
        // runs, not when this method is called.
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.sendMessage(plugin.colorComponent("&8&m----------------------------------------"));
            player.sendMessage(plugin.colorComponent("          &6&lYour Prayer Times &8(&7" + data.getCity() + "&8)"));
            player.sendMessage(plugin.colorComponent("&8&m----------------------------------------"));

            player.sendMessage(plugin.colorComponent("  &eFajr: &f"    + data.getPrayerTimes().get("Fajr")));
            player.sendMessage(plugin.colorComponent("  &eDhuhr: &f"   + data.getPrayerTimes().get("Dhuhr")));
            player.sendMessage(plugin.colorComponent("  &eAsr: &f"     + data.getPrayerTimes().get("Asr")));
            player.sendMessage(plugin.colorComponent("  &eMaghrib: &f" + data.getPrayerTimes().get("Maghrib")));
            player.sendMessage(plugin.colorComponent("  &eIsha: &f"    + data.getPrayerTimes().get("Isha")));

            player.sendMessage(plugin.colorComponent(""));
            
            // Any mode other than off or reminder, null included, is shown as Kick; the comparison
            // ignores case.
            String mode = data.getMode();
            String modeFormat;
            if ("off".equalsIgnoreCase(mode)) {
                modeFormat = "  &7Your Mode: &cOff";
            } else if ("reminder".equalsIgnoreCase(mode)) {
                modeFormat = "  &7Your Mode: &bReminder";
            } else {
                modeFormat = "  &7Your Mode: &eKick";
            }
            
            player.sendMessage(plugin.colorComponent(modeFormat));
            player.sendMessage(plugin.colorComponent("&8&m----------------------------------------"));
        });
    }

    /**
     * Turns "HH:mm" into minutes, subtracts, and adds one day when the result is negative: "00:00"
     * minus 1 gives -1 + 1440 = 1439, formatted as "23:59"; "05:12" minus 1 gives "05:11".
     */
    private String getWarningTime(String timeStr, int subtractMins) {
        String[] split = timeStr.split(":");
        int h = Integer.parseInt(split[0]);
        int m = Integer.parseInt(split[1]);

        int totalMins = h * 60 + m - subtractMins;
        if (totalMins < 0) totalMins += 1440;

        return String.format("%02d:%02d", totalMins / 60, totalMins % 60);
    }
}
