package com.gartatro.shardlore.kit;

import com.gartatro.shardlore.core.AbilitySlot;

import java.util.UUID;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The behaviour half of a shard: its passive, its combat hooks and its two abilities.
 */
public interface ShardKit {

    /** The shard id this kit implements, e.g. {@code "cinderveil"}. */
    String shardId();

    /**
     * Performs the ability in {@code slot}.
     *
     * @return whether the ability took effect
     */
    boolean cast(AbilitySlot slot, KitContext ctx);

    /** Called each passive refresh interval for wearers. No-op by default. */
    default void tickPassive(KitContext ctx) {}

    /** Fires when the wearer lands a melee hit. */
    default void onMeleeHit(KitContext ctx, LivingEntity victim, EntityDamageByEntityEvent event) {}

    /**
     * Fires when the wearer is damaged by another entity: the hook for reflects and similar
     * triggers.
     */
    default void onHurtByEntity(KitContext ctx, EntityDamageByEntityEvent event) {}

    /**
     * Fires on damage the wearer takes — the hook for environmental effects like absorbing fall
     * damage.
     */
    default void onHurt(KitContext ctx, EntityDamageEvent event) {}

    /** Periodic hook for kits with per-player state to update. No-op by default. */
    default void track(Player player, long nowMillis) {}

    /** Whether mobs should currently stop targeting the wearer. {@code false} by default. */
    default boolean hidesFromMobs(UUID player) { return false; }

    /** Forgets any per-player state. No-op by default. */
    default void forget(UUID player) {}
}
