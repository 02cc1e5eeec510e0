/* Stand-in for the Paper server API: an armor stand, never a target (implemented by the stand-in server). */
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
