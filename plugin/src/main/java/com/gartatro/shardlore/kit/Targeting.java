/*
 * Holds every kit's targeting rules. isEnemy is the single filter used by the area, sight and beam
 * searches. damage applies ability hits credited to the caster and marks them on a per-thread
 * counter, so damage listeners can tell ability hits from plain attacks. The two static helpers
 * set velocity for knockback and pull effects.
 */
package com.gartatro.shardlore.kit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The one place that decides what counts as a legitimate target for a shard ability, and that
 * applies ability damage.
 *
 * <p>Never targeted: the caster, dead entities, armor stands, invulnerable entities, entities with
 * {@code NPC} metadata, the caster's own pets and anything the protection hook marks friendly.
 * Players are targeted only in survival or adventure mode and when player targeting is enabled;
 * other living entities only when mob targeting is enabled.
 */
public final class Targeting {

    /**
     * A per-thread counter, not a flag, so nested damage calls keep the marker set until the
     * outermost one ends. The one-element array is changed in place without calling set again.
     */
    private static final ThreadLocal<int[]> ABILITY_DAMAGE_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private final BooleanSupplier affectPlayers;
    private final BooleanSupplier affectMobs;
    private final BiPredicate<Player, Entity> friendly;

    /**
     * @param affectPlayers whether player targets are possible at all
     * @param affectMobs    whether mob targets are possible
     * @param friendly      protection hook test for "caster treats {@code entity} as a friendly"
     */
    public Targeting(BooleanSupplier affectPlayers, BooleanSupplier affectMobs,
                     BiPredicate<Player, Entity> friendly) {
        this.affectPlayers = affectPlayers;
        this.affectMobs = affectMobs;
        this.friendly = friendly;
    }

    // --- ability-scoped damage marker ---------------------------------------------------------------

    /** True while a shard ability is applying damage — distinguishes ability hits from other attributions. */
    public static boolean isAbilityDamage() {
        // Sees only damage running on the current thread.
        return ABILITY_DAMAGE_DEPTH.get()[0] > 0;
    }

    // --- enemy resolution ---------------------------------------------------------------------------------------

    /** Whether {@code entity} is a legitimate enemy for {@code caster}. Never true for the caster. */
    public boolean isEnemy(Player caster, Entity e) {
        // Non-living entities are excluded first, which also binds living for the dead check.
        if (!(e instanceof LivingEntity living)) return false;
        if (e.equals(caster) || living.isDead() || e instanceof ArmorStand) return false;
        if (e.isInvulnerable() || e.hasMetadata("NPC")) return false;

        // A pet whose owner id is null falls through to the later checks.
        if (e instanceof Tameable t && t.getOwnerUniqueId() != null
                && t.getOwnerUniqueId().equals(caster.getUniqueId())) return false;

        // the protection hook decides who the caster treats as friendly
        if (friendly.test(caster, e)) return false;

        // The suppliers are read on every call, so config toggles apply without rebuilding.
        // Creative and spectator players are never enemies.
        if (e instanceof Player p) {
            return affectPlayers.getAsBoolean()
                    && (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE);
        }
        // All other living entities depend only on the mob toggle.
        return affectMobs.getAsBoolean();
    }

    /** All enemies within {@code radius} of {@code center}, never including the caster. */
    public List<LivingEntity> enemiesNear(Player caster, Location center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // getNearbyEntities returns a cube, and the squared-distance check trims it to a sphere
        // measured at entity feet. With radius 5, an entity at offset (4, 0, 4) is in the cube but
        // has 32 > 25, so it is dropped.
        double r2 = radius * radius;
        for (Entity e : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (!isEnemy(caster, e)) continue;
            if (e.getLocation().distanceSquared(center) > r2) continue;
            out.add((LivingEntity) e);
        }
        return out;
    }

    /** The nearest enemy the caster is looking at, or {@code null}. */
    public LivingEntity entityInSight(Player caster, double range) {
        Location eye = caster.getEyeLocation();
        // Entity boxes are enlarged by 0.5, passable blocks are ignored, and only enemies are
        // tested. If a block comes before any enemy, the result has no entity and null is
        // returned.
        RayTraceResult r = caster.getWorld().rayTrace(eye, eye.getDirection(), range,
                FluidCollisionMode.NEVER, true, 0.5, e -> isEnemy(caster, e));
        return (r != null && r.getHitEntity() instanceof LivingEntity le) ? le : null;
    }

