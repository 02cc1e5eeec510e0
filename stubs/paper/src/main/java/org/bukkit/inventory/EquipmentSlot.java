/* Stand-in for the Paper server API: the slots an item can be held or worn in. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
