package com.renleza.praytime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.HostServer;
import standin.WebStandIn;

/**
 * Runs the plug-in from target/classes in the host stand-in, as the server loads it, with its two
 * addresses pointed at the web stand-in and "Omar" in the config whitelist.
 */
abstract class ServerTest {

    @TempDir
    Path dir;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    HostServer server;
    HttpServer web;

    @BeforeEach
    void start() throws Exception {
        web = WebStandIn.start(0);
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        Files.writeString(Files.createDirectories(dir.resolve("plugins/PrayTime")).resolve("config.yml"),
                Files.readString(Path.of("target/classes/config.yml"))
                        .replace("http://ip-api.com", base).replace("https://api.aladhan.com", base)
                        .replace("whitelist: []", "whitelist: [Omar]"));
        load();
    }

    void load() throws Exception {
        server = new HostServer(dir.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.stop();
        web.stop(0);
    }

    String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    void type(String... lines) {
        for (String line : lines) {
            server.line(line);
        }
    }

    /** Ticks, as the server would, until the console shows the text (the look-ups are asynchronous). */
    void await(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !console().contains(text); i++) {
            type("tick 1");
            Thread.sleep(10);
        }
        assertTrue(console().contains(text), () -> "No \"" + text + "\" in:\n" + console());
    }

    Path userdata(String name) {
        return dir.resolve("plugins/PrayTime/userdata/" + HostServer.uuidOf(name) + ".yml");
    }

    YamlConfiguration saved(String name) {
        return YamlConfiguration.loadConfiguration(userdata(name).toFile());
    }

    /**
     * Saves a player fetched today at 203.0.113.7 (Makkah) with offset 0 and Fajr the given minutes
     * from now (UTC); later lines override the earlier keys. Waits out a minute's last seconds.
     */
    void player(String name, String mode, int fajrFromNow, String... lines) throws Exception {
        while (LocalTime.now(ZoneOffset.UTC).getSecond() >= 55) {
            Thread.sleep(200);
        }
        LocalTime fajr = LocalTime.now(ZoneOffset.UTC).plusMinutes(fajrFromNow);
        Files.createDirectories(userdata(name).getParent());
        Files.writeString(userdata(name), "ip: 203.0.113.7\ncity: Makkah\ncountry: Saudi Arabia\noffset: 0\nmode: " + mode
                + "\nfetchDay: " + System.currentTimeMillis() / 86_400_000L + "\n" + String.join("\n", lines)
                + "\ntimes:\n  Fajr: '" + fajr.toString().substring(0, 5)
                + "'\nwarnings:\n  Fajr: '" + fajr.minusMinutes(1).toString().substring(0, 5) + "'\n");
    }

    long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
