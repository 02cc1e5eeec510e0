/*
 * Runs the plugin's repeating work as global timers and keeps their handles so stop can cancel
 * them all. start first calls stop, so calling it again replaces the timers instead of doubling
 * them. The HUD timer is optional and uses its configured interval, passives always run at their
 * own interval, tracking runs every 20 ticks with one shared timestamp per pass, kill history is
 * pruned every 1200 ticks, and profiles are autosaved at the configured minutes.
 */
package com.gartatro.shardlore.service;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.config.Messages;
import com.gartatro.shardlore.core.AbilityDefinition;
import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.Durations;
import com.gartatro.shardlore.core.Settings;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.kit.ShardKit;
import com.gartatro.shardlore.platform.Scheduling;
import com.gartatro.shardlore.platform.TaskHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Drives the global repeating work: HUD, passives, tracking, kill history expiry, autosave. */
public final class TaskService {

    private final ShardlorePlugin plugin;
    /**
     * Holds every handle created by start so stop can cancel them.
     */
    private final List<TaskHandle> tasks = new ArrayList<>();

    public TaskService(ShardlorePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        Settings s = plugin.config().settings();
        Scheduling scheduling = plugin.scheduling();

        if (s.hudEnabled()) {
            tasks.add(scheduling.globalTimer(() ->
                scheduling.forEachPlayer(this::hud), s.hudIntervalTicks(), s.hudIntervalTicks()));
        }

        // Unlike the HUD, passives have no enable check here and are always scheduled.
        tasks.add(scheduling.globalTimer(() ->
            scheduling.forEachPlayer(this::passive), s.passiveIntervalTicks(), s.passiveIntervalTicks()));

        // Stateful bookkeeping runs every second regardless of the HUD interval.
        tasks.add(scheduling.globalTimer(() -> {
            // One timestamp per pass, so every player tracked in that pass sees the same now.
            long now = System.currentTimeMillis();
            scheduling.forEachPlayer(player -> track(player, now));
        }, 20L, 20L));

        // 1200 ticks is one minute at 20 ticks per second.
        tasks.add(scheduling.globalTimer(plugin.resonance()::expireKillHistory, 1200L, 1200L));

        // Minutes are converted to ticks: 5 minutes gives 5 × 60 × 20 = 6000.
        long autosave = s.autosaveMinutes() * 60L * 20L;
        tasks.add(scheduling.globalTimer(() -> plugin.profiles().saveAllAsync(), autosave, autosave));
    }

    public void stop() {
        tasks.forEach(TaskHandle::cancel);
        tasks.clear();
    }

    private void passive(Player player) {
        plugin.powers().passiveContext(player).ifPresent(ctx ->
            plugin.kits().get(ctx.shard().id()).ifPresent(kit -> {
                // An exception from one kit is logged here instead of escaping into the timer.
                try {
                    kit.tickPassive(ctx);
                } catch (RuntimeException ex) {
                    plugin.getLogger().log(Level.SEVERE, "Passive of " + ctx.shard().id() + " failed", ex);
                }
            }));
    }

    private void track(Player player, long now) {
        Optional<ShardKit> kit = plugin.powers().kitOf(player);
        kit.ifPresent(k -> k.track(player, now));
    }

    /* --------------------------------------------------------------- HUD */

    private void hud(Player player) {
        Settings s = plugin.config().settings();
        Messages m = plugin.config().messages();
        // cached does not load a profile, so players without a loaded profile get no bar.
        PlayerProfile profile = plugin.profiles().cached(player.getUniqueId());
        if (profile == null || !profile.hasShard() || !profile.hud()) return;
        if (plugin.powers().hudMuted(player.getUniqueId())) return;
        Optional<ShardDefinition> def = plugin.config().catalog().get(profile.shardId());
        if (def.isEmpty()) return;

        Component name = m.shardName(def.get());
        // While powers are locked, the bar shows only the shattered form without ability status.
        if (s.resonance().powersLocked(profile.resonance())) {
            player.sendActionBar(m.get("hud.shattered-bar", Messages.c("shard", name)));
            return;
        }
        player.sendActionBar(m.get("hud.bar",
            Messages.c("shard", name),
            Messages.p("tier", profile.tier()),
            Messages.p("value", profile.resonance()), Messages.p("max", s.resonance().max()),
            Messages.c("primary", status(player, profile, def.get(), AbilitySlot.PRIMARY)),
            Messages.c("secondary", status(player, profile, def.get(), AbilitySlot.SECONDARY))));
    }

    /**
     * Checks run in order: disabled shard or ability, tier lock, remaining cooldown, and otherwise
     * ready.
     */
    private Component status(Player player, PlayerProfile profile, ShardDefinition def, AbilitySlot slot) {
        Messages m = plugin.config().messages();
        AbilityDefinition a = def.ability(slot);
        if (!def.enabled() || a == null || !a.enabled()) return m.get("hud.disabled");
        if (!a.unlockedAt(profile.tier())) {
            return m.get("hud.locked", Messages.p("tier", a.unlockTier()));
        }
        long left = plugin.powers().cooldowns().remainingMillis(
            player.getUniqueId(), slot.key());
        // Any positive remaining time is shown in compact form; zero or less shows ready.
        return left > 0 ? m.get("hud.cooldown", Messages.p("time", Durations.compact(left))) : m.get("hud.ready");
    }
}
