/*
 * Computes the start times of a weekly Shardstorm from a fixed weekday, time and zone. nextStart
 * does the date math, and startsBetween uses it to tell a polling caller whether a start fell
 * between two checks. parse reads the schedule section and replaces each bad field with its
 * fallback, adding a warning.
 */
package com.gartatro.shardlore.core;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * When the next weekly Shardstorm starts. Pure date math over a given instant.
 *
 * <p>"Next" means the first matching weekday/time in the configured zone strictly after now — so a
 * schedule whose time already passed today rolls to next week rather than firing late.
 */
public record ShardstormSchedule(boolean enabled, DayOfWeek day, LocalTime time, ZoneId zone,
                                 Duration duration) {

    public static ShardstormSchedule disabled() {
        return new ShardstormSchedule(false, DayOfWeek.SATURDAY, LocalTime.of(20, 0),
                ZoneId.systemDefault(), Duration.ofMinutes(60));
    }

    /** The next start instant strictly after {@code now}. */
    public ZonedDateTime nextStart(ZonedDateTime now) {
        // The comparison is made in the schedule's zone, so day and time mean the local wall clock
        // there, whatever zone now was given in.
        ZonedDateTime local = now.withZoneSameInstant(zone);
        ZonedDateTime candidate = local.with(TemporalAdjusters.nextOrSame(day))
                .with(time).withSecond(0).withNano(0);
        // This also covers the same weekday after the time has passed. Saturday 20:30 with a
        // Saturday 20:00 schedule rolls to next Saturday, while Saturday 19:00 gives today at
        // 20:00; exactly 20:00 also rolls, because the start must be strictly after now.
        if (!candidate.isAfter(local)) candidate = candidate.plusWeeks(1);
        return candidate;
    }

    /**
     * True when a scheduled start falls within {@code (previousCheck, now]}. The caller passes
     * the instant it last checked, so a start between two checks is not missed.
     */
    public boolean startsBetween(ZonedDateTime previousCheck, ZonedDateTime now) {
        // Equal or reversed instants never report a start.
        if (!enabled || !now.isAfter(previousCheck)) return false;
        ZonedDateTime next = nextStart(previousCheck);
        // Example: last check 19:59 and now 20:01 on the scheduled day gives a next start of
        // 20:00, which is not after now, so the result is true; the next poll, from 20:01, finds
        // next week's start.
        return !next.isAfter(now);
    }

    /**
     * Parses the {@code shardstorm.schedule} section. Bad values fall back per field with a
     * warning, so a single typo never disables the whole schedule by accident.
     */
    public static ShardstormSchedule parse(Map<String, Object> raw, List<String> warnings) {
        ShardstormSchedule d = disabled();
        // A missing or empty section gives the disabled defaults; a section that is present still
        // stays off unless enabled is true.
        if (raw == null || raw.isEmpty()) return d;

        boolean enabled = Values.bool(raw.get("enabled"), false);

        DayOfWeek day = d.day();
        String dayRaw = Values.string(raw.get("day"), "SATURDAY").trim().toUpperCase(Locale.ROOT);
        try {
            // An unknown day keeps SATURDAY from disabled().
            day = DayOfWeek.valueOf(dayRaw);
        } catch (IllegalArgumentException ignored) {
            warnings.add("shardstorm.schedule.day '" + dayRaw + "' is not a weekday (MONDAY..SUNDAY)");
        }

        LocalTime time = d.time();
        String timeRaw = Values.string(raw.get("time"), "20:00").trim();
        try {
            // Accept both "20:00" and a single-digit hour such as "8:00".
            time = LocalTime.parse(timeRaw.length() == 4 ? "0" + timeRaw : timeRaw);
        } catch (DateTimeParseException ignored) {
            warnings.add("shardstorm.schedule.time '" + timeRaw + "' must look like HH:MM");
        }

        // The server zone is used when timezone is blank or cannot be parsed.
        ZoneId zone = ZoneId.systemDefault();
        String zoneRaw = Values.string(raw.get("timezone"), "").trim();
        if (!zoneRaw.isEmpty()) {
            try {
                zone = ZoneId.of(zoneRaw);
            } catch (Exception ignored) {
                warnings.add("shardstorm.schedule.timezone '" + zoneRaw
                        + "' is not a valid zone id; using the server zone");
            }
        }

        int minutes = Values.integer(raw.get("duration-minutes"), 60,
                "shardstorm.schedule.duration-minutes", warnings);

        // A duration below 1 minute is raised to 1.
        return new ShardstormSchedule(enabled, day, time, zone, Duration.ofMinutes(Math.max(1, minutes)));
    }
}
