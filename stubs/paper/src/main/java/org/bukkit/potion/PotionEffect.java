/* Stand-in for the Paper server API: an immutable potion effect: type, duration in ticks, amplifier (0 = level I) and display flags. */
package org.bukkit.potion;

/**
 * Unlike Bukkit's PotionEffect, this stub defines no equals or hashCode, so two effects with the
 * same fields are not equal.
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("type");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }
    @Override public String toString() { return type.getName() + ":" + duration + "t-x" + (amplifier + 1); }
}
