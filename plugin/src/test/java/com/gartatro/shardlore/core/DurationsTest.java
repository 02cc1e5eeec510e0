/*
 * Tests Durations: compact rounding and padding, and the forms parse accepts or rejects with -1.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void compactRoundsUpAndPadsSecondsAfterMinutes() {
        assertEquals("0s", Durations.compact(0));
        assertEquals("1s", Durations.compact(400));
        assertEquals("12s", Durations.compact(12_000));
        assertEquals("3m 05s", Durations.compact(185_000));
        assertEquals("1m 00s", Durations.compact(59_001));
    }

    @Test
    void parseReadsDaysAndUnitTerms() {
        assertEquals(43_200_000L, Durations.parse("0.5"));
        assertEquals(30L * 86_400_000L, Durations.parse(" 30D "));
        assertEquals(9_000_000L, Durations.parse("2h 30m"));
        assertEquals(90_500L, Durations.parse("1.5m0.5s"));
        assertEquals(0L, Durations.parse("never"));
        for (String bad : new String[] {null, " ", "-2", "-2h", "abc", "2hx30m", "30mins"}) {
            assertEquals(-1L, Durations.parse(bad), bad);
        }
        // A Java literal suffix is no bare day count.
        assertEquals(-1L, Durations.parse("7f"), "7f");
    }
}
