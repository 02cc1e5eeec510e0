/*
 * Stops a crafting result from appearing in two cases: any Shardlore item in the grid, or a shard
 * recipe whose shard already has its full number of holders. Clearing the result with
 * setResult(null) leaves the grid untouched, and the player just sees no output.
 */
package com.gartatro.shardlore.listener;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.core.RecipeResult;

import org.bukkit.Keyed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

/** Guards recipes and shard uniqueness. */
public final class CraftListener implements Listener {

    private final ShardlorePlugin plugin;

    public CraftListener(ShardlorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPrepare(PrepareItemCraftEvent event) {
        // Shardlore items must never act as ingredients in a vanilla recipe.
        for (ItemStack stack : event.getInventory().getMatrix()) {
            // The first Shardlore item found clears the result and ends the check, so the holder
            // limit below is never consulted.
            if (plugin.items().isShardlore(stack)) {
                event.getInventory().setResult(null);
                return;
            }
        }

        if (!(event.getRecipe() instanceof Keyed keyed)) return;
        // Only recipes with a key can be matched to a spec, and the holder limit applies only when
        // the setting is enabled.
        if (!plugin.config().settings().blockClaimedMythicCrafting()) return;
        plugin.recipes().spec(keyed.getKey()).ifPresent(spec -> {
            if (spec.result().kind() != RecipeResult.Kind.SHARD) return;
            plugin.config().catalog().get(spec.result().shardId()).ifPresent(def -> {
                // A limit of zero or below means unlimited. Example: with maxHolders 2 and two
                // current holders, 2 >= 2 clears the result, while one holder leaves it.
                if (def.maxHolders() <= 0) return;
                if (plugin.mythics().holders(def.id()).size() >= def.maxHolders()) {
                    event.getInventory().setResult(null);
                }
            });
        });
    }
}
