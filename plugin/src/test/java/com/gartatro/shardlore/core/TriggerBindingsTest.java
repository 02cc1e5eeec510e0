/*
 * Tests TriggerBindings.parse: defaults only without slot keys, name normalizing, unknown and
 * double-bound triggers.
 */
package com.gartatro.shardlore.core;

import static com.gartatro.shardlore.core.TriggerType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TriggerBindingsTest {

    @Test
    void parseFallsBackNormalizesAndWarns() {
        List<String> w = new ArrayList<>();
        // There is no primary or secondary key, so the default bindings are used. Other keys, such
        // as the double-sneak window, do not count.
        TriggerBindings b = TriggerBindings.parse(Map.of("double-sneak-window-ms", 300), w);
        assertEquals(List.of(SNEAK_SWAP_HAND, SNEAK_RIGHT_CLICK_AIR), b.triggersFor(AbilitySlot.PRIMARY));
        assertEquals(List.of(SNEAK_LEFT_CLICK_AIR, DOUBLE_SNEAK), b.triggersFor(AbilitySlot.SECONDARY));

        // Names are trimmed and matched whatever their case and whether they use dashes or
        // underscores. Writing DOUBLE_SNEAK twice in primary keeps one copy without a warning.
        b = TriggerBindings.parse(Map.of("primary", List.of(" sneak-left-click-air ", "double_sneak", "DOUBLE_SNEAK"),
                "secondary", List.of("double-sneak", "jump")), w);
        assertEquals(List.of(SNEAK_LEFT_CLICK_AIR, DOUBLE_SNEAK), b.triggersFor(AbilitySlot.PRIMARY));
        // Once primary is given, the default SNEAK_SWAP_HAND is no longer bound to any slot.
        assertEquals(Optional.empty(), b.slotFor(SNEAK_SWAP_HAND));
        // Secondary ends up empty: double-sneak stays with primary and jump is unknown, and the
        // warnings below give these two reasons.
        assertEquals(List.of(), b.triggersFor(AbilitySlot.SECONDARY));
        assertEquals(List.of("controls: DOUBLE_SNEAK is bound to both primary and secondary; keeping primary",
                "controls.secondary: unknown trigger 'jump'"), w);

        // A single string is accepted in place of a list. Only secondary is set here, so primary
        // is left empty.
        b = TriggerBindings.parse(Map.of("secondary", "sneak-swap-hand"), w);
        assertEquals(Optional.of(AbilitySlot.SECONDARY), b.slotFor(SNEAK_SWAP_HAND));
        assertEquals(List.of(), b.triggersFor(AbilitySlot.PRIMARY), "defaults are not merged in");
    }
}
