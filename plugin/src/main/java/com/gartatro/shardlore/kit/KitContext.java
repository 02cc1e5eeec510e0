/*
 * Holds everything one kit activation needs: player, definitions, tier power, refresh interval and
 * services. It turns raw ability parameters into raw or tier-scaled numbers and tick counts. It
 * also builds the two potion-effect styles kits use: quiet passive refreshes and visible active
 * buffs.
 */
package com.gartatro.shardlore.kit;

import com.gartatro.shardlore.core.AbilityDefinition;
import com.gartatro.shardlore.core.ShardDefinition;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Everything a kit may touch for one activation: the owner, their shard and ability definitions,
 * the current tier, and the services for world-affecting work.
 * <p>
 * {@code powerMultiplier} scales magnitudes via {@link #scaled}. Plain {@link #num} is never
 * altered — use it for caps, search radii, or durations the tier shouldn't stretch.
 */
public record KitContext(Player player, ShardDefinition shard, AbilityDefinition ability,
                         int tier, double powerMultiplier, int passiveIntervalTicks,
                         KitServices services) {

    /** Raw parameter value (no tier scaling). */
    public double num(String key, double def) { return ability.param(key, def); }

    /** Parameter value scaled by the owner's tier power. Use for damage, heal, velocity, durations. */
    public double scaled(String key, double def) { return ability.param(key, def) * powerMultiplier; }

    /** Raw duration parameter converted from seconds to ticks (never below 1). */
    public int ticks(String key, double defSeconds) {
        // Converts at 20 ticks per second: 3 s becomes 60 ticks. A value of 0.01 s gives 0.2,
        // which rounds to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(num(key, defSeconds) * 20.0));
    }

    /** Tier-scaled duration parameter converted from seconds to ticks (never below 1). */
    public int scaledTicks(String key, double defSeconds) {
        // Scaling happens before conversion: 8 s at multiplier 1.5 becomes 12 s, which is 240
        // ticks.
        return Math.max(1, (int) Math.round(scaled(key, defSeconds) * 20.0));
    }

    /**
     * A shortcut to the Targeting held in services.
     */
    public Targeting targeting() { return services.targeting(); }

    /**
     * Convenience for passive kits: topping up {@code type} slightly longer than the refresh
     * interval so it looks continuous without flicker. Ambient, without particles.
     */
    public void passiveEffect(PotionEffectType type, int amplifier) {
        // The 40-tick margin makes each refresh outlast the next one. With an interval of 80, the
        // effect lasts 120 ticks.
        int duration = passiveIntervalTicks + 40;
        // night vision gets a longer minimum duration
        if (type.equals(PotionEffectType.NIGHT_VISION)) duration = Math.max(duration, 300);
        // Negative amplifiers are raised to 0. The flags are ambient true, particles false and
        // icon true.
        player.addPotionEffect(new PotionEffect(type, duration, Math.max(0, amplifier), true, false, true));
    }

    /** Non-ambient potion effect with particles and icon, for active-ability buffs. */
    public static PotionEffect effect(PotionEffectType type, int ticks, int amplifier) {
        // Also raises negative amplifiers to 0, but shows particles and is not ambient.
        return new PotionEffect(type, ticks, Math.max(0, amplifier), false, true, true);
    }
}
