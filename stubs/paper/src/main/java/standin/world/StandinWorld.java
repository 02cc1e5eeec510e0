/*
 * Part of the plain stand-in server (not a real Paper server): the one world. It has no blocks, so
 * block ray traces find nothing; it holds the entities (players and spawned mobs) for searches and
 * entity ray traces, the items dropped on the ground, and runs the world tick: entities' fire,
 * effects and no-damage ticks, then one summary line of the particles and sounds of that tick.
 */
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.server.Output;

public final class StandinWorld implements World {

    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<DroppedItem> drops = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> nameCounters = new LinkedHashMap<>();
    private final Map<String, Integer> particles = new LinkedHashMap<>();
    private final List<String> sounds = new ArrayList<>();

    public StandinWorld(String name) {
        this.name = name;
    }

    @Override public String getName() { return name; }

    /** Where players join and respawn: 0, 64, 0, looking along +z. */
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    // ---- entities ---------------------------------------------------------

    /** The live list (players and mobs; not the dropped items). */
    public List<Entity> entities() { return entities; }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** A player or mob by name (any case) or UUID, or null. */
    public Entity find(String nameOrUuid) {
        for (Entity e : entities) {
            if (e instanceof StandinEntity se && se.getName().equalsIgnoreCase(nameOrUuid)) return e;
            if (e.getUniqueId().toString().equalsIgnoreCase(nameOrUuid)) return e;
        }
        return null;
    }

    /** The next free default name for a kind: zombie1, zombie2, ... */
    synchronized String nextName(String kind) {
        AtomicInteger n = nameCounters.computeIfAbsent(kind, k -> new AtomicInteger());
        String candidate;
        do {
            candidate = kind + n.incrementAndGet();
        } while (find(candidate) != null);
        return candidate;
    }

    /** Spawns zombie, wolf or armor_stand (name null for a default one) at the location. */
    public StandinEntity spawn(String kind, String entityName, Location at) {
        String k = kind.toLowerCase(Locale.ROOT);
        String n = entityName != null ? entityName : nextName(k);
        if (find(n) != null) throw new IllegalArgumentException("There is already an entity named " + n);
        StandinEntity e = switch (k) {
            case "zombie" -> new StandinMob(this, "zombie", n, 0.6, 1.95, 20.0);
            case "wolf" -> new StandinWolf(this, n);
            case "armor_stand" -> new StandinArmorStand(this, n);
            default -> throw new IllegalArgumentException("Cannot spawn " + kind + " (zombie, wolf, armor_stand)");
        };
        e.moveTo(at);
        addEntity(e);
        return e;
    }

    // ---- searches ---------------------------------------------------------

    private static BoundingBox boxOf(Entity e) {
        if (e instanceof StandinEntity se) return se.getBoundingBox();
        Location l = e.getLocation();
        return new BoundingBox(l.getX() - 0.3, l.getY(), l.getZ() - 0.3, l.getX() + 0.3, l.getY() + e.getHeight(), l.getZ() + 0.3);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(BoundingBox.of(location.toVector(), x, y, z));
    }

    /** Entities whose box overlaps this one. */
    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        return getNearbyEntities(box, null);
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (boxOf(e).overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    /** The nearest entity whose box, grown by raySize, the ray enters within maxDistance and the filter accepts. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
                                           Predicate<? super Entity> filter) {
        if (direction.lengthSquared() < 1.0e-12 || !(maxDistance > 0)) return null;
        Vector from = start.toVector();
        RayTraceResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity e : entities) {
            if (filter != null && !filter.test(e)) continue;
            RayTraceResult hit = boxOf(e).expand(raySize).rayTrace(from, direction, maxDistance);
            if (hit == null) continue;
            double d = hit.getHitPosition().distanceSquared(from);
            if (d < bestDistance) {
                bestDistance = d;
                best = new RayTraceResult(hit.getHitPosition(), e, null);
            }
        }
        return best;
    }

    /** There are no blocks: always null. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        return null;
    }

    /** The nearer of the block hit (never one here) and the entity hit. */
    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
                                   boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult block = rayTraceBlocks(start, direction, maxDistance, fluids, ignorePassableBlocks);
        RayTraceResult entity = rayTraceEntities(start, direction, maxDistance, raySize, filter);
        if (block == null) return entity;
        if (entity == null) return block;
        Vector from = start.toVector();
        return entity.getHitPosition().distanceSquared(from) < block.getHitPosition().distanceSquared(from) ? entity : block;
    }

    // ---- items on the ground ----------------------------------------------

    /** Keeps the stack (a copy) on the ground at the location. */
    @Override
    public Entity dropItemNaturally(Location location, ItemStack item) {
        if (item == null || item.isEmpty()) throw new IllegalArgumentException("Cannot drop an empty item");
        DroppedItem drop = new DroppedItem(this, nextName("item"), item.clone(), location);
        drops.add(drop);
        return drop;
    }

    public List<DroppedItem> drops() { return drops; }

    public void clearDrops() {
        drops.forEach(DroppedItem::markRemoved);
        drops.clear();
    }

    // ---- particles and sounds ---------------------------------------------

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    /** Counted for the tick's summary line (a count of 0 is one particle). */
    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        if (particle == Particle.DUST && !(data instanceof Particle.DustOptions)) {
            throw new IllegalArgumentException("DUST needs Particle.DustOptions as its data, got " + data);
        }
        synchronized (particles) {
            particles.merge(particle.name(), Math.max(1, count), Integer::sum);
        }
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        synchronized (particles) {
            sounds.add(sound.name());
        }
    }

    /** Prints what was spawned and played since the last call, in one line, if anything. */
    void flushEffects() {
        String line;
        synchronized (particles) {
            if (particles.isEmpty() && sounds.isEmpty()) return;
            List<String> parts = new ArrayList<>();
            particles.forEach((p, n) -> parts.add(p + " x" + n));
            line = "[fx] " + String.join(", ", parts)
                    + (sounds.isEmpty() ? "" : (parts.isEmpty() ? "" : "; ") + "sound " + String.join(", ", sounds));
            particles.clear();
            sounds.clear();
        }
        Output.line(line);
    }

    // ---- the tick ---------------------------------------------------------

    /** Called by the server once per tick on the main thread. */
    public void tick() {
        for (Entity e : entities) {
            if (e instanceof StandinEntity se) se.tick();
        }
        flushEffects();
    }

    /** A world event line: "[world] text". */
    void line(String text) {
        Output.line("[world] " + text);
    }

    @Override public String toString() { return "StandinWorld(" + name + ")"; }
}
