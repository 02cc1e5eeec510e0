/* Stand-in for the Paper server API: a world (implemented by the stand-in server): entity searches, ray traces, drops, particles, sounds. */
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    /** Entities whose box overlaps the box of these half-sizes around the location. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Collection<Entity> getNearbyEntities(BoundingBox box);
    /** The nearest block or entity (boxes grown by raySize, filtered) hit along the ray, or null. */
    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
                            boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
                                  boolean ignorePassableBlocks);
    /** Drops the stack as an item entity near the location. */
    Entity dropItemNaturally(Location location, ItemStack item);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
