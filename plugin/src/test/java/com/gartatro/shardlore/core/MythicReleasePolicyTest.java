/*
 * Tests MythicReleasePolicy: due and dueAt for hold and offline limits, and parse fallbacks.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.gartatro.shardlore.core.MythicReleasePolicy.Reason;
import com.gartatro.shardlore.core.MythicReleasePolicy.Replacement;

class MythicReleasePolicyTest {

    private final MythicReleasePolicy policy =
            new MythicReleasePolicy(true, 6_000, 9_000, false, true, Replacement.NONE, 30);

    @Test
    void dueChecksHoldFirstThenOfflineInactivity() {
        assertEquals(Optional.of(Reason.MAX_HOLD), policy.due(false, 1, 1_000, 10_000));
        assertEquals(Optional.empty(), policy.due(true, 1, 1_001, 10_000));
        assertEquals(Optional.of(Reason.INACTIVE), policy.due(false, 4_000, 2_000, 10_000));
        assertEquals(Optional.empty(), policy.due(false, 0, 0, 10_000_000));
        assertEquals(Optional.empty(), MythicReleasePolicy.DISABLED.due(false, 1, 1, 10_000_000));

        assertEquals(7_000, policy.dueAt(false, 1_000, 1_000));
        assertEquals(10_000, policy.dueAt(true, 1_000, 1_000));
        assertEquals(-1, policy.dueAt(true, 2_000, 0));
    }

    @Test
    void parseReadsDurationsAndWarns() {
        List<String> w = new ArrayList<>();
        assertEquals(new MythicReleasePolicy(true, 14 * 86_400_000L, 0, false, true, Replacement.NONE, 30),
                MythicReleasePolicy.parse(Map.of(), w));
        MythicReleasePolicy p = MythicReleasePolicy.parse(Map.of("inactive-after", "2 weeks",
                "max-hold-time", "12h", "replacement", " random ", "check-interval-minutes", 0), w);
        assertEquals(new MythicReleasePolicy(true, 14 * 86_400_000L, 12 * 3_600_000L, false, true,
                Replacement.RANDOM, 1), p);
        assertEquals(1, w.size());
        assertEquals(Replacement.NONE, MythicReleasePolicy.parse(Map.of("replacement", "all"), w).replacement());
        assertEquals(2, w.size());
    }
}
