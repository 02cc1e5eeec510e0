/*
 * Particle and sound shapes shared by the kits and the attune and resonance feedback: rings,
 * bursts, a beam along the look direction, and coloured dust. Everything goes out through the
 * location's world, so every player nearby sees and hears it.
 */
package com.gartatro.shardlore.kit;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Visual and sound effects. */
public final class Fx {

    /** Distance between two beam particles, in blocks. */
    private static final double BEAM_STEP = 0.5;

    private Fx() {
    }

    /** A flat circle of particles around the centre. */
    public static void ring(Location center, Particle particle, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            center.getWorld().spawnParticle(particle,
                    center.clone().add(Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius), 1, 0, 0, 0, 0);
        }
    }

    public static void sound(Location at, Sound sound, float volume, float pitch) {
        at.getWorld().playSound(at, sound, volume, pitch);
    }

    /** A line of particles from the player's eyes along the look direction. */
    public static void beam(Player player, Particle particle, double length) {
        Location eye = player.getEyeLocation();
        Vector step = eye.getDirection().normalize().multiply(BEAM_STEP);
        Location point = eye.clone();
        for (double d = 0; d < length; d += BEAM_STEP) {
            point.add(step);
            eye.getWorld().spawnParticle(particle, point, 1, 0, 0, 0, 0);
        }
    }

    /** A cloud of particles spread around the location. */
    public static void burst(Location at, Particle particle, int count, double spread, double speed) {
        at.getWorld().spawnParticle(particle, at, count, spread, spread, spread, speed);
    }

    public static void dust(Location at, Color color, float size, int count, double spread) {
        at.getWorld().spawnParticle(Particle.DUST, at, count, spread, spread, spread, 0,
                new Particle.DustOptions(color, size));
    }

    /** A flat circle of coloured dust around the centre. */
    public static void dustRing(Location center, Color color, double radius, int points) {
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            center.getWorld().spawnParticle(Particle.DUST,
                    center.clone().add(Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius), 1, 0, 0, 0, 0, dust);
        }
    }
}
