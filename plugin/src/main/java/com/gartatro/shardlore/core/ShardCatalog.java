/*
 * Indexes the configured shard definitions by id in config order and answers lookups and random
 * picks from that fixed index. parse builds definitions from the shards section and skips entries
 * that are not sections or that ShardDefinition.parse rejects; the constructor then freezes the
 * result. random draws uniformly from the enabled, non-mythic shards that pass a filter supplied
 * by the caller.
 */
package com.gartatro.shardlore.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/**
 * The immutable set of shard definitions from config. Lookups lower-case the requested id.
 */
public final class ShardCatalog {

    private final Map<String, ShardDefinition> byId;

    public ShardCatalog(Collection<ShardDefinition> shards) {
        // LinkedHashMap keeps config order for all, ids and enabledCommon; a duplicate id replaces
        // the earlier definition but keeps the earlier position.
        Map<String, ShardDefinition> m = new LinkedHashMap<>();
        for (ShardDefinition s : shards) {
            m.put(s.id(), s);
        }
        // Being unmodifiable, this map makes the views returned by all() and ids() read-only as
        // well.
        this.byId = Collections.unmodifiableMap(m);
    }

    public Optional<ShardDefinition> get(String id) {
        // A null id returns empty instead of reaching toLowerCase, and the lowered id must match a
        // stored id exactly.
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id.toLowerCase(Locale.ROOT)));
    }

    public Collection<ShardDefinition> all() {
        return byId.values();
    }

    public Set<String> ids() {
        return byId.keySet();
    }

    /** Enabled, non-mythic shards, in stable order. */
    public List<ShardDefinition> enabledCommon() {
        return byId.values().stream().filter(s -> s.enabled() && !s.mythic()).toList();
    }

    /**
     * A uniformly random enabled common shard. {@code exclude} is removed from the pool unless it
     * is the only candidate.
     */
    public Optional<ShardDefinition> random(RandomGenerator rng, String exclude) {
        return random(rng, exclude, def -> true);
    }

    public Optional<ShardDefinition> random(RandomGenerator rng, String exclude,
                                            Predicate<ShardDefinition> available) {
        List<ShardDefinition> pool = new ArrayList<>(enabledCommon());
        pool.removeIf(available.negate());
        // The exclusion runs after the availability filter and only when more than one candidate
        // remains, so a lone candidate is returned even if it is excluded. Example: pool [a, b]
        // excluding a leaves [b], while pool [a] excluding a keeps [a].
        if (pool.size() > 1 && exclude != null) {
            pool.removeIf(s -> s.id().equals(exclude));
        }
        if (pool.isEmpty()) return Optional.empty();
        // nextInt(size) picks each index from 0 to size-1 with equal chance.
        return Optional.of(pool.get(rng.nextInt(pool.size())));
    }

    /**
     * Parses the {@code shards} config section. Malformed entries are skipped with warnings.
     */
    public static ShardCatalog parse(Map<String, Object> shardsSection, List<String> warnings) {
        List<ShardDefinition> out = new ArrayList<>();
        shardsSection.forEach((id, raw) -> {
            if (!(raw instanceof Map)) {
                warnings.add("shards." + id + " is not a section; skipped");
                return;
            }
            ShardDefinition def = ShardDefinition.parse(id, Values.map(raw), warnings);
            if (def != null) out.add(def);
        });
        // The warning is recorded but an empty catalog is still returned, so callers must cope
        // with empty results from get and random.
        if (out.isEmpty()) warnings.add("No shards are configured; the plugin will do nothing useful");
        return new ShardCatalog(out);
    }
}
