/*
 * Holds one shard ability's slot, enable flag, unlock tier, cooldown and numeric parameters. parse
 * builds it from a config section through the Values helpers, and the compact constructor then
 * normalizes it. Callers check unlockedAt against a player's level and read tuning values with
 * param, supplying their own default for any key the section left out.
 */
package com.gartatro.shardlore.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One ability on a shard: which slot, how long its cooldown is, when it unlocks, and a free-form
 * bag of numeric parameters the ability reads. Abilities read their own keys with
 * {@link #param(String, double)}. Immutable.
 */
public record AbilityDefinition(
        AbilitySlot slot,
        boolean enabled,
        int unlockTier,
        double cooldownSeconds,
        Map<String, Double> params) {

    /**
     * These clamps run on every construction, not only in parse. An unlock tier of 0 or -3 becomes
     * 1, and a cooldown of -5 becomes 0. params is copied into a new map, so later changes to the
     * caller's map never reach the record.
     */
    public AbilityDefinition {
        unlockTier = Math.max(1, unlockTier);
        cooldownSeconds = Math.max(0D, cooldownSeconds);
        params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    /** A numeric parameter, or {@code def} when the shard did not set it. */
    public double param(String name, double def) {
        Double value = params.get(name);
        return value == null ? def : value;
    }

    /** Whether the player has reached this ability's unlock tier. */
    public boolean unlockedAt(int level) {
        return level >= unlockTier;
    }

    /** Parses one ability section of a shard, adding a warning for each value it has to correct. */
    static AbilityDefinition parse(String shardId, AbilitySlot slot, Map<String, Object> map, List<String> warnings) {
        // Every warning path starts with this prefix, for example cinderveil.primary.params.radius
        // or cinderveil.primary.unlock-tier.
        String where = shardId + "." + slot.key();
        Map<String, Double> params = new LinkedHashMap<>();
        Values.map(map.get("params")).forEach((key, value) ->
                params.put(key, Values.number(value, 0D, where + ".params." + key, warnings)));

        return new AbilityDefinition(
                slot,
                Values.bool(map.get("enabled"), true),
                Values.integer(map.get("unlock-tier"), 1, where + ".unlock-tier", warnings),
                slot == AbilitySlot.PASSIVE
                        ? 0D // The passive is always on; a cooldown would be meaningless.
                        : Values.number(map.get("cooldown"), 30D, where + ".cooldown", warnings),
                params);
    }
}
