/*
 * Tests ShardstormSchedule: next start strictly after now in the schedule's zone, startsBetween,
 * and parse fallbacks per field.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ShardstormScheduleTest {

    private static final ZoneId UTC = ZoneId.of("UTC");
    /**
     * A schedule that starts every Saturday at 20:00 UTC and lasts one hour.
     */
    private static final ShardstormSchedule SAT_20 = new ShardstormSchedule(true, DayOfWeek.SATURDAY,
            LocalTime.of(20, 0), UTC, Duration.ofHours(1));

    /** 1 June 2024 was a Saturday. */
    private static ZonedDateTime sat(int hour, int minute) {
        return ZonedDateTime.of(2024, 6, 1, hour, minute, 0, 0, UTC);
    }

    @Test
    void nextStartIsStrictlyAfterNow() {
        // From 19:00 on the same Saturday, the next start is that day's 20:00.
        assertEquals(sat(20, 0), SAT_20.nextStart(sat(19, 0)));
        // Exactly at 20:00 the start is not after now, so the answer moves on a week.
        assertEquals(sat(20, 0).plusWeeks(1), SAT_20.nextStart(sat(20, 0)));
        // From the Wednesday before, the next start is that week's Saturday.
        assertEquals(sat(20, 0), SAT_20.nextStart(sat(20, 0).minusDays(3)));
        ZonedDateTime berlin = sat(19, 30).withZoneSameInstant(ZoneId.of("Europe/Berlin")); // 21:30 there
        // Instants are compared because the result may be expressed in another zone. 19:30 UTC
        // leads to 20:00 UTC.
        assertEquals(sat(20, 0).toInstant(), SAT_20.nextStart(berlin).toInstant());
    }

    @Test
    void startsBetweenCatchesAStartOnce() {
        // The window runs from the first time, excluded, to the second time, included. So a check
        // that ends exactly at 20:00 catches the start, and the next check, which begins at 20:00,
        // does not catch it again.
        assertTrue(SAT_20.startsBetween(sat(19, 59), sat(20, 0)));
        assertFalse(SAT_20.startsBetween(sat(20, 0), sat(20, 2)));
        // A window whose end comes before its start never matches.
        assertFalse(SAT_20.startsBetween(sat(20, 1), sat(19, 59)));
        assertFalse(ShardstormSchedule.disabled().startsBetween(sat(19, 59), sat(20, 1)));
    }

    @Test
    void parseFallsBackPerField() {
        List<String> w = new ArrayList<>();
        // The unknown day falls back to SATURDAY, the unknown zone to the system zone, and a
        // duration of 0 to one minute. "8:05" is accepted with a one-digit hour.
        ShardstormSchedule s = ShardstormSchedule.parse(Map.of("enabled", true, "day", "funday",
                "time", "8:05", "timezone", "Mars/Olympus", "duration-minutes", 0), w);
        assertEquals(new ShardstormSchedule(true, DayOfWeek.SATURDAY, LocalTime.of(8, 5),
                ZoneId.systemDefault(), Duration.ofMinutes(1)), s);
        // These fallbacks add two warnings between them.
        assertEquals(2, w.size());
        // Without an enabled key the schedule is off, even though a valid day is given.
        assertFalse(ShardstormSchedule.parse(Map.of("day", "sunday"), w).enabled());
    }
}
