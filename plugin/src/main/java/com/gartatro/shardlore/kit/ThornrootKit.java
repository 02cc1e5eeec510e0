/*
 * Turns part of incoming melee back on the attacker, pins nearby enemies with damage and heavy
 * slowness, and heals the wearer with added absorption. Reflect and snare damage go through
 * Targeting, so they count as ability damage and skip friendly entities. Caps, radii and durations
 * are raw settings; snare damage and healing scale with tier.
 */
package com.gartatro.shardlore.kit;

import com.gartatro.shardlore.core.AbilitySlot;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Thornroot — rooted reprisal. Reflects a fraction of melee damage, roots nearby enemies in place,
 * and heals plus grants a shield.
 */
public final class ThornrootKit implements ShardKit {

    /**
     * The tint used by the dust calls in this kit.
     */
    private static final Color GREEN = Color.fromRGB(0x5DAA3A);

    @Override public String shardId() { return "thornroot"; }

    @Override
    public void onHurtByEntity(KitContext ctx, EntityDamageByEntityEvent event) {
        // Only direct melee attacks qualify; other damage causes never trigger a reflect.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        // Non-living damagers and the wearer hurting themselves are skipped.
        if (!(event.getDamager() instanceof LivingEntity attacker) || attacker.equals(ctx.player())) return;

        // Uses final damage after reductions. 10 × 0.20 gives 2, under the cap of 3; 20 × 0.20
        // gives 4, which is capped to 3.
        double reflect = Math.min(ctx.num("reflect-cap", 3.0),
                event.getFinalDamage() * ctx.num("reflect-fraction", 0.20));
        // Written as !(x > 0) so that zero, negative and NaN values all stop here.
        if (!(reflect > 0.0)) return;
        // Routed through ctx.targeting() so it counts as ability damage.
        ctx.targeting().damage(ctx.player(), attacker, reflect);
        Fx.dust(attacker.getLocation().add(0, 1, 0), GREEN, 1.2f, 6, 0.3);
    }

    @Override
    public boolean cast(AbilitySlot slot, KitContext ctx) {
        return slot == AbilitySlot.PRIMARY ? rootsnare(ctx) : sapbloom(ctx);
    }

    private boolean rootsnare(KitContext ctx) {
        Player p = ctx.player();
        Location center = p.getLocation();
        double radius = ctx.num("radius", 6.0);
        // Root length is raw seconds, so the tier does not change it.
        int root = ctx.ticks("root-seconds", 3.0);
        double damage = ctx.scaled("damage", 2.0);

        Fx.dustRing(center, GREEN, radius, 40);
        Fx.sound(center, Sound.BLOCK_ROOTS_BREAK, 1.2f, 0.6f);
        for (LivingEntity e : ctx.targeting().enemiesNear(p, center, radius)) {
            ctx.targeting().damage(p, e, damage);
            // rooted in place: drop horizontal and upward motion, and apply a strong slow that
            // reads as immobilised
            e.setVelocity(new Vector(0, Math.min(0, e.getVelocity().getY()), 0));
            // Amplifier 6 is Slowness VII, lasting the root duration.
            e.addPotionEffect(KitContext.effect(PotionEffectType.SLOWNESS, root, 6));
            Fx.burst(e.getLocation(), Particle.SPORE_BLOSSOM_AIR, 12, 0.4, 0);
        }
        return true;
    }

    private boolean sapbloom(KitContext ctx) {
        Player p = ctx.player();
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20 when the player has no max-health attribute.
        double cap = max == null ? 20.0 : max.getValue();
        // Healing is tier-scaled and capped at max health: 16 + 6 gives 20 when the cap is 20.
        p.setHealth(Math.min(cap, p.getHealth() + ctx.scaled("heal", 6.0)));

        // The value is truncated and floored at level 1, so 1.0 gives Absorption I.
        int level = Math.max(1, (int) ctx.num("absorption-level", 1.0));
        // Absorption length is raw seconds, unlike the tier-scaled heal.
        p.addPotionEffect(KitContext.effect(PotionEffectType.ABSORPTION, ctx.ticks("absorption-seconds", 10.0), level - 1));

        Fx.burst(p.getLocation().add(0, 1, 0), Particle.HAPPY_VILLAGER, 20, 0.5, 0);
        Fx.sound(p.getLocation(), Sound.BLOCK_SWEET_BERRY_BUSH_PICK_BERRIES, 1.0f, 1.2f);
        // Returns true even at full health.
        return true;
    }
}
