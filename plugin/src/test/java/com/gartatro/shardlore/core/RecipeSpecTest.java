/*
 * Tests RecipeSpec: a valid recipe is reduced to used ingredients, each hard error drops the
 * recipe with a warning, and parseAll keeps the rest.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class RecipeSpecTest {

    /**
     * Plays the part of the item-name lookup: only these two upper-case material names count as
     * known.
     */
    private static final Predicate<String> ITEMS = Set.of("IRON_INGOT", "DIAMOND")::contains;
    private static final Map<String, Object> D = Map.of("D", "DIAMOND");

    /**
     * Returns a mutable HashMap so that tests can add keys such as amount or enabled afterwards.
     * The result is always an unbound shard.
     */
    private static Map<String, Object> recipe(List<String> shape, Map<String, Object> ingredients) {
        return new HashMap<>(Map.of("result", "unbound", "shape", shape, "ingredients", ingredients));
    }

    @Test
    void parseKeepsUsedIngredientsOnly() {
        List<String> w = new ArrayList<>();
        // "Minecraft:iron_ingot" and "diamond" have to come out as the plain upper-case names. X
        // is never used in the shape, so it must be left out of the parsed ingredient map.
        Map<String, Object> m = recipe(List.of(" I ", "IDI"), Map.of("I", "Minecraft:iron_ingot", "D", "diamond", "X", "diamond"));
        // The amount of 100 is not kept: the expected spec below has an amount of 1.
        m.put("amount", 100);
        RecipeSpec spec = RecipeSpec.parse("fork.v2", m, ITEMS, w);
        assertEquals(new RecipeSpec("fork.v2", new RecipeResult(RecipeResult.Kind.UNBOUND, null, 1), 1,
                List.of(" I ", "IDI"), Map.of('I', "IRON_INGOT", 'D', "DIAMOND")), spec);
        // The two warnings are one for the reset amount and one for the unused X.
        assertEquals(2, w.size(), "amount reset, X unused");
    }

    @Test
    void parseDropsBrokenRecipes() {
        List<String> w = new ArrayList<>();
        // A key with a capital letter and a space is refused outright.
        assertNull(RecipeSpec.parse("Bad Key", recipe(List.of("D"), D), ITEMS, w));
        // The rejected shapes are, in order: four rows, rows of uneven width, a row four wide, a
        // symbol E with no ingredient, and a row that is only blank.
        for (List<String> shape : List.of(List.of("D", "D", "D", "D"), List.of("DD", "D"), List.of("DDDD"),
                List.of("DE"), List.of("   "))) {
            assertNull(RecipeSpec.parse("a", recipe(shape, D), ITEMS, w), shape.toString());
        }
        // DIRT fails the ITEMS check. The next call fails because an ingredient key is two
        // characters long instead of one symbol.
        assertNull(RecipeSpec.parse("a", recipe(List.of("D"), Map.of("D", "DIRT")), ITEMS, w));
        assertNull(RecipeSpec.parse("a", recipe(List.of("D"), Map.of("DD", "DIAMOND")), ITEMS, w));
        // The count is one warning for the key, five for the shapes and two for the ingredients,
        // which makes 8.
        assertEquals(8, w.size(), w.toString());
        Map<String, Object> off = recipe(List.of("D"), D);
        // The text "no" is read as false, so the recipe is turned off.
        off.put("enabled", "no");
        assertNull(RecipeSpec.parse("a", off, ITEMS, w));
        assertEquals(8, w.size(), "a disabled recipe is dropped silently");

        // An entry whose value is not a map is skipped with one warning (9 in all), while the good
        // recipe is still returned.
        List<RecipeSpec> all = RecipeSpec.parseAll(Map.of("good", recipe(List.of("D"), D), "odd", "text"), ITEMS, w);
        assertEquals(List.of("good"), all.stream().map(RecipeSpec::key).toList());
        assertEquals(9, w.size());
    }
}
