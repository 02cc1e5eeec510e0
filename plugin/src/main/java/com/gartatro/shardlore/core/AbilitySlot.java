/*
 * Names the three fixed ability slots and maps each to the lowercase key that config sections use.
 * Parsers turn user text into a slot with fromKey and build warning paths with key.
 */
package com.gartatro.shardlore.core;

import java.util.Locale;
import java.util.Optional;

/**
 * The three ability slots every shard defines. {@link #PASSIVE} is always on while the shard is
 * active; the two active slots have cooldowns.
 */
public enum AbilitySlot {

    PASSIVE("passive"),
    PRIMARY("primary"),
    SECONDARY("secondary");

    private final String key;

    AbilitySlot(String key) {
        this.key = key;
    }

    /** The lowercase key used in configs ({@code passive}, {@code primary}, {@code secondary}). */
    public String key() {
        return key;
    }

    /** Whether this is one of the two active slots. */
    public boolean isActive() {
        return this != PASSIVE;
    }

    /** Accepts a slot key in any case, ignoring surrounding whitespace. */
    public static Optional<AbilitySlot> fromKey(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Trimming and lowercasing with the root locale lets ' Primary ' match primary whatever
        // the server's default locale is. Unknown or null text yields an empty Optional rather
        // than an exception.
        String wanted = raw.trim().toLowerCase(Locale.ROOT);
        for (AbilitySlot slot : values()) {
            if (slot.key.equals(wanted)) {
                return Optional.of(slot);
            }
        }
        return Optional.empty();
    }
}
