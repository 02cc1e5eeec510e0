/*
 * Names the actions that can run when a bearer's resonance hits zero, and parses the configured
 * list of them into an EnumSet.
 */
package com.gartatro.shardlore.core;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** What happens the moment a bearer's resonance reaches zero. */
public enum ZeroAction {
  LOCK_POWERS,
  DROP_SHARD,
  RESET_TIER,
  SPECTATOR,
  RUN_COMMANDS;

  /**
   * Parses the {@code resonance.at-zero} list, warning on unknown entries. An empty set is valid.
   */
  public static Set<ZeroAction> parse(Collection<?> raw, List<String> warnings) {
    Set<ZeroAction> out = EnumSet.noneOf(ZeroAction.class);
    if (raw == null) {
      return out;
    }
    for (Object o : raw) {
      // Entries are trimmed and upper-cased, and dashes become underscores, so 'drop-shard'
      // matches DROP_SHARD; duplicates collapse in the set.
      String name = String.valueOf(o).trim().toUpperCase(Locale.ROOT).replace('-', '_');
      try {
        out.add(valueOf(name));
      } catch (IllegalArgumentException ex) {
        warnings.add("Unknown resonance.at-zero action '" + o
            + "' (valid: LOCK_POWERS, DROP_SHARD, RESET_TIER, SPECTATOR, RUN_COMMANDS)");
      }
    }
    return out;
  }
}
