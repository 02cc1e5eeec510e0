/*
 * Tests ShardDefinition: id checks, colour and holder fallbacks, one ability per slot, and
 * hasRoomFor.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ShardDefinitionTest {

    /**
     * A new list is made for each test. Warnings build up across the parse calls within one test.
     */
    private final List<String> w = new ArrayList<>();

    @Test
    void parseRejectsBadIdsAndCorrectsValues() {
        // An id with a capital letter is rejected, and so is the one-letter id "e". Each rejection
        // adds one warning.
        assertNull(ShardDefinition.parse("Ember", Map.of(), w));
        assertNull(ShardDefinition.parse("e", Map.of(), w));
        assertEquals(2, w.size());
        // The expected values show "#FFF" widened to six digits and a mythic shard with no
        // max-holders getting a limit of 1. The material is trimmed and upper-cased, and the
        // passive cooldown of 9 is forced to 0. SECONDARY was never configured and gets 30.
        ShardDefinition d = ShardDefinition.parse("ember-2", Map.of("color", "#FFF", "mythic", true,
                "item", Map.of("material", " blaze_rod "), "passive", Map.of("cooldown", 9)), w);
        assertEquals("#FFFFFF", d.color());
        assertEquals(1, d.maxHolders());
        assertEquals(new ShardDefinition.ItemLook("BLAZE_ROD", 0, "", true), d.look());
        assertEquals(0, d.ability(AbilitySlot.PASSIVE).cooldownSeconds());
        assertEquals(30, d.ability(AbilitySlot.SECONDARY).cooldownSeconds());
        // Of the corrections in this parse, exactly one adds a warning.
        assertEquals(3, w.size());
        // A negative max-holders becomes 0.
        assertEquals(0, ShardDefinition.parse("ember", Map.of("mythic", true, "max-holders", -2), w).maxHolders());
    }

    @Test
    void hasRoomForAppliesTheHolderLimit() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        ShardDefinition mythic = ShardDefinition.parse("ember", Map.of("mythic", true), w);
        // A mythic shard with a limit of 1 has room when nobody holds it, and room for the player
        // who already holds it. It has no room for a second player.
        assertTrue(mythic.hasRoomFor(Set.of(), b));
        assertTrue(mythic.hasRoomFor(Set.of(a), a));
        assertFalse(mythic.hasRoomFor(Set.of(a), b));
        // A shard that is not mythic has room however many players already hold it.
        assertTrue(ShardDefinition.parse("ember", Map.of(), w).hasRoomFor(Set.of(a, b), UUID.randomUUID()));
    }
}
