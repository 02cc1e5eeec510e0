/*
 * Turns the configured recipe specs into shaped recipes under the shardlore namespace. It records
 * which keys it managed to register, so later calls remove exactly those and nothing else.
 * registerAll always clears the previous set first, so a reload replaces the recipes instead of
 * piling them up. The recorded keys also drive recipe discovery for players and the lookup from a
 * key back to its spec.
 */
package com.gartatro.shardlore.recipe;

import com.gartatro.shardlore.config.ConfigService;
import com.gartatro.shardlore.core.RecipeResult;
import com.gartatro.shardlore.core.RecipeSpec;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.item.ShardItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;

/** Registers and reloads the configured crafting recipes. */
public final class RecipeService {

    private final Plugin plugin;
    private final ConfigService config;
    private final ShardItems items;
    /**
     * Only keys that Bukkit accepted end up here, so unregisterAll and discover touch nothing the
     * server refused.
     */
    private final List<NamespacedKey> registered = new ArrayList<>();
    /**
     * Filled and cleared together with registered, so spec() returns a value for exactly the
     * registered keys.
     */
    private final Map<NamespacedKey, RecipeSpec> byKey = new HashMap<>();

    public RecipeService(Plugin plugin, ConfigService config, ShardItems items) {
        this.plugin = plugin;
        this.config = config;
        this.items = items;
    }

    /** Removes the previous registrations and installs the configured recipes. */
    public void registerAll() {
        // The old keys are removed before the same keys are added again, so a reload does not
        // collide with the recipes registered last time.
        unregisterAll();
        for (RecipeSpec spec : config.recipeSpecs()) {
            ItemStack result = resultFor(spec.result());
            // A null result skips the spec without a warning. This happens for a missing or
            // disabled shard, and for a catalyst whose tier is above the configured maximum.
            if (result == null) continue;
            result.setAmount(spec.amount());
            NamespacedKey key = new NamespacedKey(ShardItems.NAMESPACE, spec.key());
            ShapedRecipe recipe = new ShapedRecipe(key, result);
            recipe.shape(spec.shape().toArray(String[]::new));
            spec.ingredients().forEach((symbol, material) -> recipe.setIngredient(symbol, Material.matchMaterial(material)));
            // Passing false stops Bukkit from resending recipes after every add. The single
            // updateRecipes call after the loop sends the whole batch at once.
            if (Bukkit.addRecipe(recipe, false)) {
                registered.add(key);
                byKey.put(key, spec);
            } else {
                plugin.getLogger().warning("Recipe " + spec.key() + " could not be registered");
            }
        }
        Bukkit.updateRecipes();
    }

    /** Removes every recipe currently owned by the service. */
    public void unregisterAll() {
        if (registered.isEmpty()) return;
        // Each removal also skips resending. registerAll sends the updated set once it has
        // re-added its recipes.
        for (NamespacedKey key : registered) Bukkit.removeRecipe(key, false);
        registered.clear();
        byKey.clear();
    }

    public void unregisterQuietly() {
        unregisterAll();
    }

    /** Grants discovery for every registered recipe when the setting allows it. */
    public void discover(Player player) {
        // Recipes are granted only when the setting is on, and the call is skipped when nothing
        // was registered.
        if (config.settings().autoDiscoverRecipes() && !registered.isEmpty()) {
            player.discoverRecipes(registered);
        }
    }

    public Optional<RecipeSpec> spec(NamespacedKey key) {
        // Returns empty for keys this service did not register, such as recipes owned by vanilla
        // or by other plugins.
        return Optional.ofNullable(byKey.get(key));
    }

    private ItemStack resultFor(RecipeResult result) {
        return switch (result.kind()) {
            case SHARD -> config.catalog().get(result.shardId())
                    .filter(ShardDefinition::enabled)
                    .map(shard -> items.shard(shard, 1))
                    .orElse(null);
            case UNBOUND -> items.unbound();
            // A catalyst result must fit the current tier limit. With maxTier 1, for example, a
            // tier-2 catalyst recipe resolves to null and is skipped.
            case CATALYST -> result.tier() <= config.settings().tiers().maxTier()
                    ? items.catalyst(result.tier()) : null;
            case TUNING_FORK -> items.tuningFork();
        };
    }
}
