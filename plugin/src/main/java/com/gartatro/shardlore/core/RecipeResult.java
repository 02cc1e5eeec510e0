/*
 * Reads a recipe's result text into a kind plus an optional shard id or catalyst tier. parse
 * lowercases the text, splits it at the first colon into a head and an argument, and picks the
 * kind from the head. Every rejection adds a warning under the recipe's path and returns null,
 * which RecipeSpec.parse treats as a recipe to drop.
 */
package com.gartatro.shardlore.core;

import java.util.List;
import java.util.Locale;

/**
 * What a configured recipe produces. Parsing is free of Bukkit so the result vocabulary is one
 * place to read.
 *
 * @param kind    what the recipe produces
 * @param shardId the shard id for {@link Kind#SHARD}, otherwise null
 * @param tier    the target tier for {@link Kind#CATALYST}, otherwise 1
 */
public record RecipeResult(Kind kind, String shardId, int tier) {

    public enum Kind { SHARD, UNBOUND, CATALYST, TUNING_FORK }

    /**
     * Parses a {@code result:} value: {@code shard:<id>}, {@code unbound},
     * {@code catalyst:<tier>} (2 or higher) or {@code tuning-fork}.
     *
     * @return the parsed result, or null with a written warning
     */
    public static RecipeResult parse(String raw, String path, List<String> warnings) {
        if (raw == null || raw.isBlank()) {
            warnings.add(path + ".result is missing");
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        String head = value;
        String arg = null;
        // Only the first colon splits, so shard:a:b keeps 'a:b' as the id; text without a colon
        // leaves arg null.
        int colon = value.indexOf(':');
        if (colon >= 0) {
            head = value.substring(0, colon);
            arg = value.substring(colon + 1);
        }
        switch (head) {
            case "shard" -> {
                if (arg == null || arg.isBlank()) {
                    warnings.add(path + ".result 'shard' needs an id, e.g. shard:cinderveil");
                    return null;
                }
                // The id is lowercased along with the rest of the text and is not checked against
                // known shards here.
                return new RecipeResult(Kind.SHARD, arg, 1);
            }
            case "unbound" -> {
                return new RecipeResult(Kind.UNBOUND, null, 1);
            }
            case "catalyst" -> {
                int tier;
                try {
                    // A missing argument is parsed as empty text, so it fails the same way as
                    // catalyst:abc. catalyst:1 parses but is rejected by the tier check.
                    tier = Integer.parseInt(arg == null ? "" : arg.trim());
                } catch (NumberFormatException bad) {
                    warnings.add(path + ".result 'catalyst' needs a target tier, e.g. catalyst:2");
                    return null;
                }
                if (tier < 2) {
                    warnings.add(path + ".result catalyst tier must be 2 or higher");
                    return null;
                }
                return new RecipeResult(Kind.CATALYST, null, tier);
            }
            // Both spellings of the fork are accepted. unbound and tuning-fork ignore any argument
            // after a colon, so unbound:xyz still gives UNBOUND.
            case "tuning-fork", "tuning_fork" -> {
                return new RecipeResult(Kind.TUNING_FORK, null, 1);
            }
            default -> {
                warnings.add(path + ".result '" + raw + "' is not one of shard:<id>, unbound, catalyst:<tier>, tuning-fork");
                return null;
            }
        }
    }
}
