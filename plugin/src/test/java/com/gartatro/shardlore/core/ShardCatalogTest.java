/*
 * Tests ShardCatalog: parse skips malformed entries, lookups ignore case, and random draws only
 * enabled common shards, honouring the filter and the exclusion.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.random.RandomGenerator;

import org.junit.jupiter.api.Test;

class ShardCatalogTest {

    /**
     * RandomGenerator needs only nextLong, so a lambda that returns 0 makes every draw land on the
     * first candidate.
     */
    private static final RandomGenerator FIRST = () -> 0L; // always picks index 0

    @Test
    void parseAndRandom() {
        List<String> w = new ArrayList<>();
        // A LinkedHashMap keeps the order of the entries, and ids() must report them in that same
        // order.
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("myth", Map.of("mythic", true));
        section.put("off", Map.of("enabled", false));
        section.put("a", "not a section");
        section.put("ember", Map.of());
        section.put("gale", Map.of());
        ShardCatalog c = ShardCatalog.parse(section, w);
        // The mythic and disabled shards are still part of the catalog; only the non-map entry "a"
        // is skipped.
        assertEquals(List.of("myth", "off", "ember", "gale"), List.copyOf(c.ids()));
        assertEquals(List.of("shards.a is not a section; skipped"), w);
        // Lookup by "EMBER" finds "ember", so get ignores case.
        assertEquals("ember", c.get("EMBER").orElseThrow().id());

        // myth is mythic and off is disabled, so neither can be drawn, and ember is the first
        // candidate.
        assertEquals("ember", c.random(FIRST, null).orElseThrow().id());
        // Excluding ember makes gale the first candidate.
        assertEquals("gale", c.random(FIRST, "ember").orElseThrow().id());
        // Here the filter already removes ember, so gale is the only candidate left, and it is
        // drawn even though it is the excluded id.
        assertEquals("gale", c.random(FIRST, "gale", d -> !d.id().equals("ember")).orElseThrow().id(),
                "a lone candidate is drawn even when excluded");
        // A filter that rejects everything gives an empty result instead of throwing.
        assertEquals(Optional.empty(), c.random(FIRST, null, d -> false));

        // The upper-case id is refused with one warning, and the now empty catalog adds a second
        // warning, for 3 warnings in all.
        assertTrue(ShardCatalog.parse(Map.of("X", Map.of()), w).all().isEmpty());
        assertEquals(3, w.size(), "invalid id, then an empty catalog");
    }
}