    /** Where the caster's gaze lands: the block hit, else a point at {@code range}. */
    public Location pointInSight(Player caster, double range) {
        Location eye = caster.getEyeLocation();
        RayTraceResult r = caster.getWorld().rayTraceBlocks(eye, eye.getDirection(), range,
                FluidCollisionMode.NEVER, true);
        if (r != null) return r.getHitPosition().toLocation(caster.getWorld());
        // No block within range, so the point lies range blocks ahead of the eye.
        return eye.clone().add(eye.getDirection().multiply(range));
    }

    /**
     * How far the caster can see down their look direction before a block, up to {@code range}.
     * Entities are ignored.
     */
    public double clearDistance(Player caster, double range) {
        Location eye = caster.getEyeLocation();
        RayTraceResult r = caster.getWorld().rayTraceBlocks(eye, eye.getDirection(), range,
                FluidCollisionMode.NEVER, true);
        // The distance is measured from the eye to the exact hit position.
        return r == null ? range : r.getHitPosition().distance(eye.toVector());
    }

    /**
     * The enemies along the caster's look ray up to the first block, sampled every half block with
     * a box of half-size {@code width}. Deduplicated, in the order they were found.
     */
    public List<LivingEntity> enemiesAlongBeam(Player caster, double range, double width) {
        Location eye = caster.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        double length = clearDistance(caster, range);
        World world = caster.getWorld();
        Set<LivingEntity> hits = new LinkedHashSet<>();
        // Samples start at 0.5 and step by 0.5: a clear length of 3.2 gives six samples, from 0.5
        // to 3.0. Below 0.5, no samples are taken.
        for (double d = 0.5; d <= length; d += 0.5) {
            Vector point = eye.toVector().add(dir.clone().multiply(d));
            // width is a half-extent, so the box is 2*width across.
            BoundingBox box = BoundingBox.of(point, width, width, width);
            for (Entity e : world.getNearbyEntities(box)) {
                // Overlapping boxes find the same entity again; the LinkedHashSet keeps one copy
                // in first-found order.
                if (isEnemy(caster, e)) hits.add((LivingEntity) e);
            }
        }
        return new ArrayList<>(hits);
    }

    // --- actions ----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Deals ability damage attributed to the caster. Skips non-positive amounts, dead targets, the
     * caster and friendly targets. The {@link #isAbilityDamage()} window is strictly bounded to this
     * one {@code damage} call.
     */
    public void damage(Player caster, LivingEntity target, double amount) {
        // isEnemy is not re-checked here. Mob and player toggles and game mode only filter targets
        // that came from the search methods.
        if (amount <= 0 || target.isDead()) return;
        if (target.equals(caster) || friendly.test(caster, target)) return;

        int[] depth = ABILITY_DAMAGE_DEPTH.get();
        depth[0]++;
        try {
            // Clearing no-damage ticks keeps a second hit right after the first from being
            // swallowed.
            target.setNoDamageTicks(0);                  // allow back-to-back hits
            target.damage(amount, caster);               // attributed to the caster
        } finally {
            // finally lowers the counter even if damage throws, so the marker can't stay set.
            depth[0]--;
        }
    }

    /** Pushes a target horizontally away from a point and sets its vertical velocity to {@code lift}. */
    public static void knockAway(LivingEntity target, Location from, double strength, double lift) {
        // The horizontal vector points from the source point to the target.
        Vector v = target.getLocation().toVector().subtract(from.toVector()).setY(0);
        // A target straight above or below the point gets no horizontal push, only the lift.
        if (v.lengthSquared() < 1.0e-4) v = new Vector(0, 0, 0);
        else v.normalize().multiply(strength);
        v.setY(lift);
        target.setVelocity(v);
    }

    /**
     * Pulls a target horizontally toward a point and sets its vertical velocity to {@code lift}.
     * Does nothing if the target is already directly above or below the point.
     */
    public static void pullTowards(LivingEntity target, Location to, double strength, double lift) {
        Vector v = to.toVector().subtract(target.getLocation().toVector()).setY(0);
        // Returns before setting velocity, so the target's current motion is unchanged.
        if (v.lengthSquared() < 1.0e-4) return;
        v.normalize().multiply(strength);
        v.setY(lift);
        target.setVelocity(v);
    }
}
