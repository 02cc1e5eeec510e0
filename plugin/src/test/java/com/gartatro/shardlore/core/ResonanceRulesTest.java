/*
 * Tests ResonanceRules: clamping, shattering on death, kill-gain rules, and parse warnings.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.gartatro.shardlore.core.ResonanceRules.DeathOutcome;

class ResonanceRulesTest {

    private final ResonanceRules rules = ResonanceRules.defaults(); // max 10, loss 1, gain 1, 600 s

    @Test
    void levelsClampAndDeathsShatterOnce() {
        // A value above the int range is clamped to the maximum of 10 rather than wrapping around.
        assertEquals(10, rules.clamp(5_000_000_000L));
        assertEquals(0, rules.clamp(-3));
        // Adding 1 to Integer.MAX_VALUE must not overflow to a negative number; the result is
        // clamped to 10.
        assertEquals(10, rules.applyGain(Integer.MAX_VALUE, 1));
        // Falling from 1 to 0 reports a shatter. Already being at 0 stays at 0 without shattering
        // again. A level of 99 is first clamped to 10 and then loses 1, giving 9.
        assertEquals(new DeathOutcome(1, 0, true), rules.onDeath(1));
        assertEquals(new DeathOutcome(0, 0, false), rules.onDeath(0));
        assertEquals(new DeathOutcome(10, 9, false), rules.onDeath(99));
    }

    @Test
    void killGainForAppliesVictimRules() {
        // The arguments are the victim's resonance, the time since this victim was last killed (-1
        // when there is no earlier kill) and a bonus. Here the default gain of 1 applies.
        assertEquals(1, rules.killGainFor(3, -1, 0));
        assertEquals(0, rules.killGainFor(0, -1, 0), "shattered victim");
        // 599_999 ms is just under the 600 s window, so the kill gives nothing. Exactly 600_000 ms
        // passes, so the boundary is inclusive.
        assertEquals(0, rules.killGainFor(3, 599_999, 0), "same victim too soon");
        assertEquals(1, rules.killGainFor(3, 600_000, 0));
        // A bonus of 1 is added to the base gain. A negative bonus is ignored, and a MAX_VALUE
        // bonus caps the sum at Integer.MAX_VALUE instead of wrapping.
        assertEquals(2, rules.killGainFor(3, -1, 1));
        assertEquals(1, rules.killGainFor(3, -1, -5));
        assertEquals(Integer.MAX_VALUE, rules.killGainFor(3, -1, Integer.MAX_VALUE));
        // Compared with the defaults, this rule set has a start of 5, a kill gain of 0, the flag
        // set to true and a same-victim window of 0.
        ResonanceRules lenient = new ResonanceRules(10, 5, 1, 0, true, 0, Set.of(), List.of());
        assertEquals(0, lenient.killGainFor(3, -1, 0), "no gain and no bonus");
        // A victim at 0 still counts because of the true flag. The window of 0 lets any repeat
        // through, so the bonus of 1 alone is the gain.
        assertEquals(1, lenient.killGainFor(0, 1, 1), "shattered allowed, repeat check off");
    }

    @Test
    void parseFillsDefaultsAndWarns() {
        List<String> w = new ArrayList<>();
        // An empty section must equal the defaults exactly, so parse has no hidden differences
        // from defaults().
        assertEquals(rules, ResonanceRules.parse(Map.of(), w));
        // The expected result shows a max of 4 and a start of 7 lowered to 4. "lots" falls back to
        // the gain of 1. 3_000_000 s becomes 3_000_000_000 ms, which is past the int range and
        // needs a long. The unknown action "explode" is dropped, and the single command string
        // becomes a one-item list.
        ResonanceRules r = ResonanceRules.parse(Map.of("max", 4, "start", 7, "kill-gain", "lots",
                "same-victim-cooldown-seconds", 3_000_000,
                "at-zero", Map.of("actions", List.of("drop-shard", "explode"), "commands", "say hi")), w);
        assertEquals(new ResonanceRules(4, 4, 1, 1, false, 3_000_000_000L,
                Set.of(ZeroAction.DROP_SHARD), List.of("say hi")), r);
        assertEquals(3, w.size(), w.toString()); // start above max, kill-gain, explode
        r = ResonanceRules.parse(Map.of("at-zero", Map.of("actions", List.of())), w);
        // The warning list is not checked again after this call.
        assertFalse(r.powersLocked(0), "an empty actions list replaces the default");
    }
}
