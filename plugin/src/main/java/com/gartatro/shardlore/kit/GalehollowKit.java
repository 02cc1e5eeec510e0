/*
 * Lets the wearer jump higher and reduces or cancels fall damage. It has two casts: a launch of
 * nearby enemies into the air and a speed buff with a forward dash. Level and power settings are
 * raw from the ability definition; only damage and the speed duration scale with tier.
 */
package com.gartatro.shardlore.kit;

import com.gartatro.shardlore.core.AbilitySlot;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Galehollow — storm step. Reduces fall damage, grants jump boost, a gust that launches enemies, and a tailwind dash.
 */
public final class GalehollowKit implements ShardKit {

    @Override public String shardId() { return "galehollow"; }

    @Override
    public void tickPassive(KitContext ctx) {
        // The cast truncates, so 1.0 gives amplifier 0 (Jump Boost I), and 0 or a negative value
        // turns the passive off.
        int level = (int) ctx.num("jump-boost-level", 1.0);
        if (level > 0) ctx.passiveEffect(PotionEffectType.JUMP_BOOST, level - 1);
    }

    @Override
    public void onHurt(KitContext ctx, EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        // Clamped to [0, 1]: 0.4 turns 10 fall damage into 6, and any value of 1 or above cancels
        // the event outright.
        double reduction = Math.max(0.0, Math.min(1.0, ctx.num("fall-damage-reduction", 1.0)));
        if (reduction >= 1.0) event.setCancelled(true);
        else event.setDamage(event.getDamage() * (1.0 - reduction));
    }

    @Override
    public boolean cast(AbilitySlot slot, KitContext ctx) {
        // Every slot other than PRIMARY casts tailwind.
        return slot == AbilitySlot.PRIMARY ? skyhook(ctx) : tailwind(ctx);
    }

    private boolean skyhook(KitContext ctx) {
        Player p = ctx.player();
        Location center = p.getLocation();
        double radius = ctx.num("radius", 6.0);
        double power = ctx.num("launch-power", 1.3);
        double damage = ctx.scaled("damage", 2.0);
        Fx.ring(center, Particle.CLOUD, radius, 36);
        Fx.burst(center.clone().add(0, 0.5, 0), Particle.GUST, 3, 1.0, 0);
        Fx.sound(center, Sound.ENTITY_BREEZE_WIND_BURST, 1.0f, 1.0f);
        for (LivingEntity e : ctx.targeting().enemiesNear(p, center, radius)) {
            ctx.targeting().damage(p, e, damage);
            // Horizontal motion is kept and only the vertical component is replaced with
            // launch-power, which the tier does not scale.
            e.setVelocity(e.getVelocity().setY(power));
            Fx.burst(e.getLocation(), Particle.CLOUD, 8, 0.3, 0.05);
        }
        return true;
    }

    private boolean tailwind(KitContext ctx) {
        Player p = ctx.player();
        // Floors at level 1. The default 2.0 becomes amplifier 1, which is Speed II.
        int level = Math.max(1, (int) ctx.num("speed-level", 2.0));
        p.addPotionEffect(KitContext.effect(PotionEffectType.SPEED, ctx.scaledTicks("duration", 8.0), level - 1));
        // Looking straight up or down leaves an almost zero horizontal vector. Such a vector can't
        // be normalized, so the dash is skipped and only the buff applies.
        Vector dir = p.getLocation().getDirection().setY(0);
        if (dir.lengthSquared() > 1.0e-4) {
            // Horizontal speed becomes dash-power, with a fixed 0.25 upward lift so the dash
            // clears the ground.
            dir.normalize().multiply(ctx.num("dash-power", 0.9)).setY(0.25);
            p.setVelocity(dir);
        }
        Fx.burst(p.getLocation(), Particle.CLOUD, 20, 0.4, 0.05);
        Fx.sound(p.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 1.0f, 1.4f);
        return true;
    }
}
