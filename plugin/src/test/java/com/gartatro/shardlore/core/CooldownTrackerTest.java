/*
 * Tests CooldownTracker with a hand-driven clock: ready times, switchShard, snapshot and restore,
 * and effectiveMillis.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CooldownTrackerTest {

    private final long[] now = {10_000};
    private final CooldownTracker tracker = new CooldownTracker(() -> now[0]);
    private final UUID p = UUID.randomUUID();

    private long left(String key) {
        return tracker.remainingMillis(p, key);
    }

    @Test
    void cooldownsFollowTheClock() {
        tracker.start(p, "primary", 1_500);
        now[0] = 11_000;
        assertEquals(500, left("primary"));
        now[0] = 11_500;
        assertTrue(tracker.isReady(p, "primary"));
        tracker.start(p, "secondary", 5_000);
        tracker.start(p, "secondary", 0);
        assertEquals(0, left("secondary"), "a zero cooldown clears the running one");
    }

    @Test
    void switchShardKeepsEachShardsActiveTimers() {
        tracker.start(p, "primary", 5_000);
        tracker.start(p, "passive", 9_000);
        now[0] = 12_000;
        tracker.switchShard(p, "a", "b");
        assertEquals(0, left("primary"));
        assertEquals(3_000, left("a:primary"));
        assertEquals(7_000, left("passive"));

        tracker.start(p, "primary", 4_000);
        tracker.switchShard(p, "b", "a");
        assertEquals(3_000, left("primary"));
        assertEquals(4_000, left("b:primary"));
        tracker.switchShard(p, null, "c");
        assertEquals(0, left("primary") + left("null:primary"));
    }

    @Test
    void snapshotAndRestoreUseRemainingDurations() {
        tracker.start(p, "primary", 5_000);
        tracker.start(p, "secondary", 1_000);
        now[0] = 11_000;
        assertEquals(Map.of("primary", 4_000L), tracker.snapshot(p));
        Map<String, Long> saved = new LinkedHashMap<>(Map.of("secondary", 2_000L, "x", 0L));
        now[0] = 50_000;
        tracker.restore(p, saved);
        assertEquals(Map.of("secondary", 2_000L), tracker.snapshot(p));

        assertEquals(4_800, CooldownTracker.effectiveMillis(12, 0.8, 0.5));
        assertEquals(1, CooldownTracker.effectiveMillis(0.0006, 1, 1), "rounded, not truncated");
        assertEquals(0, CooldownTracker.effectiveMillis(-3, 1, 1));
        assertEquals(0, CooldownTracker.effectiveMillis(Double.NaN, 1, 1));
    }
}
