/* Stand-in for the Paper server API: any entity in a world (implemented by the stand-in server). */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    /** A copy: changing it does not move the entity. */
    Location getLocation();
    World getWorld();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    double getHeight();
    int getFireTicks();
    void setFireTicks(int ticks);
    boolean isDead();
    boolean isInvulnerable();
    /** Whether a plugin tagged the entity with this metadata key (e.g. "NPC"). */
    boolean hasMetadata(String key);
    /** Moves the entity now; false when the move was refused. */
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
    default CompletableFuture<Boolean> teleportAsync(Location location) {
        return teleportAsync(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
    /** The Folia scheduler that follows this entity. */
    EntityScheduler getScheduler();
}
