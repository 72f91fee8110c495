/*
 * Checks the plug-in's life cycle and per-player jobs through ServerTest. The covered jobs are
 * enabling and disabling, the IP and prayer-time look-ups at join, refusing logins, saving at
 * quit, and the minute and warning timers. Each test prepares userdata files with player(), types
 * host lines, and then checks the console log and the saved YAML. await ticks the host until an
 * asynchronous look-up has logged its result.
 */
package com.renleza.praytime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PlayerJobsTest extends ServerTest {

    @Test
    void enableWritesDefaultConfigAndDisableSavesCachedData() throws Exception {
        assertTrue(console().contains("The PrayTime system successfully Enabled"));
        type("join Ali 127.0.0.1");
        await("Ali from Makkah");
        // The file is removed while the data is still held in memory, so finding the city after
        // "stop" proves that disable wrote the cache out.
        Files.delete(userdata("Ali"));
        type("stop");
        assertTrue(console().contains("The PrayTime system successfully Disabled"));
        assertEquals("Makkah", saved("Ali").getString("city"));

        Path config = dir.resolve("plugins/PrayTime/config.yml");
        // With the config gone, a second load must write the default config again.
        Files.delete(config);
        load();
        assertTrue(Files.readString(config).contains("block_duration: 30"));
    }

    @Test
    void joinLooksLocationUpByIpThenTimes() throws Exception {
        // The test expects the first address to resolve to London and the loopback address to
        // Makkah. The third should fail at ip-api and fall back to Makkah.
        type("join Ali 198.51.100.4", "join Bo 127.0.0.1", "join Cy 198.18.0.1");
        await("Ali from London, United Kingdom");
        await("Bo from Makkah, Saudi Arabia");
        await("Cy from Makkah, Saudi Arabia");
        YamlConfiguration ali = saved("Ali");
        // Europe/London's offset is read for the current instant, so the check holds in both
        // summer and winter time.
        assertEquals(ZoneId.of("Europe/London").getRules().getOffset(Instant.now()).getTotalSeconds(), ali.getInt("offset", -1));
        assertEquals(5, ali.getConfigurationSection("times").getKeys(false).size());
        // 10800 s is three hours, the offset saved for the Makkah fallback.
        assertEquals(10800, saved("Cy").getInt("offset", -1));
        assertTrue(console().contains("ip-api failed"));
    }

    @Test
    void joinRestoresStateAndLooksTimesUpOnlyOnANewDay() throws Exception {
        // These leftover flags from an earlier session must be cleared at join, with PvP turned
        // back on.
        player("Ali", "reminder", 300, "pvpDisabled: true", "resumed: true", "testBlockUntil: 1");
        // fetchDay 1 is a day long past, so Bo's times are fetched again. Ali's fetchDay is
        // today's, so Ali's times are not.
        player("Bo", "reminder", 300, "fetchDay: 1");
        type("join Ali 203.0.113.7", "join Bo 203.0.113.7");
        assertTrue(console().contains("[command] CONSOLE: /pvp Ali on"));
        YamlConfiguration ali = saved("Ali");
        assertFalse(ali.getBoolean("pvpDisabled", true) || ali.getBoolean("resumed", true));
        assertEquals(0, ali.getLong("testBlockUntil", -1));
        await("Bo from Makkah");
        assertFalse(console().contains("Fetching times for Ali"));
    }

    @Test
    void loginIsRefusedInAKickWindowOrTestBlockUnlessExempt() throws Exception {
        // In kick mode with Fajr 0 minutes away the login is refused, with 30 minutes of the
        // window left.
        player("Ali", "kick", 0);
        // A test block that ends 600 s from now refuses the login even in reminder mode.
        player("Cy", "reminder", 300, "testBlockUntil: " + (now() + 600));
        // Omar gets in because ServerTest puts Omar in the config whitelist.
        player("Omar", "kick", 0);
        player("Di", "kick", 0, "whitelisted: true");
        player("Bo", "kick", 0, "resumed: true");
        // Thirty minutes after Fajr, the 30-minute window seen in Ali's case has run out, so Ed
        // gets in.
        player("Ed", "kick", -30);
        player("Fa", "reminder", 0);
        type("join Ali 203.0.113.7", "join Cy 203.0.113.7", "join Omar 203.0.113.7", "join Di 203.0.113.7",
                "join Bo 203.0.113.7", "join Ed 203.0.113.7", "join Fa 203.0.113.7");
        assertTrue(console().contains("Ali was refused: It's Fajr prayer time! Please take a break.\nRemaining: 30 minutes."));
        assertTrue(console().contains("Cy was refused: It's Test prayer time!"));
        for (String name : List.of("Omar", "Di", "Bo", "Ed", "Fa")) {
            assertTrue(console().contains(name + " joined"), name);
        }
    }

    @Test
    void quitSavesTheDataAndDropsItFromTheCache() throws Exception {
        player("Ali", "kick", 300);
        type("join Ali 203.0.113.7", "as Ali praytime mode off");
        // With the file gone, the mode found after quit can only come from the cached data written
        // at quit.
        Files.delete(userdata("Ali"));
        type("quit Ali");
        assertEquals("off", saved("Ali").getString("mode"));

        // A fresh file with whitelisted set to true. The toggle answering "no longer exempt" shows
        // that the rejoin read this file rather than a cache kept from before the quit.
        player("Ali", "off", 300, "whitelisted: true");
        type("join Ali 203.0.113.7", "as Ali non-muslim");
        assertTrue(console().contains("You are no longer exempt"));
    }

    @Test
    void minuteTimerKicksInALockdownAndRemindsAtThePrayer() throws Exception {
        // resumed is cleared at join, as the join test shows, so the minute timer still kicks Ali.
        player("Ali", "kick", 0, "resumed: true");
        player("Bo", "reminder", 0);
        type("join Ali 203.0.113.7", "join Bo 203.0.113.7", "tick 1201");
        assertTrue(console().contains("[kick] Ali: It's Fajr prayer time!"));
        assertTrue(console().contains("[chat to Bo] [PrayTime] ⏰ Reminder: It's Fajr prayer time!"));
    }

    @Test
    void warningPhaseTurnsPvpOffCountsDownThenReminds() throws Exception {
        // Fajr one minute ahead puts its warning time at the current minute, so the first timer
        // run starts the warning phase.
        player("Cy", "reminder", 1);
        type("join Cy 203.0.113.7", "tick 1200");
        assertTrue(console().contains("[command] CONSOLE: /pvp Cy off"));
        assertTrue(console().contains("[title to Cy] Prepare for Prayer / Fajr in 1 minutes"));
        assertTrue(console().contains("[chat to Cy] [PrayTime] Prayer (Fajr) is in 1 minutes!"));
        assertTrue(saved("Cy").getBoolean("pvpDisabled", false));
        // Another minute of ticks runs the countdown, which shows minutes and then seconds, and
        // ends with the reminder.
        type("tick 1201");
        assertTrue(console().contains("[action bar to Cy] Fajr prayer in 1m!\n[action bar to Cy] Fajr prayer in 59s!"));
        assertTrue(console().contains("[chat to Cy] [PrayTime] ⏰ Reminder: It's Fajr prayer time!"));
    }
}
