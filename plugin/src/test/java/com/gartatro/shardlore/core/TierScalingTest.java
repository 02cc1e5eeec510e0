/*
 * Tests TierScaling: padding, clamping, parse warnings, and equality by content.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TierScalingTest {

    @Test
    void multipliersArePaddedAndTiersClamped() {
        // Tier 0 reads 1.0 even though the array holds 0 there. Tiers past the array repeat the
        // last entry, 0.85, and tier 99 is clamped. A null power array gives 1.0.
        TierScaling t = new TierScaling(4, new double[] {0, 0.85}, null);
        assertEquals(1.0, t.cooldownMultiplier(0));
        assertEquals(0.85, t.cooldownMultiplier(4));
        assertEquals(0.85, t.cooldownMultiplier(99));
        assertEquals(1.0, t.powerMultiplier(3));
        // A maximum of 15 is capped at 10.
        assertEquals(10, new TierScaling(15, null, null).maxTier());
    }

    @Test
    void parseWarnsAndFallsBack() {
        List<String> w = new ArrayList<>();
        assertEquals(TierScaling.defaults(), TierScaling.parse(Map.of(), w));
        // "fast" is not a number, so index 1 takes 0.85 from the default, and max 15 becomes 10.
        // Each correction adds a warning, which makes two. The power multipliers come out as the
        // default values below.
        TierScaling t = TierScaling.parse(Map.of("max", 15, "cooldown-multiplier", List.of(1, "fast")), w);
        // The arrays are compared by content, as TierScaling's equality does it.
        assertEquals(new TierScaling(10, new double[] {1, 0.85}, new double[] {1.0, 1.2, 1.45}), t);
        assertEquals(2, w.size());
    }
}
