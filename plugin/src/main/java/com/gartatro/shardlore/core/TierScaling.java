/*
 * Maps an ability tier to cooldown and power multipliers kept in two arrays, where index 0 is tier
 * 1. The compact constructor first clamps maxTier to 1..10 and then pads both arrays to exactly
 * maxTier entries, so the lookups can clamp the tier and index without bounds checks. equals,
 * hashCode and toString are written by hand so the arrays are compared and printed by content.
 */
package com.gartatro.shardlore.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Per-tier scaling of cooldown and power. Index 0 is tier 1.
 */
public record TierScaling(int maxTier, double[] cooldownMultipliers, double[] powerMultipliers) {

    public TierScaling {
        maxTier = Math.max(1, Math.min(10, maxTier));
        // pad always allocates a new array, so changing the caller's array later does not affect
        // this record.
        cooldownMultipliers = pad(cooldownMultipliers, maxTier);
        powerMultipliers = pad(powerMultipliers, maxTier);
    }

    public static TierScaling defaults() {
        return new TierScaling(3, new double[] {1.0, 0.85, 0.7}, new double[] {1.0, 1.2, 1.45});
    }

    /** Clamps to {@code [1, maxTier]}. */
    public int clamp(int tier) {
        return Math.max(1, Math.min(maxTier, tier));
    }

    public double cooldownMultiplier(int tier) {
        // The tier is clamped first: tier 0 reads index 0, and tier 99 with maxTier 3 reads index
        // 2.
        return cooldownMultipliers[clamp(tier) - 1];
    }

    public double powerMultiplier(int tier) {
        return powerMultipliers[clamp(tier) - 1];
    }

    private static double[] pad(double[] in, int size) {
        // With no values at all, every tier gets the neutral multiplier 1.0.
        if (in == null || in.length == 0) {
            double[] ones = new double[size];
            Arrays.fill(ones, 1.0);
            return ones;
        }
        double[] out = new double[size];
        for (int i = 0; i < size; i++) {
            // beyond the given values the last one repeats; non-positive values become 1.0
            double v = in[Math.min(i, in.length - 1)];
            // Example: {1.0, 0.85} padded to 4 gives {1.0, 0.85, 0.85, 0.85}, and {0, 2} padded to
            // 2 gives {1.0, 2.0}.
            out[i] = v > 0 ? v : 1.0;
        }
        return out;
    }

    /** Parses the {@code tiers} section, tolerating every missing or malformed value with a warning. */
    public static TierScaling parse(Map<String, Object> root, List<String> warnings) {
        TierScaling d = defaults();
        if (root == null || root.isEmpty()) return d;

        int max = Values.integer(root.get("max"), d.maxTier(), "tiers.max", warnings);
        // Only a warning here; the constructor does the clamping, so 15 becomes 10 and 0 becomes
        // 1.
        if (max < 1 || max > 10) {
            warnings.add("tiers.max must be between 1 and 10, got " + max);
        }

        return new TierScaling(
                max,
                Values.numbers(root.get("cooldown-multiplier"), d.cooldownMultipliers(), "tiers.cooldown-multiplier", warnings),
                Values.numbers(root.get("power-multiplier"), d.powerMultipliers(), "tiers.power-multiplier", warnings)
        );
    }

    @Override
    public boolean equals(Object o) {
        // The generated record equals would compare the arrays by reference, so two parses of the
        // same config would not be equal.
        return o instanceof TierScaling t && t.maxTier == maxTier
                && Arrays.equals(t.cooldownMultipliers, cooldownMultipliers)
                && Arrays.equals(t.powerMultipliers, powerMultipliers);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the array contents.
        return 31 * (31 * maxTier + Arrays.hashCode(cooldownMultipliers)) + Arrays.hashCode(powerMultipliers);
    }

    @Override
    public String toString() {
        return "TierScaling[max=" + maxTier
                + ", cd=" + Arrays.toString(cooldownMultipliers)
                + ", power=" + Arrays.toString(powerMultipliers) + "]";
    }
}
