/*
 * Always hands back a new LiteEdition bound to the given plugin; no other edition is chosen.
 */
package com.gartatro.shardlore.edition;

import com.gartatro.shardlore.ShardlorePlugin;

/**
 * Picks which {@link Edition} the plugin runs on.
 */
public final class Flavour {

    private Flavour() {
    }

    public static Edition create(final ShardlorePlugin plugin) {
        return new LiteEdition(plugin);
    }
}
