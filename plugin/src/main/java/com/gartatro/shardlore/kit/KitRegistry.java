/*
 * Maps shard ids to kit implementations, keeping the order the kits were supplied in, and answers
 * lookups by id.
 */
package com.gartatro.shardlore.kit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Read-only lookup of the registered kits. */
public final class KitRegistry {

    private final Map<String, ShardKit> kits = new LinkedHashMap<>();

    public KitRegistry(List<ShardKit> available) {
        // A repeated id keeps the later kit, but in the position where that id first appeared.
        for (ShardKit kit : available) kits.put(kit.shardId(), kit);
    }

    public Optional<ShardKit> get(String shardId) {
        // A null id gives an empty result without touching the map.
        return Optional.ofNullable(shardId == null ? null : kits.get(shardId));
    }

    /**
     * The values come in registration order.
     */
    public Collection<ShardKit> all() { return kits.values(); }

    public boolean has(String shardId) { return kits.containsKey(shardId); }
}
