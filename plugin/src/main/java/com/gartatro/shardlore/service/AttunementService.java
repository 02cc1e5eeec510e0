/*
 * Changes which shard a player holds and at what tier. The public entry points are first join,
 * shard items, unbound items and catalysts. Each one validates the request, consumes one of the
 * used item only once the request can go ahead, and then passes the choice to the private apply.
 * apply releases the previous mythic hold, records the new holder, clamps the tier, clears or
 * transfers cooldowns, saves the profile and announces mythic claims. Catalysts skip apply and
 * only raise the tier.
 */
package com.gartatro.shardlore.service;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.config.Messages;
import com.gartatro.shardlore.core.Settings;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.item.ShardItems;
import com.gartatro.shardlore.kit.Fx;

import java.util.Map;
import java.util.Optional;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Applies claims, rerolls, and tier advancement for all sources. */
public final class AttunementService {

    private final ShardlorePlugin plugin;

    public AttunementService(ShardlorePlugin plugin) {
        this.plugin = plugin;
    }

    public void apply(PlayerProfile profile, ShardDefinition shard, int tier) {
        // Uses carried = false, so any shard change through this path clears cooldowns instead of
        // moving them over.
        apply(profile, shard, tier, false);
    }

    /**
     * Applies a claim. When {@code carried} is set, cooldowns are moved over
     * to the new shard instead of being cleared.
     */
    private void apply(PlayerProfile profile, ShardDefinition shard, int tier, boolean carried) {
        String previous = profile.shardId();
        // With a null shard, "changed" means the player held something before. Otherwise it means
        // the ids differ. Re-applying the same id at a new tier, for example, is not a change, so
        // cooldowns stay and no announcement is made.
        boolean changed = shard == null ? previous != null : !shard.id().equals(previous);
        if (previous != null && changed) {
            // The previous shard's holder slot is released only when the shard actually changes.
            plugin.mythics().remove(previous, profile.uuid());
        }
        if (shard == null) {
            profile.shard(null, 1);
        } else {
            // Only shards with a holder limit above 0 are tracked in the mythics registry.
            if (shard.maxHolders() > 0) plugin.mythics().add(shard.id(), profile.uuid());
            // The requested tier is clamped to the configured tier range before it is stored.
            profile.shard(shard.id(), plugin.config().settings().tiers().clamp(tier));
        }
        if (changed) {
            // Item swaps hand the cooldowns over; anything else clears them.
            if (carried) plugin.powers().cooldowns().switchShard(profile.uuid(), previous, profile.shardId());
            else {
                plugin.powers().cooldowns().clear(profile.uuid());
                profile.clearStoredCooldowns();
            }
            // Called on every shard change, whether cooldowns were carried over or cleared.
            plugin.powers().forget(profile.uuid());
        }
        // The profile is saved even when nothing changed, so the tier written above is also
        // persisted.
        plugin.profiles().save(profile);
        // The announcement fires only for mythic shards and only on an actual change, so raising
        // the tier of a held mythic stays silent.
        if (shard != null && shard.mythic() && changed) {
            plugin.edition().announce("mythic-claimed", shard, profile, profile.tier());
        }
    }

    public void firstJoin(Player player, PlayerProfile profile) {
        // The initialized flag is set before any shard is chosen, so a join whose selection fails
        // still counts as done and never runs again.
        if (profile.initialized()) return;
        profile.initialized(true);
        profile.lastName(player.getName());
        Settings settings = plugin.config().settings();
        String mode = settings.firstJoinAttune();
        Optional<ShardDefinition> selected;
        // The setting is NONE, RANDOM, or otherwise read as a shard id. The NONE and RANDOM checks
        // ignore case.
        if ("NONE".equalsIgnoreCase(mode)) {
            selected = Optional.empty();
        } else if ("RANDOM".equalsIgnoreCase(mode)) {
            // The third argument is null here, while useUnbound passes the player's current shard
            // id.
            selected = plugin.mythics().claimRandom(plugin.config().catalog(), profile.uuid(), null);
        } else {
            // A named shard must exist, be enabled and win a mythic slot. If any of these fails,
            // the player starts with no shard.
            selected = plugin.config().catalog().get(mode).filter(shard -> shard.enabled()
                    && plugin.mythics().tryClaim(shard, player.getUniqueId()));
        }
        if (selected.isPresent()) {
            apply(profile, selected.get(), 1);
            plugin.config().messages().send(player, "attune.first-join",
                    Messages.c("shard", plugin.config().messages().shardName(selected.get())));
        } else {
            // Without a shard, apply is never reached, so the profile is saved here to persist the
            // initialized flag and the name.
            plugin.profiles().save(profile);
        }
    }

