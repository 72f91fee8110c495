/*
 * Holds one player's state, keyed by UUID: located place, UTC offset, join-block mode, several
 * flags and two maps of per-prayer time strings. PlayerDataManager fills it from a YAML file and
 * writes it back to one, and the listener reads and updates it at pre-login and join.
 */
package com.renleza.praytime.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerData {
    private final UUID uuid;
    private String ip;
    private String city;
    private String country;
    /**
     * UTC offset in seconds. The listener adds it to epoch seconds to get local time, so 10800
     * means three hours ahead.
     */
    private int offset;
    private String mode;
    /**
     * Local day number the times belong to. The listener treats 0 as unset and never refetches on
     * join because of it.
     */
    private long fetchDay;
    private boolean whitelisted;
    private boolean pvpDisabled;
    private boolean resumed;
    /**
     * Epoch second until which logins are refused under the prayer name "Test"; 0 means no block.
     */
    private long testBlockUntil;
    /**
     * Keyed by prayer name such as "Fajr", with values like "05:12" that the listener splits on
     * the colon.
     */
    private final Map<String, String> prayerTimes = new HashMap<>();
    private final Map<String, String> prayerWarnings = new HashMap<>();

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public long getFetchDay() {
        return fetchDay;
    }

    public void setFetchDay(long fetchDay) {
        this.fetchDay = fetchDay;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public boolean isPvpDisabled() {
        return pvpDisabled;
    }

    public void setPvpDisabled(boolean pvpDisabled) {
        this.pvpDisabled = pvpDisabled;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public long getTestBlockUntil() {
        return testBlockUntil;
    }

    public void setTestBlockUntil(long testBlockUntil) {
        this.testBlockUntil = testBlockUntil;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it are written by the next
     * save.
     */
    public Map<String, String> getPrayerTimes() {
        return prayerTimes;
    }

    public Map<String, String> getPrayerWarnings() {
        return prayerWarnings;
    }

    public void setPrayerTime(String prayer, String time) {
        prayerTimes.put(prayer, time);
    }

    public void setPrayerWarning(String prayer, String time) {
        prayerWarnings.put(prayer, time);
    }

    /**
     * Resets everything except the UUID and the mode, so the chosen mode survives. The offset
     * drops to 0 here, not to the 10800 used when a file lacks one.
     */
    public void clearAPI() {
        this.ip = null;
        this.city = null;
        this.country = null;
        this.offset = 0;
        this.fetchDay = 0;
        this.whitelisted = false;
        this.pvpDisabled = false;
        this.resumed = false;
        this.testBlockUntil = 0;
        this.prayerTimes.clear();
        this.prayerWarnings.clear();
    }
}
