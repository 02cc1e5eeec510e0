package com.gartatro.shardlore.item;

/** The four special items the plugin hands out and recognises. */
public enum ItemKind {
    /** A shard item. Carries a shard id and a tier. */
    SHARD,
    /** The unbound shard. */
    UNBOUND,
    /** Tier catalyst. */
    CATALYST,
    /** Tuning fork. */
    TUNING_FORK
}
