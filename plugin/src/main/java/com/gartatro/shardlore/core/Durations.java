/*
 * Converts between millisecond durations and text. compact and span format cooldowns and long
 * periods for display. parse reads config values into milliseconds and returns -1 for text it
 * cannot read, so a config loader can warn and fall back to a default.
 */
package com.gartatro.shardlore.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration text for config values ({@code max-hold-time: 30d}, {@code inactive-after: 12h}) and
 * for cooldown displays.
 *
 * <p>{@link #parse} reads plain day numbers ({@code "7"}, {@code "0.5"}) and unit terms
 * ({@code 2h30m}), and returns {@code -1} when the text means nothing, so a typo can surface as a
 * warning rather than silently zero. {@code "0"}, {@code "off"}, {@code "never"} and
 * {@code "false"} all parse to 0.
 */
public final class Durations {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Durations() {
    }

    /** Short cooldown text: {@code "42s"}, {@code "3m 05s"}, {@code "12s"}. */
    public static String compact(long millis) {
        if (millis <= 0L) {
            return "0s";
        }
        long totalSeconds = (millis + 999L) / 1000L; // Round up so 400ms reads as 1s, not 0s.
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes == 0L) {
            return seconds + "s";
        }
        // Seconds are zero-padded only when minutes are shown: 185000 ms gives 3m 05s, while 12000
        // ms gives 12s.
        return minutes + "m " + (seconds < 10L ? "0" : "") + seconds + "s";
    }

    /** Long span text: {@code "14d"}, {@code "2d 5h"}, {@code "30m"}. */
    public static String span(long millis) {
        // Anything under one second reads 0s. Larger values are truncated, not rounded, and show
        // at most the two largest units. So 89_999 ms reads 1m, and two days plus five minutes
        // reads 2d because zero hours drops the minutes.
        if (millis < 1000L) {
            return "0s";
        }
        long seconds = millis / 1000L;
        long days = seconds / 86_400L;
        long hours = (seconds % 86_400L) / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        if (days > 0L) {
            return hours > 0L ? days + "d " + hours + "h" : days + "d";
        }
        if (hours > 0L) {
            return minutes > 0L ? hours + "h " + minutes + "m" : hours + "h";
        }
        if (minutes > 0L) {
            return minutes + "m";
        }
        return seconds + "s";
    }

    /**
     * Parses {@code "30d"}, {@code "12h"}, {@code "90m"}, {@code "0.5d"}, {@code "2h30m"} or a bare
     * day count. "off", "never" and "false" mean disabled and return 0.
     *
     * @return milliseconds, or -1 when the text means nothing
     */
    public static long parse(String text) {
        if (text == null) {
            return -1L;
        }
        String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return -1L;
        }
        if (s.equals("off") || s.equals("never") || s.equals("false")) {
            return 0L;
        }
        try {
            // Only plain digits count as a bare number; parseDouble alone also takes "7f" or hex.
            if (!s.matches("-?[0-9.]+")) throw new NumberFormatException(s);
            double days = Double.parseDouble(s); // A bare number reads as days.
            // A negative bare number such as -2 is rejected rather than read as disabled; 0.5
            // gives 43_200_000 ms.
            return days < 0D ? -1L : Math.round(days * DAY);
        } catch (NumberFormatException ignored) {
            // Not a bare number; try unit terms below.
        }
        // Each term is a number with an optional decimal part, followed by d, h, m or s;
        // whitespace between the number and its unit is allowed.
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([dhms])").matcher(s);
        long total = 0L;
        int consumed = 0;
        while (m.find()) {
            // Only whitespace may sit between terms, so 2h 30m gives 9_000_000 ms while 2hx30m
            // returns -1.
            if (!s.substring(consumed, m.start()).isBlank()) {
                return -1L; // Unmatched text in the middle is a typo, not a duration.
            }
            double n = Double.parseDouble(m.group(1));
            long unit = switch (m.group(2)) {
                case "d" -> DAY;
                case "h" -> HOUR;
                case "m" -> MINUTE;
                default -> 1000L;
            };
            total += Math.round(n * unit);
            consumed = m.end();
        }
        // No term at all, or leftover text after the last term as in 30mins, gives -1.
        return consumed == 0 || !s.substring(consumed).isBlank() ? -1L : total;
    }
}
