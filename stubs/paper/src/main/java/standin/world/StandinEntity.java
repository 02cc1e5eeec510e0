/*
 * Part of the plain stand-in server (not a real Paper server): the common body of every entity in
 * the stand-in world: a name, a position with a look direction (yaw, pitch), a velocity that stays
 * as set (there is no physics), a bounding box of the entity's width and height standing on its
 * position, fire ticks, invulnerability, metadata tags (such as "NPC") and a Folia scheduler.
 */
package standin.world;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import standin.server.StandinServer;

public abstract class StandinEntity implements Entity {

    protected final StandinWorld world;
    private final String name;
    private final UUID uuid;
    private final double width, height;
    private double x, y, z;
    private float yaw, pitch;
    private Vector velocity = new Vector();
    private int fireTicks;
    private boolean invulnerable;
    private final Set<String> metadata = ConcurrentHashMap.newKeySet();

    protected StandinEntity(StandinWorld world, String name, UUID uuid, double width, double height) {
        this.world = world;
        this.name = name;
        this.uuid = uuid;
        this.width = width;
        this.height = height;
        Location spawn = world.getSpawnLocation();
        moveTo(spawn);
    }

    /** The entity's name: a player's name, or the mob's unique name such as zombie1. */
    public String getName() { return name; }

    /** The kind shown in status lines (player, zombie, wolf, armor_stand, item). */
    public abstract String kind();

    @Override public UUID getUniqueId() { return uuid; }
    @Override public World getWorld() { return world; }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    /** Sets position and facing without events (the console and the server use it). */
    public void moveTo(Location to) {
        x = to.getX();
        y = to.getY();
        z = to.getZ();
        yaw = to.getYaw();
        pitch = to.getPitch();
    }

    public void look(float newYaw, float newPitch) {
        yaw = newYaw;
        pitch = Math.max(-90f, Math.min(90f, newPitch));
    }

    @Override public Vector getVelocity() { return velocity.clone(); }

    @Override
    public void setVelocity(Vector v) {
        if (!Double.isFinite(v.getX()) || !Double.isFinite(v.getY()) || !Double.isFinite(v.getZ())) {
            throw new IllegalArgumentException("Velocity is not finite: " + v);
        }
        velocity = v.clone();
    }

    @Override public double getHeight() { return height; }

    /** The box the entity fills: width wide, centred on x and z, from its feet up to its height. */
    public BoundingBox getBoundingBox() {
        double half = width / 2;
        return new BoundingBox(x - half, y, z - half, x + half, y + height, z + half);
    }

    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = Math.max(0, ticks); }

    @Override public boolean isDead() { return !world.entities().contains(this); }
    /** In the world and not dead. */

    @Override public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean value) { invulnerable = value; }

    @Override public boolean hasMetadata(String key) { return metadata.contains(key); }
    /** Tags the entity (the stand-in keeps only the key, e.g. "NPC"). */
    public void setMetadata(String key) { metadata.add(key); }
    public void removeMetadata(String key) { metadata.remove(key); }
    public Set<String> metadataKeys() { return Set.copyOf(metadata); }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (location == null) throw new IllegalArgumentException("location");
        if (location.getWorld() != null && location.getWorld() != world) return false;
        moveTo(location);
        return true;
    }

    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Completes at once: the stand-in has no chunks to load. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(location, cause));
    }

    @Override
    public EntityScheduler getScheduler() {
        return StandinServer.get().entityScheduler(this);
    }

    /** One server tick: the fire burns down. Living entities do more. */
    void tick() {
        if (fireTicks > 0) fireTicks--;
    }

    @Override
    public String toString() {
        return kind() + "(" + name + ")";
    }
}
