/* Stand-in for the Paper server API: a player the server knows, online or not (implemented by the stand-in server). */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** May be null when the server never learnt the name. */
    String getName();
    boolean hasPlayedBefore();
    boolean isOnline();
}
