/*
 * Drives PrayTimeCommands end to end through ServerTest. Each test saves player files with
 * player(), feeds console lines such as "join", "as <name> <command>", "tab" and "tick n" through
 * type(), and then checks the console log or the player's saved YAML. Asynchronous look-ups are
 * waited for with await, while synchronous commands are checked right after type.
 */
package com.renleza.praytime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {

    @Test
    void praytimeShowsThePanelOrSaysTheFetchFailed() throws Exception {
        player("Ali", "reminder", 300);
        // The extra line overrides Makkah, and this test expects Bo's fetch to fail for that city
        // while Ali's succeeds.
        player("Bo", "kick", 300, "city: Atlantis");
        type("join Ali 203.0.113.7", "join Bo 203.0.113.7", "as Ali praytime", "as Bo praytime");
        await("[chat to Ali]           Your Prayer Times (Makkah)");
        await("[chat to Ali]   Your Mode: Reminder");
        await("[chat to Bo] [PrayTime] Failed to fetch prayer times.");
    }

    @Test
    void modeIsSavedOrTheUsageShown() throws Exception {
        player("Ali", "kick", 300);
        // "Reminder" is accepted despite the capital and is saved in lowercase. "banana" is then
        // refused, so the saved mode stays "reminder".
        type("join Ali 203.0.113.7", "as Ali praytime mode Reminder", "as Ali praytime mode banana");
        assertEquals("reminder", saved("Ali").getString("mode"));
        assertTrue(console().contains("[chat to Ali] [PrayTime] Usage: /praytime mode <kick|reminder|off>"));
    }

    @Test
    void testRunsAWarningPhaseThatKicksAndBlocksLogins() throws Exception {
        player("Ali", "kick", 300);
        // 1202 ticks is just over 60 s at 20 ticks a second, which is the warning phase that
        // warning_time 1 gives, so the kick has already happened.
        type("join Ali 203.0.113.7", "as Ali praytime test", "tick 1202");
        assertTrue(console().contains("[command] CONSOLE: /pvp Ali off"));
        assertTrue(console().contains("[kick] Ali: It's Test prayer time! Please take a break.\nYou can rejoin in 30 minutes."));
        // A 30-minute block ends 1800 s after the kick; the 1700 leaves room for the seconds the
        // test itself takes.
        assertTrue(saved("Ali").getLong("testBlockUntil", 0) > now() + 1700);
        type("join Ali 203.0.113.7");
        assertTrue(console().contains("Ali was refused: It's Test prayer time!"));
    }

    @Test
    void refreshKeepsTheModeAndLooksEverythingUpAgain() throws Exception {
        player("Ali", "reminder", 300, "city: Atlantis");
        type("join Ali 203.0.113.7", "as Ali praytime refresh");
        await("Ali from Makkah, Saudi Arabia");
        assertEquals("reminder", saved("Ali").getString("mode"));
    }

    @Test
    void resumeWaivesTheWindowAtLoginAndOnline() throws Exception {
        player("Ali", "kick", 0);
        // Fajr at 0 and -1 minutes puts both players inside a kick window. Bo is already resumed
        // and is then resumed again while online.
        player("Bo", "kick", -1, "resumed: true");
        // Ali is resumed from the console before joining, which works because resume needs no
        // player sender. tick 1201 lets the minute timer run once over Bo.
        type("praytime resume Ali", "join Ali 203.0.113.7", "join Bo 203.0.113.7", "praytime resume Bo", "tick 1201");
        assertTrue(console().contains("Ali joined"));
        assertFalse(console().contains("[kick] Bo"));
        assertTrue(saved("Bo").getBoolean("resumed", false));
    }

    @Test
    void deleteRemovesTheSavedData() throws Exception {
        player("Ali", "kick", 300);
        // Ali never joins, so deletion has to work from the name alone.
        type("praytime delete Ali");
        assertFalse(Files.exists(userdata("Ali")));
    }

    @Test
    void nonMuslimTogglesTheExemption() throws Exception {
        player("Ali", "kick", 300);
        type("join Ali 203.0.113.7", "as Ali non-muslim");
        // The defaults passed are the opposite of the expected values, so a missing key fails the
        // check.
        assertTrue(saved("Ali").getBoolean("whitelisted", false));
        type("as Ali non-muslim");
        assertFalse(saved("Ali").getBoolean("whitelisted", true));
    }

    @Test
    void tabCompletesSubCommandsModesAndOnlineNames() throws Exception {
        player("Ali", "kick", 300);
        // The trailing space makes the last argument empty, so all five sub-commands come back.
        // "r" and "a" then filter the modes and the online names.
        type("join Ali 203.0.113.7", "tab Ali praytime ", "tab Ali praytime mode r", "tab Ali praytime resume a");
        assertTrue(console().contains("[tab] mode, test, refresh, resume, delete\n[tab] reminder\n[tab] Ali\n"));
    }

    @Test
    void consoleAndNonAdminsAreRefused() throws Exception {
        player("Bo", "kick", 300);
        // The console is refused mode, and Bo, not yet an operator, is refused resume. Once opped,
        // delete without a name gets the usage line.
        type("praytime mode kick", "join Bo 203.0.113.7", "as Bo praytime resume Ali", "op Bo", "as Bo praytime delete");
        assertTrue(console().contains("[PrayTime] Only players can use this command."));
        assertTrue(console().contains("[chat to Bo] [PrayTime] You don't have permission to do that."));
        assertTrue(console().contains("[chat to Bo] [PrayTime] Usage: /praytime delete <player>"));
    }
}
