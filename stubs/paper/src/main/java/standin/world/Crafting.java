/*
 * Part of the plain stand-in server (not a real Paper server): the recipe book and the crafting
 * grid. Recipes are kept by key (a taken key is refused); a few vanilla recipes are there from the
 * start. craft() matches a 3x3 grid against the shaped recipes (the shape may sit anywhere in the
 * grid, mirrored or not; materials must match), fires PrepareItemCraftEvent, and when a result is
 * left takes one of each ingredient from the player's inventory slots the grid used and gives the
 * result to the player.
 */
package standin.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import standin.server.Output;

public final class Crafting {

    /** The grid of one craft: nine cells row by row (null = empty) and the result slot. */
    public static final class Grid implements CraftingInventory {
        private final ItemStack[] matrix;
        private ItemStack result;

        Grid(ItemStack[] matrix, ItemStack result) {
            this.matrix = matrix;
            this.result = result;
        }

        /** Copies of the cells, row by row; empty cells are null. */
        @Override
        public ItemStack[] getMatrix() {
            ItemStack[] out = new ItemStack[matrix.length];
            for (int i = 0; i < matrix.length; i++) out[i] = matrix[i] == null ? null : matrix[i].clone();
            return out;
        }

        @Override public ItemStack getResult() { return result == null ? null : result.clone(); }
        @Override public void setResult(ItemStack stack) { result = stack == null || stack.isEmpty() ? null : stack.clone(); }
    }

    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();

    public Crafting() {
        vanilla("spyglass", new ItemStack(Material.SPYGLASS), new String[] {"A", "C", "C"},
                'A', Material.AMETHYST_SHARD, 'C', Material.COPPER_INGOT);
        vanilla("compass", new ItemStack(Material.COMPASS), new String[] {" I ", "IRI", " I "},
                'I', Material.IRON_INGOT, 'R', Material.REDSTONE);
        vanilla("clock", new ItemStack(Material.CLOCK), new String[] {" G ", "GRG", " G "},
                'G', Material.GOLD_INGOT, 'R', Material.REDSTONE);
    }

    private void vanilla(String key, ItemStack result, String[] shape, char s1, Material m1, char s2, Material m2) {
        ShapedRecipe r = new ShapedRecipe(new NamespacedKey(NamespacedKey.MINECRAFT, key), result);
        r.shape(shape).setIngredient(s1, m1).setIngredient(s2, m2);
        recipes.put(r.getKey(), r);
    }

    /** False when the recipe has no key or its key is taken. */
    public synchronized boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed) || recipes.containsKey(keyed.getKey())) return false;
        recipes.put(keyed.getKey(), recipe);
        return true;
    }

    public synchronized boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    /** Players would get the recipe list again; here it is one line. */
    public synchronized void updateRecipes() {
        Output.line("[craft] recipes sent to players (" + recipes.size() + " recipes)");
    }

    public synchronized List<Recipe> recipes() {
        return new ArrayList<>(recipes.values());
    }

    /** The first shaped recipe the 3x3 grid (row by row, null = empty) matches, or null. */
    public Recipe match(ItemStack[] grid) {
        for (Recipe r : recipes()) {
            if (r instanceof ShapedRecipe shaped && (fits(shaped, grid, false) || fits(shaped, grid, true))) return r;
        }
        return null;
    }

    private static boolean fits(ShapedRecipe recipe, ItemStack[] grid, boolean mirrored) {
        String[] shape = recipe.getShape();
        if (shape.length == 0) return false;
        int h = shape.length, w = shape[0].length();
        Map<Character, Material> ingredients = recipe.getIngredientMap();
        for (int top = 0; top + h <= 3; top++) {
            for (int left = 0; left + w <= 3; left++) {
                boolean ok = true;
                for (int row = 0; row < 3 && ok; row++) {
                    for (int col = 0; col < 3 && ok; col++) {
                        ItemStack cell = grid[row * 3 + col];
                        Material wanted = null;
                        if (row >= top && row < top + h && col >= left && col < left + w) {
                            int c = mirrored ? w - 1 - (col - left) : col - left;
                            wanted = ingredients.get(shape[row - top].charAt(c));
                        }
                        ok = wanted == null ? cell == null : cell != null && cell.getType() == wanted;
                    }
                }
                if (ok) return true;
            }
        }
        return false;
    }

    /**
     * One craft by the player. grid: nine cells row by row, null for empty; sources: for each cell
     * the inventory slot it came from, or -1 (a conjured material, which costs nothing). Returns
     * the result given, or null when nothing was crafted.
     */
    public ItemStack craft(StandinPlayer player, ItemStack[] grid, int[] sources) {
        Recipe recipe = match(grid);
        Grid inventory = new Grid(grid.clone(), recipe == null ? null : recipe.getResult());
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(inventory, recipe));
        ItemStack result = inventory.getResult();
        if (result == null) return null;
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == null || sources[i] < 0) continue;
            ItemStack stack = player.getInventory().getItem(sources[i]);
            if (stack != null) stack.setAmount(stack.getAmount() - 1);
        }
        for (ItemStack left : player.getInventory().addItem(result.clone()).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        return result;
    }
}
