/*
 * Converts untyped values from a hand-edited config into typed ones and always returns something
 * usable: bad input yields the caller's default plus a warning that names the config path. integer
 * and number accept both parsed numbers and numeric text, and bool accepts a few textual forms.
 * list and map turn absent or wrong-typed values into empty collections, and numbers combines list
 * and number to read per-position arrays.
 */
package com.gartatro.shardlore.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Forgiving coercion helpers for hand-edited configuration. Problems become warnings and the
 * default: numeric strings are accepted, while non-whole numbers for whole-number fields are
 * rejected.
 */
public final class Values {

    private Values() {
    }

    /**
     * A whole number; rejects a non-whole number instead of silently truncating it.
     */
    public static int integer(Object raw, int def, String path, List<String> warnings) {
        if (raw == null) return def;
        // A whole double such as 3.0 returns 3, while 3.5 fails this test and then fails parseInt,
        // which produces a warning. A long beyond int range also fails here because intValue
        // wraps, and parseInt then rejects it.
        if (raw instanceof Number n && n.doubleValue() == n.intValue()) return n.intValue();
        try {
            return Integer.parseInt(String.valueOf(raw).trim());   // "3" loads like YAML would read 3
        } catch (NumberFormatException ex) {
            warnings.add(path + ": '" + raw + "' is not a whole number, using " + def);
            return def;
        }
    }

    /**
     * A number; rejects non-finite values (NaN/Infinity)
     * so they never reach a scaling computation.
     */
    public static double number(Object raw, double def, String path, List<String> warnings) {
        if (raw == null) return def;
        try {
            double value = raw instanceof Number n
                    ? n.doubleValue() : Double.parseDouble(String.valueOf(raw).trim());
            // NaN and infinities, whether given as numbers or as text such as "NaN", fall through
            // to the warning below.
            if (Double.isFinite(value)) return value;
        } catch (NumberFormatException ignored) {
            // falls through to the default-plus-warning path
        }
        warnings.add(path + ": '" + raw + "' is not a finite number, using " + def);
        return def;
    }

    /** Lenient boolean: YAML booleans plus common textual forms. */
    public static boolean bool(Object raw, boolean def) {
        if (raw instanceof Boolean b) return b;
        if (raw == null) return def;
        String s = String.valueOf(raw).trim();
        // Any text other than these forms returns the default without a warning.
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0")) return false;
        return def;
    }

    public static String string(Object raw, String def) {
        // Non-string values are converted to text; for example 5 becomes "5".
        return raw == null ? def : String.valueOf(raw);
    }

    /** Null-proof list view: a missing value is the empty list, a scalar a one-item list, and null items are dropped. */
    public static List<?> list(Object raw) {
        // Both branches return unmodifiable lists.
        if (raw instanceof Collection<?> c) return c.stream().filter(Objects::nonNull).toList();
        if (raw == null) return List.of();
        return List.of(raw);
    }

    /** A config sub-section, or an empty map when absent/not a map. */
    public static Map<String, Object> map(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Keys are turned into strings, so two keys with the same text keep the later value.
            // Only the top level is copied into a fresh mutable map, and nested values stay shared
            // with the input.
            m.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
        // Map.of() is immutable, so a caller cannot write into a section that was absent.
        return Map.of();
    }

    /**
     * Parses a list of numbers, substituting warned defaults position by position; a bare scalar
     * counts as one entry. Positions beyond the default's length fall back to 1.0, and an empty
     * list yields a copy of the default.
     */
    public static double[] numbers(Object raw, double[] def, String path, List<String> warnings) {
        List<?> list = list(raw);
        if (list.isEmpty()) return def.clone();
        double[] out = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Example: default [1.0, 2.0] and raw [3, "x", 5] give [3.0, 2.0, 5.0] with one
            // warning for index 1; the 1.0 fallback only shows if a third entry is unreadable.
            out[i] = number(list.get(i), i < def.length ? def[i] : 1.0,
                    path + "[" + i + "]", warnings);
        }
        return out;
    }
}
