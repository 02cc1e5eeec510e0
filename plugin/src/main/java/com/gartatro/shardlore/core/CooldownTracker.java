/*
 * Tracks when each player's keyed cooldowns expire by storing one absolute ready time per key,
 * computed from the injected clock, so nothing has to tick. start writes the current clock plus
 * the duration. remainingMillis and isReady compare that time with the clock and discard expired
 * entries as they read them, and the clear methods remove one key or a whole player. switchShard
 * moves the plain active-slot keys to and from shard-prefixed keys, so each shard keeps its own
 * running timers. snapshot and restore convert between stored ready times and remaining durations,
 * and both map levels are concurrent, so single reads and writes may come from different threads.
 */
package com.gartatro.shardlore.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Per-player ability cooldowns, kept as absolute ready timestamps read from the supplied clock.
 *
 * <p>Keys are opaque ability keys, optionally prefixed with a shard id. Effective cooldowns are not
 * stored: callers pass the already scaled duration, so tier or event changes apply to future
 * activations only.
 *
 * <p>{@link #remainingMillis} returns zero when a key is ready.
 */
public final class CooldownTracker {

    /**
     * Every stored timestamp and every comparison against one use this single clock, so stored
     * values only make sense against the same source.
     */
    private final LongSupplier clockMillis;
    /** Player -> cooldown key -> ready timestamp (absolute millis). */
    private final Map<UUID, Map<String, Long>> readyAt = new ConcurrentHashMap<>();

    public CooldownTracker(LongSupplier clockMillis) {
        this.clockMillis = clockMillis;
    }

    /**
     * Starts a cooldown of {@code durationMillis} from now.
     * A non-positive duration starts nothing and clears any existing one, so an ability whose
     * cooldown was configured to zero is immediately usable again.
     */
    public void start(UUID player, String key, long durationMillis) {
        if (durationMillis <= 0) {
            clear(player, key);
            return;
        }
        // The per-player map is created on the first start and is not removed when it becomes
        // empty; only clear(UUID) or clearAll drop it. Example: clock 10_000 and duration 1_500
        // store 11_500.
        readyAt.computeIfAbsent(player, u -> new ConcurrentHashMap<>())
               .put(key, clockMillis.getAsLong() + durationMillis);
    }

    /**
     * Milliseconds until the key is ready, or 0 when usable. Expired entries are dropped on read.
     */
    public long remainingMillis(UUID player, String key) {
        Map<String, Long> map = readyAt.get(player);
        if (map == null) return 0L;
        Long until = map.get(key);
        if (until == null) return 0L;
        // Example: stored 11_500 read at clock 11_000 gives 500; at 11_500 or later the difference
        // is zero or negative and the key counts as ready.
        long left = until - clockMillis.getAsLong();
        if (left <= 0L) {
            map.remove(key, until);   // drop only if nothing renewed it meanwhile
            return 0L;
        }
        return left;
    }

    public boolean isReady(UUID player, String key) {
        return remainingMillis(player, key) == 0L;
    }

    public void clear(UUID player, String key) {
        Map<String, Long> map = readyAt.get(player);
        if (map != null) map.remove(key);
    }

    /** Clears every cooldown for a player. */
    public void clear(UUID player) {
        readyAt.remove(player);
    }

    /**
     * Switches the active-action namespace when a player's primary shard changes.
     * Entries of non-active slots are untouched. Active timers are removed; those still running are
     * stored under the previous shard's prefix, and timers stored under the next shard's prefix are
     * restored to the plain slot keys.
     */
    public void switchShard(UUID player, String previous, String next) {
        Map<String, Long> timers = readyAt.get(player);
        if (timers == null) return;
        for (AbilitySlot slot : AbilitySlot.values()) {
            if (!slot.isActive()) continue;
            // The plain key is always removed, so an active slot's timer never carries over
            // unchanged to the new shard.
            Long old = timers.remove(slot.key());
            // Expired timers are dropped rather than stashed, and a null previous discards even a
            // running timer. Example: with previous "a", a running timer under slot key K moves to
            // "a:K".
            if (previous != null && old != null && old > clockMillis.getAsLong()) {
                timers.put(previous + ':' + slot.key(), old);
            }
            if (next != null) {
                // A restored timer may already have expired; remainingMillis then reports it as
                // ready and drops it.
                Long restored = timers.remove(next + ':' + slot.key());
                if (restored != null) timers.put(slot.key(), restored);
            }
        }
    }

    /** Drops every cooldown for every player. */
    public void clearAll() {
        readyAt.clear();
    }

    /**
     * Remaining cooldown durations for persistence. Only still-running entries are returned.
     */
    public Map<String, Long> snapshot(UUID player) {
        Map<String, Long> out = new LinkedHashMap<>();
        Map<String, Long> map = readyAt.get(player);
        if (map == null) return out;
        // All entries are measured against this one clock read, so every duration in a snapshot
        // refers to the same instant.
        long now = clockMillis.getAsLong();
        map.forEach((key, until) -> {
            long left = until - now;
            if (left > 0L) out.put(key, left);
        });
        return out;
    }

    /** Replaces a player's cooldowns from persisted remaining durations. */
    public void restore(UUID player, Map<String, Long> remaining) {
        clear(player);
        // Each remaining duration restarts from the current clock, so time between snapshot and
        // restore is not subtracted here; non-positive values leave their key cleared.
        remaining.forEach((key, left) -> start(player, key, left));
    }

    // --- duration arithmetic --------------------------------------------------------------------

    /**
     * The effective cooldown in whole milliseconds: base times tier multiplier times event
     * multiplier, clamped at zero and rounded to the nearest millisecond.
     */
    public static long effectiveMillis(double baseSeconds, double tierMultiplier, double eventMultiplier) {
        // Example: 12 s base, tier 0.8 and event 0.5 give 4.8 s, which becomes 4800 ms; 0.0004 s
        // rounds to 0.
        double seconds = baseSeconds * tierMultiplier * eventMultiplier;
        if (!(seconds > 0.0)) return 0L;   // negative, zero and NaN-from-products all clamp to 0
        return Math.round(seconds * 1000.0);
    }
}
