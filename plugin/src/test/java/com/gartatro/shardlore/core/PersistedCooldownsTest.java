/*
 * Tests PersistedCooldowns: when downtime is subtracted, and which stored values parse reads.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PersistedCooldownsTest {

    @Test
    void afterDowntimeSubtractsOnlyCountedDowntime() {
        // A LinkedHashMap is used because it accepts the null value below, which Map.of would
        // reject, and it keeps the entries in a fixed order.
        Map<String, Long> saved = new LinkedHashMap<>();
        saved.put("b", 60_000L);
        saved.put("a", 40_000L);
        saved.put("zero", 0L);
        saved.put("none", null);
        // Downtime here is 1_045_000 − 1_000_000 = 45_000 ms, so b goes from 60_000 to 15_000. a
        // would drop below zero at 40_000 − 45_000, and the zero and null entries carry nothing,
        // so all three are left out of the result.
        assertEquals(Map.of("b", 15_000L), PersistedCooldowns.afterDowntime(saved, 1_000_000, 1_045_000, true));
        Map<String, Long> kept = Map.of("b", 60_000L, "a", 40_000L);
        // With the flag false, nothing is subtracted, but the zero and null entries are still
        // dropped.
        assertEquals(kept, PersistedCooldowns.afterDowntime(saved, 1_000_000, 1_045_000, false));
        // A save time of 0, or a current time before the save time as in the next line, also
        // leaves every positive value as it was.
        assertEquals(kept, PersistedCooldowns.afterDowntime(saved, 0, 1_045_000, true));
        assertEquals(kept, PersistedCooldowns.afterDowntime(saved, 1_045_000, 1_000_000, true));
    }

    @Test
    void parseAcceptsNumbersAndWholeNumberText() {
        // The map is copied into a HashMap so that a null value can be added. 1500.9 is cut to
        // 1500 and " 2500 " is trimmed. The text "2.5", the negative -5 and the null are all left
        // out.
        Map<String, Object> raw = new HashMap<>(Map.of("a", 1500.9, "b", " 2500 ", "c", "2.5", "e", -5));
        raw.put("d", null);
        assertEquals(Map.of("a", 1500L, "b", 2500L), PersistedCooldowns.parse(raw));
    }
}