    /** Attunes the player to the shard carried by the used item. */
    public void useShardItem(Player player, ItemStack hand, ShardItems.Info info) {
        Messages m = plugin.config().messages();
        Optional<ShardDefinition> targetOpt = plugin.config().catalog().get(info.shardId());
        if (targetOpt.isEmpty() || !targetOpt.get().enabled()) {
            m.send(player, "attune.disabled");
            return;
        }
        ShardDefinition target = targetOpt.get();
        PlayerProfile profile = plugin.profiles().get(player);
        int desired = plugin.config().settings().tiers().clamp(info.tier());
        // Same shard at an equal or higher tier is refused. Holding tier 2 and using a tier-1 item
        // of the same shard gives "already"; a tier-3 item upgrades instead.
        if (target.id().equals(profile.shardId()) && profile.tier() >= desired) {
            m.send(player, "attune.already", Messages.c("shard", m.shardName(target)));
            return;
        }
        // The slot is claimed before the item is consumed, so a refused mythic claim costs the
        // player nothing.
        if (!plugin.mythics().tryClaim(target, player.getUniqueId())) {
            m.send(player, "attune.mythic-full", Messages.c("shard", m.shardName(target)));
            return;
        }
        // The previous shard and tier are captured here because apply overwrites them.
        String previous = profile.shardId();
        int previousTier = profile.tier();
        consumeOne(hand);
        apply(profile, target, desired, true);
        // Optionally hand the previous shard back as an item.
        if (previous != null && !previous.equals(target.id()) && plugin.config().settings().returnPreviousShard()) {
            plugin.config().catalog().get(previous).ifPresent(old -> {
                give(player, plugin.items().shard(old, previousTier));
                m.send(player, "attune.returned", Messages.c("shard", m.shardName(old)));
            });
        }
        celebrate(player);
        m.send(player, "attune.success", Messages.c("shard", m.shardName(target)), Messages.p("tier", profile.tier()));
    }

    public void useUnbound(Player player, ItemStack hand) {
        Messages m = plugin.config().messages();
        PlayerProfile profile = plugin.profiles().get(player);
        // A player who already holds a shard can reroll only when the setting allows it. A player
        // with no shard can always use the item.
        if (profile.hasShard() && !plugin.config().settings().unboundRerollAllowed()) {
            m.send(player, "attune.already", Messages.c("shard", plugin.powers().shardComponent(profile.shardId())));
            return;
        }
        Optional<ShardDefinition> selected = plugin.mythics().claimRandom(
                plugin.config().catalog(), profile.uuid(), profile.shardId());
        if (selected.isEmpty()) {
            m.send(player, "attune.no-shards");
            return;
        }
        // A reroll keeps the current tier, while a first claim starts at tier 1. profile.tier() is
        // read before apply replaces the shard.
        boolean reroll = profile.hasShard();
        consumeOne(hand);
        apply(profile, selected.get(), reroll ? profile.tier() : 1, true);
        celebrate(player);
        m.send(player, reroll ? "attune.rerolled" : "attune.success",
                Messages.c("shard", m.shardName(selected.get())), Messages.p("tier", profile.tier()));
    }

    public void useCatalyst(Player player, ItemStack hand, ShardItems.Info info) {
        Messages m = plugin.config().messages();
        PlayerProfile profile = plugin.profiles().get(player);
        Optional<ShardDefinition> current = plugin.config().catalog().get(profile.shardId());
        if (current.isEmpty()) {
            m.send(player, "catalyst.no-shard");
            return;
        }
        int target = info.tier();
        int max = plugin.config().settings().tiers().maxTier();
        // A catalyst must be exactly the next tier and not above the maximum. With max 3, a tier-3
        // catalyst needs the player at tier 2.
        if (target > max || profile.tier() != target - 1) {
            m.send(player, "catalyst.wrong-tier", Messages.p("tier", target), Messages.p("value", profile.tier()));
            return;
        }
        consumeOne(hand);
        // The tier is set directly instead of going through apply, so cooldowns and mythic holds
        // are left untouched.
        profile.tier(target);
        plugin.profiles().save(profile);
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.TOTEM_OF_UNDYING, 40, 0.5, 0.3);
        Fx.sound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1F, 1.2F);
        Fx.sound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7F, 1.4F);
        m.send(player, "catalyst.success", Messages.c("shard", m.shardName(current.get())), Messages.p("tier", target));
        // Announces only when this catalyst reaches the configured maximum tier.
        if (target == max) plugin.edition().announce("max-tier", current.get(), profile, target);
    }

    public static void give(Player player, ItemStack item) {
        // addItem returns whatever did not fit, and each leftover stack is dropped at the player's
        // location.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        for (ItemStack left : overflow.values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
    }

    private static void consumeOne(ItemStack hand) {
        // Reduces the stack the caller passed in, which is the held item itself, by one.
        hand.setAmount(hand.getAmount() - 1);
    }

    private static void celebrate(Player player) {
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.END_ROD, 30, 0.5, 0.05);
        Fx.sound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1F, 0.8F);
        Fx.sound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.6F, 1.6F);
    }
}
