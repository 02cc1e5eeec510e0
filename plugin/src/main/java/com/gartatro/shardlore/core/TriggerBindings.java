/*
 * Maps each raw player trigger to the ability slot it fires. The map comes either from fixed
 * defaults or from a config section read by parse, which normalizes names and adds bad entries to
 * the caller's warnings list. parse falls back to the defaults only when neither slot key is
 * present. Lookups run both ways over one EnumMap: slotFor by trigger, and triggersFor by scanning
 * for a slot.
 */
package com.gartatro.shardlore.core;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Resolves which {@link AbilitySlot} a given {@link TriggerType} activates. Constructed from a
 * parsed bindings map.
 */
public final class TriggerBindings {

  /**
   * Holds at most one slot per trigger; as an EnumMap it iterates in TriggerType declaration
   * order.
   */
  private final Map<TriggerType, AbilitySlot> bindings;

  private TriggerBindings(Map<TriggerType, AbilitySlot> bindings) {
    this.bindings = bindings;
  }

  /** Which slot this trigger fires, or empty if unbound. */
  public Optional<AbilitySlot> slotFor(TriggerType trigger) {
    return Optional.ofNullable(bindings.get(trigger));
  }

  /** Triggers that activate this slot. */
  public List<TriggerType> triggersFor(AbilitySlot slot) {
    // Scans every entry and returns an unmodifiable list in enum order, which is empty when
    // nothing binds the slot.
    return bindings.entrySet().stream()
        .filter(e -> e.getValue() == slot)
        .map(Map.Entry::getKey)
        .toList();
  }

  /** Default bindings: sneak + swap hand and sneak + right click = primary, the rest = secondary. */
  public static TriggerBindings defaults() {
    Map<TriggerType, AbilitySlot> m = new EnumMap<>(TriggerType.class);
    m.put(TriggerType.SNEAK_SWAP_HAND, AbilitySlot.PRIMARY);
    m.put(TriggerType.SNEAK_RIGHT_CLICK_AIR, AbilitySlot.PRIMARY);
    m.put(TriggerType.SNEAK_LEFT_CLICK_AIR, AbilitySlot.SECONDARY);
    m.put(TriggerType.DOUBLE_SNEAK, AbilitySlot.SECONDARY);
    return new TriggerBindings(m);
  }

  /**
   * Parses a {@code controls:} config section mapping {@code primary}/{@code secondary} to a list
   * of trigger names. If neither key is present, returns the defaults.
   *
   * @param warnings accumulates validation messages
   */
  public static TriggerBindings parse(Map<String, Object> controls, List<String> warnings) {
    // If only one key is present, the other slot simply gets no triggers; the defaults are not
    // merged in.
    if (controls == null || (!controls.containsKey("primary") && !controls.containsKey("secondary"))) {
      return defaults();
    }
    Map<TriggerType, AbilitySlot> m = new EnumMap<>(TriggerType.class);
    // Primary is read first, so with putIfAbsent a trigger listed under both keys stays bound to
    // primary.
    for (AbilitySlot slot : new AbilitySlot[] {AbilitySlot.PRIMARY, AbilitySlot.SECONDARY}) {
      for (Object o : Values.list(controls.get(slot.key()))) {
        // For example, ' sneak-left-click-air ' becomes SNEAK_LEFT_CLICK_AIR.
        String name = String.valueOf(o).trim().toUpperCase(Locale.ROOT).replace('-', '_');
        TriggerType t;
        try {
          t = TriggerType.valueOf(name);
        } catch (IllegalArgumentException ex) {
          warnings.add("controls." + slot.key() + ": unknown trigger '" + o + "'");
          continue;
        }
        AbilitySlot existing = m.putIfAbsent(t, slot);
        // A repeat inside the same slot gives existing == slot and is dropped without a warning.
        if (existing != null && existing != slot) {
          warnings.add("controls: " + t + " is bound to both primary and secondary; keeping "
              + existing.key());
        }
      }
    }
    return new TriggerBindings(m);
  }
}
