/*
 * Turns player input into ability casts and kit item uses. Input comes in as hand swaps, sneak
 * toggles and clicks. trigger maps an input to a slot through the configured bindings and casts it
 * for players whose cached profile has a shard. bound runs the same checks without casting. A
 * double sneak is found by a DoubleTapDetector, which keeps per-player state. reload rebuilds it
 * with the configured window and forget clears one player from it. Right clicks with kit items are
 * sent to the attunement or resonance component by item kind.
 */
package com.gartatro.shardlore.listener;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.DoubleTapDetector;
import com.gartatro.shardlore.core.TriggerType;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.item.ShardItems;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The ability entry points: the double-sneak, the sneak clicks, the sneak hand swap, and the
 * right-click use of the kit items.
 */
public final class InputListener implements Listener {

    private final ShardlorePlugin plugin;
    /**
     * Rebuilt by reload, so a config change to the window only takes effect after reload is
     * called, and taps that were in progress are dropped.
     */
    private DoubleTapDetector doubleTap;

    public InputListener(ShardlorePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.doubleTap = new DoubleTapDetector(plugin.config().settings().doubleSneakWindowMillis());
    }

    /**
     * Returns true once a cast has been attempted, whether or not it succeeds. Callers use that to
     * decide whether to consume the input. It returns false with no binding, no cached profile or
     * no shard.
     */
    private boolean trigger(Player player, TriggerType trigger) {
        Optional<AbilitySlot> slot = plugin.config().settings().bindings().slotFor(trigger);
        if (slot.isEmpty()) return false;
        PlayerProfile profile = plugin.profiles().cached(player.getUniqueId());
        if (profile == null || !profile.hasShard()) return false;
        plugin.powers().tryCast(player, slot.get(), false);
        return true;
    }

    /** True when the trigger is worth cancelling an event for (slot bound and a shard equipped). */
    private boolean bound(Player player, TriggerType trigger) {
        if (plugin.config().settings().bindings().slotFor(trigger).isEmpty()) return false;
        PlayerProfile profile = plugin.profiles().cached(player.getUniqueId());
        return profile != null && profile.hasShard();
    }

    // ---- the bindings ----------------------------------------------------

    // A sneaking hand swap casts the bound ability; the swap itself is cancelled if configured.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // bound is checked before cancelling, so players with no binding or no shard keep the
        // normal swap. trigger then repeats the same checks before it casts.
        if (!player.isSneaking() || !bound(player, TriggerType.SNEAK_SWAP_HAND)) return;
        if (plugin.config().settings().cancelSwapWhenSneaking()) event.setCancelled(true);
        trigger(player, TriggerType.SNEAK_SWAP_HAND);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent event) {
        // Only the press counts, not the release. The detector gets the time in milliseconds and
        // reports whether this press completes a double tap inside the configured window.
        if (!event.isSneaking()) return;
        Player player = event.getPlayer();
        if (doubleTap.tap(player.getUniqueId(), System.currentTimeMillis())) {
            trigger(player, TriggerType.DOUBLE_SNEAK);
        }
    }

    // ---- sneak clicks, right-click and the kit items ---------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action == Action.PHYSICAL) return;

        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        Optional<ShardItems.Info> info = plugin.items().read(item);

        // Shard items must never do their vanilla thing, and only the main hand acts.
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            // The event fires once per hand. Returning on the off hand keeps each click from
            // acting twice, and a shard item held there still loses its vanilla use.
            if (info.isPresent()) event.setUseItemInHand(Event.Result.DENY);
            return;
        }

        // Sneak clicks cast the bound ability; a right click only when the held item is a kit item
        // or has no vanilla use of its own.
        if (player.isSneaking()) {
            // A sneaking right click in the air with an ordinary usable item, such as a bow, goes
            // on to its vanilla use. If the trigger is not bound, control falls through to the kit
            // item handling below.
            if (action == Action.RIGHT_CLICK_AIR && (info.isPresent() || !UsableItems.isUsable(item))) {
                if (trigger(player, TriggerType.SNEAK_RIGHT_CLICK_AIR)) {
                    event.setUseItemInHand(Event.Result.DENY);
                    return;
                }
            } else if (action == Action.LEFT_CLICK_AIR
                    && trigger(player, TriggerType.SNEAK_LEFT_CLICK_AIR)) {
                // A sneaking left click in the air that was bound ends handling. An unbound one
                // falls through, but the right-click filter below stops it.
                return;
            }
        }

        if (info.isEmpty()) return;
        // Kit items act on a right click; interactable blocks keep their own use unless sneaking.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = event.getClickedBlock();
        // Clicking a chest or door without sneaking blocks only the item's use. The block still
        // opens.
        if (action == Action.RIGHT_CLICK_BLOCK
                && clicked != null && clicked.getType().isInteractable()
                && !player.isSneaking()) {
            event.setUseItemInHand(Event.Result.DENY);
            return;
        }

        // From here the click is fully consumed, block and item alike, whichever branch runs next.
        event.setCancelled(true);

        // Sneaking with a kit item only shows a hint.
        if (player.isSneaking()) {
            plugin.powers().feedback(player, plugin.config().messages().get("attune.sneak-hint"), false);
            return;
        }

        if (!player.hasPermission("shardlore.use")) {
            plugin.config().messages().send(player, "general.no-permission");
            return;
        }

        // Each kind has its own handler. Kinds not listed are ignored.
        switch (info.get().kind()) {
            case SHARD -> plugin.attunement().useShardItem(player, item, info.get());
            case UNBOUND -> plugin.attunement().useUnbound(player, item);
            case CATALYST -> plugin.attunement().useCatalyst(player, item, info.get());
            case TUNING_FORK -> plugin.resonance().useTuningFork(player, item);
            default -> { }
        }
    }

    /**
     * Removes this player's tap history from the current detector.
     */
    public void forget(UUID player) {
        doubleTap.forget(player);
    }
}
