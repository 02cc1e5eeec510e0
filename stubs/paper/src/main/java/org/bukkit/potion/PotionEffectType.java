/* Stand-in for the Paper server API: kinds of potion effect. */
package org.bukkit.potion;

public enum PotionEffectType {
    ABSORPTION, FIRE_RESISTANCE, JUMP_BOOST, NIGHT_VISION, SLOWNESS, SPEED;

    public String getName() { return name(); }
}
