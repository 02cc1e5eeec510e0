/*
 * Lists the raw player input combinations that bindings can map to slots.
 */
package com.gartatro.shardlore.core;

/** What raw player action initiated an ability — independent of which ability it maps to. */
public enum TriggerType {
  SNEAK_SWAP_HAND,
  SNEAK_RIGHT_CLICK_AIR,
  SNEAK_LEFT_CLICK_AIR,
  DOUBLE_SNEAK
}
