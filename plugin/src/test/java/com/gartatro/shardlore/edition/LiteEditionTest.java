/*
 * Tests LiteEdition's config filtering: constrain forces one tier and warns about unused
 * sections; parseShards drops unknown shards and strips mythic, max-holders and unlock-tier.
 */
package com.gartatro.shardlore.edition;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.gartatro.shardlore.core.AbilityDefinition;
import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.Settings;
import com.gartatro.shardlore.core.ShardCatalog;
import com.gartatro.shardlore.core.ShardDefinition;

class LiteEditionTest {

    /**
     * constrain and parseShards are called here with no object passed to the constructor.
     */
    private final LiteEdition lite = new LiteEdition(null);

    @Test
    void constrainWarnsAndForcesOneTier() {
        List<String> w = new ArrayList<>();
        // tiers asks for 5 tiers but is forced down to 1. teams is reported as unused. language is
        // not reported, so the lite edition reads it.
        Map<String, Object> raw = Map.of("tiers", Map.of("max", 5), "teams", Map.of(), "language", "en");
        Settings s = lite.constrain(Settings.parse(raw, w), raw, w);
        assertEquals(1, s.tiers().maxTier());
        assertEquals(List.of("'tiers' in config.yml is not used by ShardloreLite; you can remove it",
                "'teams' in config.yml is not used by ShardloreLite; you can remove it"), w);
    }

    @Test
    void parseShardsKeepsLiteKitsAndFlattensThem() {
        Map<String, Object> section = new LinkedHashMap<>();
        // frostbite is not a lite shard. The other two carry the values the lite edition rewrites.
        section.put("frostbite", Map.of());
        section.put("cinderveil", Map.of("mythic", true, "max-holders", 3,
                "primary", Map.of("unlock-tier", 2, "cooldown", 5), "secondary", Map.of("unlock-tier", 3)));
        section.put("galehollow", Map.of("secondary", Map.of("cooldown", 4)));
        List<String> w = new ArrayList<>();
        ShardCatalog c = lite.parseShards(section, w);

        // frostbite is dropped and the remaining shards keep their order.
        assertEquals(List.of("cinderveil", "galehollow"), List.copyOf(c.ids()));
        ShardDefinition cinder = c.get("cinderveil").orElseThrow();
        assertFalse(cinder.mythic());
        assertEquals(0, cinder.maxHolders());
        AbilityDefinition primary = cinder.ability(AbilitySlot.PRIMARY);
        // Both unlock tiers become 1, while the cooldown of 5 is kept (as the double 5.0). mythic
        // is turned off and max-holders goes to 0.
        assertEquals(List.of(1, 5.0, 1), List.of(primary.unlockTier(), primary.cooldownSeconds(),
                cinder.ability(AbilitySlot.SECONDARY).unlockTier()));
        // Each ignored shard gets one warning, and cinderveil gets one combined warning for all
        // its stripped keys.
        assertEquals(List.of("shards.frostbite is not available in ShardloreLite; skipped",
                "shards.cinderveil: ShardloreLite ignores mythic, max-holders and unlock-tier"), w);
    }
}
