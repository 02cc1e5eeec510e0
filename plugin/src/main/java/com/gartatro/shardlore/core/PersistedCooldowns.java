/*
 * Converts saved cooldown data back into remaining times. parse reads raw stored values into a map
 * of positive millisecond counts. afterDowntime optionally subtracts the time the server was down
 * and returns a map of the same shape that CooldownTracker.restore takes.
 */
package com.gartatro.shardlore.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cooldowns that survive a restart.
 *
 * <p>Cooldowns are stored as <em>remaining</em> time rather than an absolute deadline, so restoring
 * them is plain duration arithmetic.
 */
public final class PersistedCooldowns {

    private PersistedCooldowns() {
    }

    /**
     * What is left of each cooldown once the server has been down for a while.
     *
     * @param remaining    each ability's remaining cooldown when it was saved, in milliseconds
     * @param savedAtEpoch when it was saved, in epoch milliseconds
     * @param nowEpoch     the current time, in epoch milliseconds
     * @param countOffline whether the downtime counts against the cooldowns at all
     * @return the abilities still on cooldown, with what is left, in the order they were given
     */
    public static Map<String, Long> afterDowntime(
            Map<String, Long> remaining, long savedAtEpoch, long nowEpoch, boolean countOffline) {
        // Downtime is ignored when countOffline is false or the save time is 0 or less, and a
        // clock that went backwards counts as no downtime. Example: 60_000 left, saved at
        // 1_000_000 and now 1_045_000, leaves 15_000; had 70_000 passed, the entry would be
        // dropped.
        long elapsed = countOffline && savedAtEpoch > 0L ? Math.max(0L, nowEpoch - savedAtEpoch) : 0L;
        Map<String, Long> out = new LinkedHashMap<>();
        remaining.forEach((key, left) -> {
            if (key == null || left == null || left <= 0L) {
                return;
            }
            long next = left - elapsed;
            if (next > 0L) {
                out.put(key, next);
            }
        });
        return out;
    }

    /**
     * Reads saved remaining times, accepting numbers or numeric text. Entries that are not numbers
     * or are not positive are skipped.
     */
    public static Map<String, Long> parse(Map<String, Object> raw) {
        Map<String, Long> out = new LinkedHashMap<>();
        raw.forEach((key, value) -> {
            long left;
            // Numbers are truncated by longValue, so 1500.9 becomes 1500. Text such as '2500' is
            // parsed, while '2.5' or a null value (read as the text null) fails and is skipped.
            if (value instanceof Number n) {
                left = n.longValue();
            } else {
                try {
                    left = Long.parseLong(String.valueOf(value).trim());
                } catch (NumberFormatException ex) {
                    return;
                }
            }
            if (left > 0L) {
                out.put(key, left);
            }
        });
        return out;
    }
}
