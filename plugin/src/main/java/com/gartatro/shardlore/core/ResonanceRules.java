/*
 * Holds the resonance tuning and does its arithmetic without side effects: levels stay within
 * 0..max, deaths subtract a fixed loss, and kills add a gain subject to checks on shattered and
 * repeat victims. The compact constructor normalizes every field, so both defaults() and parse()
 * yield in-range values, and onDeath and applyGain route through clamp. parse reads the raw config
 * section through Values and reports problems in the shared warnings list.
 */
package com.gartatro.shardlore.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The resonance economy's pure arithmetic: clamping, death loss, kill gains and the same-victim
 * cooldown. {@code max} is the highest resonance level; zero is the shattered state.
 */
public record ResonanceRules(
        int max,
        int start,
        int deathLoss,
        int killGain,
        boolean gainFromShatteredVictims,
        long sameVictimCooldownMillis,
        Set<ZeroAction> zeroActions,
        List<String> zeroCommands) {

    public ResonanceRules {
        // Order matters: max is raised to at least 1 before start is clamped against it, so start
        // always ends in 0..max. Set.copyOf and List.copyOf make the collections immutable and
        // reject null elements.
        max = Math.max(1, max);
        start = Math.max(0, Math.min(start, max));
        deathLoss = Math.max(0, deathLoss);
        killGain = Math.max(0, killGain);
        sameVictimCooldownMillis = Math.max(0L, sameVictimCooldownMillis);
        zeroActions = Set.copyOf(zeroActions);
        zeroCommands = List.copyOf(zeroCommands);
    }

    /** The defaults, used when no resonance section is given. */
    public static ResonanceRules defaults() {
        return new ResonanceRules(10, 5, 1, 1, false, 600_000L,
                Set.of(ZeroAction.LOCK_POWERS), List.of());
    }

    /** Clamps a possibly-corrupt stored level into the legal range, as a {@code long} so a hand-edited
     *  huge integer degrades to {@code max} instead of wrapping. */
    public int clamp(long value) {
        // Example: with max 10, 5_000_000_000L becomes 10 and -3 becomes 0.
        return (int) Math.max(0, Math.min(max, value));
    }

    /** Whether shard powers are locked at this level. */
    public boolean powersLocked(int level) {
        return level <= 0 && zeroActions.contains(ZeroAction.LOCK_POWERS);
    }

    /** The result of a player death's resonance loss. */
    public record DeathOutcome(int before, int after, boolean shatteredNow) {}

    /**
     * Applies death loss. {@code shatteredNow} is true only when this death crossed from above zero
     * to zero.
     */
    public DeathOutcome onDeath(int before) {
        int b = clamp(before);
        // Example with max 10 and loss 1: before 1 gives after 0 and shatteredNow true, while
        // before 0 gives after 0 and false because the level was already zero.
        int after = clamp(b - deathLoss);
        return new DeathOutcome(b, after, b > 0 && after == 0);
    }

    /**
     * The resonance gained for a kill: {@code 0} when none is due.
     *
     * <p>Killing a victim at zero resonance gains nothing unless
     * {@code gain-from-shattered-victims} is set; killing the same victim again within the
     * same-victim cooldown gains nothing either.
     */
    public int killGainFor(int victimBefore, long millisSinceSameVictim, int eventBonus) {
        // With no base gain and no positive bonus there is nothing to award, so the victim checks
        // are skipped.
        if (killGain <= 0 && eventBonus <= 0) return 0;
        if (victimBefore <= 0 && !gainFromShatteredVictims) return 0;
        // A negative elapsed time skips the repeat check and a zero cooldown disables it. Example:
        // a 600_000 ms cooldown with 120_000 ms since the last kill of this victim gives 0.
        if (millisSinceSameVictim >= 0 && sameVictimCooldownMillis > 0
                && millisSinceSameVictim < sameVictimCooldownMillis) return 0;
        // The sum is formed in long so a huge event bonus cannot wrap, and a negative bonus adds
        // nothing. Example: killGain 1 plus bonus 1 gives 2.
        return (int) Math.min(Integer.MAX_VALUE, (long) killGain + Math.max(0, eventBonus));
    }

    /** Applies a gain, respecting the clamp and {@code max}. */
    public int applyGain(int current, int gain) {
        // The long sum avoids int overflow before clamping; a negative gain lowers the level,
        // which stops at 0.
        return clamp((long) current + gain);
    }

    public static ResonanceRules parse(Map<String, Object> map, List<String> warnings) {
        ResonanceRules d = defaults();
        if (map == null) return d;
        // A non-map at-zero value counts as an empty section, so actions keep the default and
        // commands become an empty list.
        Map<String, Object> zero = map.get("at-zero") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        // Whenever the actions key is present, whatever ZeroAction.parse returns replaces the
        // default set, even for an empty list.
        Set<ZeroAction> actions = zero.containsKey("actions")
                ? ZeroAction.parse(Values.list(zero.get("actions")), warnings)
                : d.zeroActions();
        List<String> commands = Values.list(zero.get("commands")).stream()
                .map(String::valueOf).toList();
        int max = Values.integer(map.get("max"), d.max(), "resonance.max", warnings);
        int start = Values.integer(map.get("start"), d.start(), "resonance.start", warnings);
        // resonance.start above max would otherwise be silently capped to max by the
        // canonical constructor. Warn so the operator's intent is not ignored silently.
        if (start > max) {
            warnings.add("resonance.start (" + start + ") is above resonance.max (" + max + "); using max");
        }
        // The constructor applies the floors to these values. The same-victim seconds are
        // multiplied by 1000L in long arithmetic, so the millisecond value cannot overflow int,
        // and the 10 * 60 second default matches the 600_000 ms of defaults().
        return new ResonanceRules(
                max, start,
                Values.integer(map.get("death-loss"), d.deathLoss(), "resonance.death-loss", warnings),
                // Floor 0 disables kill gains.
                Values.integer(map.get("kill-gain"), d.killGain(), "resonance.kill-gain", warnings),
                Values.bool(map.get("gain-from-shattered-victims"), d.gainFromShatteredVictims()),
                Values.integer(map.get("same-victim-cooldown-seconds"), 10 * 60,
                        "resonance.same-victim-cooldown-seconds", warnings) * 1000L,
                actions, commands);
    }
}
