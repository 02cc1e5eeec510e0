/*
 * Tracks each player's resonance level: on death it lowers the victim's value through
 * ResonanceRules, runs the configured zero actions when that death shatters it, and may then
 * reward the killer. Kill rewards look up a map of monotonic award times per killer-victim pair
 * and pass the elapsed time to killGainFor; TaskService prunes that map through expireKillHistory.
 * A shatter can queue the player in pendingSpectator, which afterRespawn drains. set is the shared
 * path that clamps, stores and saves a value, and it announces a rise from zero or below.
 */
package com.gartatro.shardlore.service;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.config.Messages;
import com.gartatro.shardlore.core.ResonanceRules;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.core.ZeroAction;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.kit.Fx;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public final class ResonanceService {

    private final ShardlorePlugin plugin;

    /** Killer↔victim pairs already rewarded, with the monotonic ms of the award. */
    private record Kill(UUID killer, UUID victim) {}

    /**
     * The key is the ordered killer/victim pair, so A killing B and B killing A are separate
     * entries; values are nanoTime-derived milliseconds, meaningful only as differences.
     */
    private final Map<Kill, Long> lastRewardedKill = new ConcurrentHashMap<>();
    /** Players who must enter spectator on their next respawn. */
    private final Set<UUID> pendingSpectator = ConcurrentHashMap.newKeySet();

    public ResonanceService(ShardlorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched on every call rather than kept in a field, so each use reads the current settings
     * object.
     */
    private ResonanceRules rules() {
        return plugin.config().settings().resonance();
    }

    /* ------------------------------------------------------------ death */

    public void handleDeath(PlayerDeathEvent event) {
        Player victim = event.getPlayer();
        Messages m = plugin.config().messages();
        PlayerProfile vp = plugin.profiles().get(victim);

        // The victim's loss is stored before any killer logic; outcome.before() is later reused as
        // the victim's pre-death value when computing the kill gain.
        ResonanceRules.DeathOutcome outcome = rules().onDeath(vp.resonance());
        vp.resonance(outcome.after());
        // Only a real change is reported, with amount as before minus after: 5 falling to 3
        // reports 2.
        if (outcome.before() != outcome.after()) {
            m.send(victim, "resonance.lost",
                Messages.p("amount", outcome.before() - outcome.after()),
                Messages.p("value", outcome.after()), Messages.p("max", rules().max()));
        }
        // Runs before the save so a tier reset made by the zero actions is persisted together with
        // the new resonance.
        if (outcome.shatteredNow()) shatter(victim, vp, event);
        plugin.profiles().save(vp);

        Player killer = victim.getKiller();
        // Deaths with no killer, or self-kills, stop here after the victim has been handled.
        if (killer == null || killer.equals(victim)) return;
        PlayerProfile kp = plugin.profiles().get(killer);

        if (plugin.edition().deniesKillReward(killer, victim)) return;

        // Monotonic time, unaffected by wall-clock changes; the same time base is used by
        // expireKillHistory.
        long now = System.nanoTime() / 1_000_000L;
        Kill kill = new Kill(killer.getUniqueId(), victim.getUniqueId());
        Long last = lastRewardedKill.get(kill);
        // -1 means no recorded award for this pair, either never or already pruned.
        long sinceMs = last == null ? -1L : now - last;
        int gain = rules().killGainFor(outcome.before(), sinceMs, plugin.edition().killBonus());
        int before = kp.resonance();
        int after = rules().applyGain(before, gain);
        // A positive gain that applyGain cannot raise, such as a killer already at max, sends
        // nothing and records no cooldown stamp; a negative gain also sends nothing.
        if (gain > 0 && after > before) {
            // Stamps are kept only while the cooldown is enabled, so the map stays empty
            // otherwise.
            if (rules().sameVictimCooldownMillis() > 0) lastRewardedKill.put(kill, now);
            set(kp, after, killer);
            m.send(killer, "resonance.gained", Messages.p("amount", after - before),
                Messages.p("player", victim.getName()), Messages.p("value", after), Messages.p("max", rules().max()));
        } else if (gain == 0) {
            m.send(killer, "resonance.no-gain", Messages.p("player", victim.getName()));
        }
    }

    /**
     * Called during the death event, so shards added to the event drops fall with the player's
     * other items.
     */
    private void shatter(Player victim, PlayerProfile vp, PlayerDeathEvent event) {
        Messages m = plugin.config().messages();

        Set<ZeroAction> actions = rules().zeroActions();
        Optional<ShardDefinition> def = plugin.config().catalog().get(vp.shardId()); // needed for both the drop action and the shatter edition signal

        m.send(victim, "resonance.shattered-self");
        plugin.getServer().sendMessage(m.get("resonance.shattered-broadcast", Messages.p("player", victim.getName())));

        def.ifPresent(d -> plugin.edition().announce("shatter", d, vp, vp.tier())); // before any drop/tier reset

        // Resetting before the item is built means a dropped shard carries tier 1 when both
        // actions are configured.
        if (actions.contains(ZeroAction.RESET_TIER)) vp.tier(1);
        if (actions.contains(ZeroAction.DROP_SHARD) && def.isPresent()) {
            ItemStack drop = plugin.items().shard(def.get(), vp.tier());
            event.getDrops().add(drop);
            plugin.attunement().apply(vp, null, 1);
            m.send(victim, "resonance.shard-dropped");
        }

        plugin.edition().onShatter(vp);

        if (actions.contains(ZeroAction.SPECTATOR)) pendingSpectator.add(victim.getUniqueId());

        if (actions.contains(ZeroAction.RUN_COMMANDS)) {
            // Name and UUID are captured now because the commands run later on the global
            // scheduler.
            String name = victim.getName();
            String uuid = victim.getUniqueId().toString();
            plugin.scheduling().global(() -> {
                for (String cmd : rules().zeroCommands()) {
                    // A configured line "kick <player>" for a player named Steve becomes "kick
                    // Steve"; a leading slash is stripped before dispatch from the console.
                    String line = cmd.replace("<player>", name).replace("<uuid>", uuid);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        line.startsWith("/") ? line.substring(1) : line);
                }
            });
        }
    }

    /* --------------------------------------------------------- respawn */

    public void afterRespawn(Player player) {
        // remove returns false when the player was not queued, so only the first respawn after a
        // shatter acts.
        if (!pendingSpectator.remove(player.getUniqueId())) return;
        // Switch one tick later so the respawn has completed first.
        plugin.scheduling().entityLater(player, () -> {
            // The player may have left during the one-tick delay.
            if (player.isOnline()) player.setGameMode(GameMode.SPECTATOR);
        }, 1L);
    }

    /* ----------------------------------------------------------- level */

    /** Sets (clamped) resonance and persists. */
    public int set(PlayerProfile profile, long value, Player online) {
        // value is a long so callers can add to the current level without int overflow; the
        // returned value is the clamped one.
        int before = profile.resonance();
        int after = rules().clamp(value);
        profile.resonance(after);
        plugin.profiles().save(profile);
        // The notice fires only when crossing from zero or below to above zero.
        if (online != null && before <= 0 && after > 0) {
            plugin.config().messages().send(online, "resonance.restored");
            // The sound is scheduled on the player's entity scheduler rather than played inline.
            plugin.scheduling().onEntity(online, () -> Fx.sound(online.getLocation(),
                Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.0f, 1.0f));
        }
        return after;
    }

    /** Consumes one tuning fork for the held stack. */
    public void useTuningFork(Player player, ItemStack hand) {
        Messages m = plugin.config().messages();
        PlayerProfile profile = plugin.profiles().get(player);
        // A full player keeps the fork.
        if (profile.resonance() >= rules().max()) {
            m.send(player, "tuning-fork.full");
            return;
        }
        // One item is taken before the new level is applied.
        hand.setAmount(hand.getAmount() - 1);
        // The long cast avoids overflow, and set clamps the sum: 8 plus 5 with max 10 stores 10.
        int after = set(profile,
            (long) profile.resonance() + plugin.config().settings().tuningForkAmount(), player);
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.NOTE, 8, 0.5, 1);
        Fx.sound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1f, 1.2f);
        m.send(player, "tuning-fork.gained", Messages.p("value", after), Messages.p("max", rules().max()));
    }

    /** Drops expired same-victim cooldown entries. */
    void expireKillHistory() {
        // Same time base as handleDeath; with a 60000 ms window, an award at 1000 is removed once
        // now reaches 61000.
        long now = System.nanoTime() / 1_000_000L;
        long window = rules().sameVictimCooldownMillis();
        lastRewardedKill.values().removeIf(at -> now - at >= window);
    }
}
