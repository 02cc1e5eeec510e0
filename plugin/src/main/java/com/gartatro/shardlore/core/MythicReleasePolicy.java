/*
 * Decides when the holder of a Mythic shard must give it up, either after a maximum hold time or
 * after staying offline too long. parse builds the policy from the mythic-release config section,
 * using Durations for the two time limits and warning on bad values. due answers for a given
 * moment, while dueAt gives the earliest moment so a caller can schedule the next check.
 */
package com.gartatro.shardlore.core;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * When a Mythic shard's holder has held it long enough, or been gone long enough, to release it
 * again. Pure, so the timeline can be checked against any clock.
 */
public record MythicReleasePolicy(
        boolean enabled,
        long inactiveMillis,
        long maxHoldMillis,
        boolean onShatter,
        boolean announce,
        Replacement replacement,
        int checkIntervalMinutes) {

    /** Why a holder lost their shard. */
    public enum Reason { INACTIVE, MAX_HOLD, SHATTER, ADMIN }

    /** What replaces the Mythic slot after a release. */
    public enum Replacement { NONE, RANDOM }

    /** A policy that never releases anything. */
    public static final MythicReleasePolicy DISABLED =
            new MythicReleasePolicy(false, 0L, 0L, false, true, Replacement.NONE, 30);

    /**
     * Decides whether a holder is due to lose their shard.
     *
     * <p>The hold timer is checked first: once it elapses it wins regardless of whether the holder
     * is online.
     *
     * @param online    whether the holder is on the server
     * @param lastSeen  their last activity; epoch millis
     * @param claimedAt when they claimed the slot; epoch millis
     * @param now       current epoch millis
     */
    public Optional<Reason> due(boolean online, long lastSeen, long claimedAt, long now) {
        if (!enabled) {
            return Optional.empty();
        }
        // A limit of 0 turns this rule off, and a timestamp of 0 or less counts as unknown, so a
        // holder with no recorded claim never hits MAX_HOLD. The bound is inclusive: claimed at
        // 1_000 with a 500 ms hold gives MAX_HOLD at now 1_500.
        if (maxHoldMillis > 0L && claimedAt > 0L && now - claimedAt >= maxHoldMillis) {
            return Optional.of(Reason.MAX_HOLD);
        }
        // Inactivity counts only while the holder is offline, so an online holder with an old
        // lastSeen is never released by this rule.
        if (inactiveMillis > 0L && !online && lastSeen > 0L && now - lastSeen >= inactiveMillis) {
            return Optional.of(Reason.INACTIVE);
        }
        return Optional.empty();
    }

    /**
     * The epoch millis at which {@link #due} would first fire for this holder, or -1 when it never
     * will while they stay as they are.
     */
    public long dueAt(boolean online, long lastSeen, long claimedAt) {
        if (!enabled) {
            return -1L;
        }
        long best = -1L;
        // Mirrors due: the same guards decide which deadlines exist, and the earlier one wins. A
        // hold deadline of 10_000 and an offline deadline of 7_000 give 7_000, while an online
        // holder gets only the hold deadline.
        if (maxHoldMillis > 0L && claimedAt > 0L) {
            best = claimedAt + maxHoldMillis;
        }
        if (inactiveMillis > 0L && !online && lastSeen > 0L) {
            long t = lastSeen + inactiveMillis;
            best = best < 0L ? t : Math.min(best, t);
        }
        return best;
    }

    /** Parses the {@code mythic-release} section, warning on every value it has to correct. */
    public static MythicReleasePolicy parse(Map<String, Object> m, List<String> warnings) {
        // inactive-after defaults to 14 days; max-hold-time defaults to 0, which Durations reads
        // as 0 ms and so leaves the hold rule off.
        long inactive = duration(m.get("inactive-after"), "14d", "mythic-release.inactive-after", warnings);
        long maxHold = duration(m.get("max-hold-time"), "0", "mythic-release.max-hold-time", warnings);
        // Replacement is matched after trimming and uppercasing, so 'random' works; anything else
        // warns and falls back to NONE.
        String rep = Values.string(m.get("replacement"), "NONE").trim().toUpperCase(Locale.ROOT);
        Replacement replacement;
        try {
            replacement = Replacement.valueOf(rep);
        } catch (IllegalArgumentException ex) {
            warnings.add("mythic-release.replacement '" + rep + "' is not NONE or RANDOM; using NONE");
            replacement = Replacement.NONE;
        }
        // The check interval is floored at 1, so a 0 or negative value becomes one minute.
        return new MythicReleasePolicy(
                Values.bool(m.get("enabled"), true),
                inactive,
                maxHold,
                Values.bool(m.get("release-on-shatter"), false),
                Values.bool(m.get("announce"), true),
                replacement,
                Math.max(1, Values.integer(m.get("check-interval-minutes"), 30, "mythic-release.check-interval-minutes", warnings)));
    }

    private static long duration(Object raw, String def, String path, List<String> warnings) {
        String text = raw == null ? def : String.valueOf(raw);
        long ms = Durations.parse(text);
        // On bad text the default string is parsed instead; both defaults passed by parse read
        // cleanly, so the result is not negative.
        if (ms < 0L) {
            warnings.add(path + ": '" + text + "' is not a duration like 14d, 12h or 30m; using " + def);
            ms = Durations.parse(def);
        }
        return ms;
    }
}
