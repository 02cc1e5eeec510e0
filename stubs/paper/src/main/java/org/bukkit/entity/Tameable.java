/* Stand-in for the Paper server API: a creature that a player can own (implemented by the stand-in server). */
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends LivingEntity {
    /** Null when untamed. */
    UUID getOwnerUniqueId();
}
