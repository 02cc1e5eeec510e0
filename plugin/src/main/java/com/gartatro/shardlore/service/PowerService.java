/*
 * Decides whether a player may cast a shard ability, runs it through the shard's kit, and starts
 * the cooldown on success. tryCast checks in a fixed order: permission, shard, world, enabled
 * state, resonance lock, tier unlock and cooldown. It then dispatches to the kit and charges a
 * cooldown only when the kit reports that the power fired. passiveContext applies the same gates
 * to passives, without the cooldown. Cooldowns live in a shared CooldownTracker and can be
 * restored from, or read out of, a profile's stored snapshot. Action-bar feedback briefly marks
 * the player in hudMutedUntil so an ambient HUD can stay quiet.
 */
package com.gartatro.shardlore.service;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.config.Messages;
import com.gartatro.shardlore.core.AbilityDefinition;
import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.CooldownTracker;
import com.gartatro.shardlore.core.Durations;
import com.gartatro.shardlore.core.PersistedCooldowns;
import com.gartatro.shardlore.core.Settings;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.kit.KitContext;
import com.gartatro.shardlore.kit.ShardKit;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;

/**
 * Casting abilities: permission checks, cooldown gating, dispatch to the shard
 * kits and the action bar feedback.
 */
public final class PowerService {

    /** Bypasses cast cooldowns. */
    public static final String BYPASS_PERMISSION = "shardlore.bypass.cooldown";

    /**
     * How long the ambient HUD stays muted after one action-bar message.
     */
    private static final long FEEDBACK_MILLIS = 1500L;

    private final ShardlorePlugin plugin;
    private final CooldownTracker cooldowns;

    /** Players who just received real feedback, used to calm the ambient HUD. */
    private final Map<UUID, Long> hudMutedUntil = new ConcurrentHashMap<>();

    public PowerService(ShardlorePlugin plugin, CooldownTracker cooldowns) {
        this.plugin = plugin;
        this.cooldowns = cooldowns;
    }

    public CooldownTracker cooldowns() {
        return cooldowns;
    }

    /**
     * Tries to cast the ability bound to {@code slot} for {@code player}.
     *
     * @param explicitRequest whether the player actively tried to cast and
     *                        therefore sees feedback in chat
     * @return true when the power actually fired
     */
    public boolean tryCast(Player player, AbilitySlot slot, boolean explicitRequest) {
        Settings s = plugin.config().settings();
        Messages m = plugin.config().messages();

        // The permission and no-shard refusals below are shown only in chat, and only on an
        // explicit request. Otherwise they are silent, not sent to the action bar.
        if (!player.hasPermission("shardlore.use")) {
            if (explicitRequest) m.send(player, "general.no-permission");
            return false;
        }

        PlayerProfile profile = plugin.profiles().get(player);
        // A profile without a shard gives an empty lookup here, which ends in the no-shard
        // refusal.
        Optional<ShardDefinition> defOpt = plugin.config().catalog().get(profile.shardId());
        if (defOpt.isEmpty()) {
            if (explicitRequest) m.send(player, "cast.no-shard");
            return false;
        }
        ShardDefinition def = defOpt.get();
        AbilityDefinition ability = def.ability(slot);
        // The name is resolved from the shard id and slot before the ability null check, because
        // later messages need it even when the ability is missing.
        String name = m.abilityName(def.id(), slot);

        // From here on, refusals go through feedback, so a non-explicit cast shows them on the
        // action bar instead of staying silent.
        if (s.disabledWorlds().contains(player.getWorld().getName())) {
            feedback(player, m.get("cast.world-disabled"), explicitRequest);
            return false;
        }
        if (!def.enabled() || ability == null || !ability.enabled()) {
            feedback(player, m.get("cast.disabled"), explicitRequest);
            return false;
        }
        if (s.resonance().powersLocked(profile.resonance())) {
            feedback(player, m.get("cast.shattered"), explicitRequest);
            return false;
        }
        if (!ability.unlockedAt(profile.tier())) {
            feedback(player, m.get("cast.not-unlocked",
                    Messages.p("ability", name), Messages.p("tier", ability.unlockTier())), explicitRequest);
            return false;
        }

        // The bypass permission is checked only when a cooldown is running, so holders cast freely
        // but the remaining time is still looked up.
        long left = cooldowns.remainingMillis(player.getUniqueId(), slot.key());
        if (left > 0 && !player.hasPermission(BYPASS_PERMISSION)) {
            feedback(player, m.get("cast.cooldown",
                    Messages.p("ability", name),
                    Messages.p("time", Durations.compact(left))), explicitRequest);
            return false;
        }

        Optional<ShardKit> kit = plugin.kits().get(def.id());
        // A shard without a registered kit fails silently with no cooldown.
        if (kit.isEmpty()) return false;

        KitContext ctx = context(player, def, ability, profile.tier());
        boolean fired;
        try {
            fired = kit.get().cast(slot, ctx);
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Power " + def.id() + "." + slot.key()
                    + " failed", ex);
            return false;
        }
        if (!fired) {
            // A miss does not start the cooldown; the player can try again immediately.
            feedback(player, m.get("cast.no-target", Messages.p("ability", name)), explicitRequest);
            return false;
        }

        long cd = CooldownTracker.effectiveMillis(
                ability.cooldownSeconds(),
                s.tiers().cooldownMultiplier(profile.tier()),
                plugin.edition().cooldownMultiplier());
        // Bypass holders never get a cooldown recorded, so a later loss of the permission leaves
        // them with nothing to wait out.
        if (!player.hasPermission(BYPASS_PERMISSION)) {
            cooldowns.start(player.getUniqueId(), slot.key(), cd);
        }

