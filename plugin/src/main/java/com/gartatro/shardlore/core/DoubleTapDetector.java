/*
 * Detects double presses per player by remembering only the time of the last unpaired press. The
 * caller feeds tap every press along with its own clock value, and forget drops a pending press.
 */
package com.gartatro.shardlore.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a stream of "a key was pressed at time T" events into double-taps.
 *
 * <p>Two presses within {@code windowMillis} of each other count as one double-tap; after that the
 * pair is consumed, so three quick presses are a double-tap and then a fresh single, not two
 * overlapping ones.
 */
public final class DoubleTapDetector {

    private final long windowMillis;
    private final Map<UUID, Long> lastTap = new ConcurrentHashMap<>();

    public DoubleTapDetector(long windowMillis) {
        // Windows below 50 ms are raised to 50.
        this.windowMillis = Math.max(50L, windowMillis);
    }

    /**
     * Records a press and reports whether it completed a double-tap.
     *
     * @param now current time in milliseconds
     * @return true when this press is the second within the window
     */
    public boolean tap(UUID player, long now) {
        Long previous = lastTap.get(player);
        // A press exactly windowMillis after the previous one still counts, and removing the entry
        // makes the next press start a new pair. With a 300 ms window, presses at 0, 200 and 350
        // return false, true, false.
        if (previous != null && now - previous <= windowMillis) {
            lastTap.remove(player);
            return true;
        }
        lastTap.put(player, now);
        return false;
    }

    /** Forgets a player's pending tap. */
    public void forget(UUID player) {
        lastTap.remove(player);
    }
}
