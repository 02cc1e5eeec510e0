/*
 * Gives the wearer constant fire resistance, sets melee victims alight by chance, and offers two
 * casts picked by slot: a burning blast around the caster and a line strike at the enemy in view.
 * Settings come from the ability definition through KitContext. Damage scales with tier, while
 * radius, range, chance and burn times stay raw. All damage goes through Targeting, so friendly
 * checks and the ability-damage marker apply.
 */
package com.gartatro.shardlore.kit;

import com.gartatro.shardlore.core.AbilitySlot;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Cinderveil — flame shroud. Fire resistance, a chance to ignite on melee, an expanding flame ring
 * and a flame beam.
 */
public final class CinderveilKit implements ShardKit {

    @Override public String shardId() { return "cinderveil"; }

    @Override
    public void tickPassive(KitContext ctx) {
        // Amplifier 0 is level I, and it is refreshed on every passive interval.
        ctx.passiveEffect(PotionEffectType.FIRE_RESISTANCE, 0);
    }

    @Override
    public void onMeleeHit(KitContext ctx, LivingEntity victim, EntityDamageByEntityEvent event) {
        // nextDouble is in [0, 1), so 0.25 ignites about one hit in four. A chance of 0 or below
        // never ignites, and 1 or above always does.
        if (ThreadLocalRandom.current().nextDouble() < ctx.num("ignite-chance", 0.25)) {
            // Math.max never shortens an existing burn: a victim with 100 fire ticks left keeps
            // 100 even though ignite-seconds 3 gives only 60.
            victim.setFireTicks(Math.max(victim.getFireTicks(), ctx.ticks("ignite-seconds", 3)));
        }
    }

    @Override
    public boolean cast(AbilitySlot slot, KitContext ctx) {
        // Every slot other than PRIMARY casts the lance.
        return slot == AbilitySlot.PRIMARY ? kindlingRing(ctx) : cinderLance(ctx);
    }

    private boolean kindlingRing(KitContext ctx) {
        Player p = ctx.player();
        Location center = p.getLocation();
        double radius = ctx.num("radius", 5.0);
        double damage = ctx.scaled("damage", 4.0);
        int burn = ctx.ticks("burn-seconds", 4.0);

        // The center is captured once, so the visual stays where the cast began. Three steps two
        // ticks apart grow the radius as radius*(i+1)/3 (for radius 5: about 1.67, 3.33, 5) with
        // 18, 28 and 38 points.
        ctx.services().repeat(ctx.player(), 2, 3, i -> Fx.ring(center, Particle.FLAME, radius * (i + 1) / 3.0, 18 + i * 10));
        Fx.sound(center, Sound.ITEM_FIRECHARGE_USE, 1.0f, 0.8f);
        // Enemies are picked and hit at once at the full radius, not as the visual expands.
        for (LivingEntity e : ctx.targeting().enemiesNear(p, center, radius)) {
            ctx.targeting().damage(p, e, damage);
            e.setFireTicks(Math.max(e.getFireTicks(), burn));
        }
        return true;
    }

    private boolean cinderLance(KitContext ctx) {
        Player p = ctx.player();
        double range = ctx.num("range", 24.0);
        LivingEntity target = ctx.targeting().entityInSight(p, range);
        // The beam ends at the target's mid-height, or at the first block when no enemy is in
        // sight.
        double length = target != null
                ? target.getLocation().add(0, target.getHeight() / 2, 0).distance(p.getEyeLocation())
                : ctx.targeting().clearDistance(p, range);
        Fx.beam(p, Particle.FLAME, length);
        Fx.sound(p.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.0f, 1.1f);
        if (target != null) {
            ctx.targeting().damage(p, target, ctx.scaled("damage", 6.0));
            target.setFireTicks(Math.max(target.getFireTicks(), ctx.ticks("burn-seconds", 3.0)));
            Fx.burst(target.getLocation().add(0, 1, 0), Particle.LAVA, 6, 0.3, 0);
        }
        // Returns true even when nothing was hit.
        return true;
    }
}
