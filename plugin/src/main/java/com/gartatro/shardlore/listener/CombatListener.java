/*
 * Routes combat events to the passive hooks of the kit belonging to the shard a player holds, and
 * cancels mob targeting for players whose kit hides them. Every passive call goes through
 * withPassive. It resolves the player's passive context, looks up the kit by the shard's id, and
 * does nothing if either lookup is empty. Death and respawn are passed on unchanged to the
 * resonance component.
 */
package com.gartatro.shardlore.listener;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.kit.KitContext;
import com.gartatro.shardlore.kit.ShardKit;
import com.gartatro.shardlore.kit.Targeting;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/** Forwards combat events into the shard kits' passive hooks and owns the hide-from-mobs rule. */
public final class CombatListener implements Listener {

    private final ShardlorePlugin plugin;

    public CombatListener(ShardlorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A RuntimeException from a kit is logged with the kit's shard id and is not rethrown. A
     * faulty passive therefore never escapes the handler, and the other listeners on the same
     * event still run.
     */
    private void withPassive(Player player, BiConsumer<ShardKit, KitContext> passive) {
        Optional<KitContext> opt = plugin.powers().passiveContext(player);
        if (opt.isEmpty()) return;
        KitContext ctx = opt.get();
        plugin.kits().get(ctx.shard().id()).ifPresent(kit -> {
            try {
                passive.accept(kit, ctx);
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE,
                        "Passive of " + kit.shardId() + " failed", ex);
            }
        });
    }

    // ---- melee -----------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (Targeting.isAbilityDamage()) return;   // damage dealt by an ability doesn't trigger passives

        // Only a direct player attack on a living target counts, judged by the ENTITY_ATTACK
        // cause, so projectiles and sweep or thorns causes are left out. The friendly check covers
        // only the attacker side.
        if (event.getDamager() instanceof Player attacker
                && event.getEntity() instanceof LivingEntity victim
                && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && !plugin.edition().friendly(attacker, victim)) {
            withPassive(attacker, (kit, ctx) -> kit.onMeleeHit(ctx, victim, event));
        }
        // This branch is independent of the attacker branch, so in player-versus-player melee both
        // players' passives run: the attacker's hit hook first, then the victim's hurt-by-entity
        // hook.
        if (event.getEntity() instanceof Player victimPlayer) {
            withPassive(victimPlayer, (kit, ctx) -> kit.onHurtByEntity(ctx, event));
        }
    }

    /**
     * EntityDamageByEntityEvent shares EntityDamageEvent's handler list, so a player hit by an
     * entity reaches this handler too, after the HIGH one. If an earlier passive cancels the
     * event, ignoreCancelled skips this one. Damage that the ability check skips above still
     * arrives here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player victim) {
            withPassive(victim, (kit, ctx) -> kit.onHurt(ctx, event));
        }
    }

    // ---- hide from mobs --------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof Player player)) return;
        // With no kit, the player is never hidden. Cancelling the target event stops the mob from
        // picking this player as its target.
        boolean hidden = plugin.powers().kitOf(player)
                .map(kit -> kit.hidesFromMobs(player.getUniqueId()))
                .orElse(false);
        if (hidden) event.setCancelled(true);
    }

    // ---- resonance -------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        plugin.resonance().handleDeath(event);
    }

    /**
     * There is no ignoreCancelled here, so every respawn reaches the resonance component.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        plugin.resonance().afterRespawn(event.getPlayer());
    }
}
