/* Stand-in for the Paper server API: a crafting recipe with a shape of up to 3x3 symbols, each symbol standing for a material (space = empty). */
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = {};
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (key == null) throw new IllegalArgumentException("key");
        if (result == null || result.isEmpty()) throw new IllegalArgumentException("Recipe must have a non-empty result");
        this.key = key;
        this.result = result.clone();
    }

    /** 1 to 3 rows of equal length, 1 to 3 symbols each; resets the ingredients to those still in the shape. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Shape needs 1 to 3 rows");
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3 || row.length() != shape[0].length()) {
                throw new IllegalArgumentException("Shape rows must be 1 to 3 symbols, all the same length");
            }
        }
        rows = shape.clone();
        ingredients.keySet().removeIf(c -> String.join("", rows).indexOf(c) < 0);
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        if (String.join("", rows).indexOf(symbol) < 0) throw new IllegalArgumentException("Symbol '" + symbol + "' is not in the shape");
        if (material == null || !material.isItem() || material.isAir()) throw new IllegalArgumentException("Not an ingredient: " + material);
        ingredients.put(symbol, material);
        return this;
    }

    @Override public NamespacedKey getKey() { return key; }
    public String[] getShape() { return rows.clone(); }
    /** Symbol to material; symbols without an ingredient (such as space) are empty slots. */
    public Map<Character, Material> getIngredientMap() { return Collections.unmodifiableMap(ingredients); }
    @Override public ItemStack getResult() { return result.clone(); }
}