        Component used = m.get("cast.used", Messages.p("ability", name));
        // fromHexString returns null for text that is not a valid hex colour, so the message is
        // then used uncoloured. colorIfAbsent keeps any colour the message already sets.
        TextColor color = TextColor.fromHexString(def.color());
        // Success always goes to the action bar, even on an explicit request, and so also mutes
        // the HUD.
        feedback(player, color == null ? used : used.colorIfAbsent(color), false);
        return true;
    }

    // ---- Cooldown persistence ----------------------------------------------

    /**
     * Restores the profile's stored cooldowns, adjusted for the time since they
     * were saved, when persistence is enabled.
     */
    public void restoreCooldowns(PlayerProfile profile) {
        Settings.Cooldowns cfg = plugin.config().settings().cooldowns();
        // With persistence off, the live tracker is left as it is.
        if (!cfg.persist()) return;
        // afterDowntime shifts the snapshot by the time since it was saved. countDownOffline
        // decides whether that offline time counts against the cooldowns.
        cooldowns.restore(profile.uuid(), PersistedCooldowns.afterDowntime(
                profile.storedCooldowns(), profile.cooldownsSavedAt(),
                System.currentTimeMillis(), cfg.countDownOffline()));
    }

    /**
     * Remaining cooldown for {@code key}, whether or not the profile is loaded.
     *
     * <p>Read live once the profile is cached, otherwise straight from the
     * stored snapshot.
     */
    public long remainingMillis(PlayerProfile profile, String key) {
        // A cached profile means the live tracker is authoritative, and the stored snapshot may
        // already be stale.
        if (plugin.profiles().cached(profile.uuid()) != null)
            return cooldowns.remainingMillis(profile.uuid(), key);

        Settings.Cooldowns cfg = plugin.config().settings().cooldowns();
        // Without persistence, no cooldown outlives the session, so an uncached profile has none.
        if (!cfg.persist()) return 0L;
        return PersistedCooldowns.afterDowntime(profile.storedCooldowns(),
                profile.cooldownsSavedAt(), System.currentTimeMillis(),
                cfg.countDownOffline()).getOrDefault(key, 0L);
    }

    /** Clears live and stored cooldowns and persists the empty snapshot. */
    public void resetCooldowns(PlayerProfile profile) {
        // Unlike a shard change in AttunementService.apply, this leaves the HUD mute and kit state
        // alone.
        cooldowns.clear(profile.uuid());
        profile.clearStoredCooldowns();
        plugin.profiles().save(profile);
    }

    // ---- Passives and player state -----------------------------------------

    /** Builds the passive context for a cached profile, or empty when the passive cannot run. */
    public Optional<KitContext> passiveContext(Player player) {
        PlayerProfile profile = plugin.profiles().cached(player.getUniqueId());
        // Only an already cached profile is used, so this never loads data, and a player whose
        // profile is not loaded simply has no passive.
        if (profile == null || !profile.hasShard() || !player.hasPermission("shardlore.use")) {
            return Optional.empty();
        }
        Settings s = plugin.config().settings();
        Optional<ShardDefinition> def = plugin.config().catalog().get(profile.shardId());
        if (def.isEmpty() || !def.get().enabled()) return Optional.empty();
        AbilityDefinition passive = def.get().ability(AbilitySlot.PASSIVE);
        if (passive == null || !passive.enabled() || !passive.unlockedAt(profile.tier())) {
            return Optional.empty();
        }
        // The world and resonance gates match tryCast, so a passive stops wherever casting would
        // be refused.
        if (s.resonance().powersLocked(profile.resonance())
                || s.disabledWorlds().contains(player.getWorld().getName())) {
            return Optional.empty();
        }
        return Optional.of(context(player, def.get(), passive, profile.tier()));
    }

    /** The kit for a player's shard, when their profile is cached. */
    public Optional<ShardKit> kitOf(Player player) {
        PlayerProfile profile = plugin.profiles().cached(player.getUniqueId());
        return profile == null ? Optional.empty() : plugin.kits().get(profile.shardId());
    }

    /**
     * Gathers player, shard, ability, tier values from the tier settings, passive interval and
     * shared kit services into the context kits receive.
     */
    private KitContext context(Player player, ShardDefinition def, AbilityDefinition ability, int tier) {
        Settings s = plugin.config().settings();
        return new KitContext(player, def, ability,
                s.tiers().clamp(tier),
                s.tiers().powerMultiplier(tier),
                s.passiveIntervalTicks(),
                plugin.kitServices());
    }

    // ---- Feedback ----------------------------------------------------------

    public void feedback(Player player, Component message, boolean chat) {
        // Chat messages leave the HUD alone. Only action-bar messages start the mute window.
        if (chat) {
            player.sendMessage(message);
        } else {
            player.sendActionBar(message);
            hudMutedUntil.put(player.getUniqueId(), System.currentTimeMillis() + FEEDBACK_MILLIS);
        }
    }

    /** Whether transient real feedback is being shown to the player. */
    public boolean hudMuted(UUID player) {
        Long until = hudMutedUntil.get(player);
        // Expiry is checked on read and entries are never pruned here, only removed by forget.
        return until != null && until > System.currentTimeMillis();
    }

    /** Cleans up per-player runtime state. */
    public void forget(UUID player) {
        hudMutedUntil.remove(player);
        // Every kit is told to drop this player, not just the kit of their current shard, so state
        // left in a previous shard's kit is cleared too.
        plugin.kits().all().forEach(k -> k.forget(player));
    }

    public Component shardComponent(String shardId) {
        // A null or unknown id falls back to the general.none message, which orElse builds on
        // every call even when the shard is found.
        return plugin.config().catalog().get(shardId)
                .map(def -> plugin.config().messages().shardName(def))
                .orElse(plugin.config().messages().get("general.none"));
    }
}
