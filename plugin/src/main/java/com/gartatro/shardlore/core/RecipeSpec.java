/*
 * Validates one shaped crafting recipe from config and reduces it to a key, a result, an amount,
 * shape rows and a symbol-to-material map. parse checks, in order, the key, the result via
 * RecipeResult, the amount, the shape's size, the ingredient materials against a caller-supplied
 * predicate, and finally that shape symbols and ingredients match. Any hard error writes a warning
 * and returns null. parseAll runs parse over each entry of the recipes section and keeps only the
 * successes, so one bad recipe does not stop the rest.
 */
package com.gartatro.shardlore.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * One configured shaped recipe, parsed down to plain data and checked here. Materials are kept as
 * plain strings so this stays testable with no server running.
 */
public record RecipeSpec(String key, RecipeResult result, int amount, List<String> shape,
                         Map<Character, String> ingredients) {

    /**
     * Keys are 1 to 64 characters of lowercase letters, digits, underscore, dot or hyphen, and the
     * whole key must match.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]{1,64}");

    public RecipeSpec {
        // Copying keeps the record immutable; List.copyOf also rejects null elements.
        shape = List.copyOf(shape);
        ingredients = Collections.unmodifiableMap(new LinkedHashMap<>(ingredients));
    }

    /** Parses one recipe section, or returns null with a warning written in. */
    public static RecipeSpec parse(String key, Map<String, Object> map, Predicate<String> materialExists,
                                   List<String> warnings) {
        String path = "recipes." + key;
        if (!KEY.matcher(key).matches()) {
            warnings.add(path + ": recipe key must be lowercase letters, digits, '_', '-' or '.'");
            return null;
        }
        // A disabled recipe is dropped with no warning, before its result is parsed.
        if (!Values.bool(map.get("enabled"), true)) {
            return null;
        }
        RecipeResult result = RecipeResult.parse(Values.string(map.get("result"), null), path, warnings);
        if (result == null) {
            return null;
        }
        int amount = Values.integer(map.get("amount"), 1, path + ".amount", warnings);
        // An out-of-range amount is reset to 1 rather than clamped to the nearest bound, so 100
        // becomes 1, not 64.
        if (amount < 1 || amount > 64) {
            warnings.add(path + ".amount must be 1-64; using 1");
            amount = 1;
        }

        List<String> shape = new ArrayList<>();
        for (Object row : Values.list(map.get("shape"))) {
            // Each row is taken as text via String.valueOf, so a number in the list becomes its
            // digits.
            shape.add(String.valueOf(row));
        }
        if (shape.isEmpty() || shape.size() > 3) {
            warnings.add(path + ".shape must have 1 to 3 rows");
            return null;
        }
        // Every row must match the first row's length, which gives a rectangular grid from 1x1 up
        // to 3x3. A row of only spaces passes here and is caught by the empty-shape check below.
        int width = shape.get(0).length();
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3) {
                warnings.add(path + ".shape rows must be 1 to 3 characters long: '" + row + "'");
                return null;
            }
            if (row.length() != width) {
                warnings.add(path + ".shape rows must all have the same length");
                return null;
            }
        }

        Map<Character, String> ingredients = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : Values.map(map.get("ingredients")).entrySet()) {
            if (e.getKey().length() != 1 || e.getKey().charAt(0) == ' ') {
                warnings.add(path + ".ingredients: key '" + e.getKey() + "' must be a single non-space character");
                return null;
            }
            // The material is uppercased first, so a minecraft: prefix in any case is removed:
            // 'minecraft:iron_ingot' is tested as IRON_INGOT.
            String material = String.valueOf(e.getValue()).trim().toUpperCase(Locale.ROOT);
            if (material.startsWith("MINECRAFT:")) {
                material = material.substring("MINECRAFT:".length());
            }
            if (!materialExists.test(material)) {
                warnings.add(path + ".ingredients." + e.getKey() + ": unknown item '" + e.getValue() + "'");
                return null;
            }
            ingredients.put(e.getKey().charAt(0), material);
        }

        // Every symbol in the shape needs an ingredient; ingredients the shape never uses are dropped.
        Set<Character> used = new LinkedHashSet<>();
        for (String row : shape) {
            for (char c : row.toCharArray()) {
                if (c == ' ') {
                    continue;
                }
                if (!ingredients.containsKey(c)) {
                    warnings.add(path + ".shape uses '" + c + "' but it is not listed in ingredients");
                    return null;
                }
                used.add(c);
            }
        }
        if (used.isEmpty()) {
            warnings.add(path + ".shape is empty");
            return null;
        }
        // The loop runs over a copy of the keys because entries are removed inside it; removing
        // from the live key set while iterating would throw ConcurrentModificationException.
        for (Character c : new ArrayList<>(ingredients.keySet())) {
            if (!used.contains(c)) {
                warnings.add(path + ".ingredients." + c + " is not used in the shape; ignoring it");
                ingredients.remove(c);
            }
        }
        return new RecipeSpec(key, result, amount, shape, ingredients);
    }

    /** Parses the whole {@code recipes} section, keeping the good ones and warning about the rest. */
    public static List<RecipeSpec> parseAll(Map<String, Object> recipesSection, Predicate<String> materialExists,
                                            List<String> warnings) {
        List<RecipeSpec> out = new ArrayList<>();
        recipesSection.forEach((key, raw) -> {
            // Values that are not sections get their own warning and are skipped, so parse only
            // ever receives map entries.
            if (!(raw instanceof Map)) {
                warnings.add("recipes." + key + " is not a section; skipped");
                return;
            }
            RecipeSpec spec = parse(key, Values.map(raw), materialExists, warnings);
            if (spec != null) {
                out.add(spec);
            }
        });
        return out;
    }
}
