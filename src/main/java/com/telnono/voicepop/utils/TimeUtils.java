/*
 * Formats durations as clock strings and memoises each result per whole-second value in one of two
 * bounded LRU caches. Also formats a playback speed with one decimal place.
 */
package com.telnono.voicepop.utils;

import android.util.LruCache;

import java.util.Locale;

public class TimeUtils {
    public static final int SECONDS_IN_HOUR = 60 * 60;
    public static final int SECONDS_IN_MINUTES = 60;
    public static final int MILLISECONDS_IN_A_SECOND = 1000;
    public static final int MAX_CACHED_DATES_AMOUNT = 500;
    private static final LruCache<Integer, String> TIMES_CACHE = new LruCache<>(MAX_CACHED_DATES_AMOUNT);
    // Short and long formats differ, so they are cached separately.
    private static final LruCache<Integer, String> SHORT_TIMES_CACHE = new LruCache<>(MAX_CACHED_DATES_AMOUNT);

    /**
     * Milliseconds are truncated to whole seconds, so 61999 ms becomes 61 s, shown as "1:01". Past
     * an hour, both forms give HH:MM:SS.
     */
    public static String getDurationShortTimeString(long millis) {
        return getDurationTimeString((int) (millis / MILLISECONDS_IN_A_SECOND), true);
    }

    /**
     * For example, 61999 ms gives "01:01" and 3725000 ms gives "01:02:05".
     */
    public static String getDurationTimeString(long millis) {
        return getDurationTimeString((int) (millis / MILLISECONDS_IN_A_SECOND), false);
    }

    private static String getDurationTimeString(float secondsF) {
        return getDurationTimeString((int) secondsF);
    }

    private static String getDurationTimeString(int seconds, boolean isShort) {
        LruCache<Integer, String> cache = isShort ? SHORT_TIMES_CACHE : TIMES_CACHE;
        // The cache is keyed by the second count. Each cache keeps at most 500 entries and evicts
        // the least recently used one.
        String cachedTime = cache.get(seconds);
        if (cachedTime != null) {
            return cachedTime;
        }
        int hours = seconds / SECONDS_IN_HOUR;
        int minutes = (seconds % SECONDS_IN_HOUR) / SECONDS_IN_MINUTES;
        int secondsCounter = seconds % SECONDS_IN_MINUTES;
        if (hours > 0) {
            String format = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, secondsCounter);
            cache.put(seconds,format);
            return format;
        } else{
            // The short form leaves minutes unpadded.
            String format = String.format(Locale.ENGLISH, isShort ? "%01d:%02d" : "%02d:%02d", minutes, secondsCounter);
            cache.put(seconds,format);
            return format;
        }
    }

    public static String floatToStringSpeed(float value) {
        // Uses the default locale, unlike the durations, so the decimal separator can differ: 1.5
        // gives "1.5X" under English.
        return String.format("%.1fX", value);
    }
}
