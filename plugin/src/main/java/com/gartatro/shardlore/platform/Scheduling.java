/*
 * Defines one set of scheduling calls for the whole plugin, so callers never branch on the
 * platform. create picks the implementation once, from Platform's cached detection. The interface
 * covers global timers and one-shot tasks, async work, work tied to one entity, visits to every
 * player, and teleports.
 */
package com.gartatro.shardlore.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's scheduling surface, with one implementation for Paper and one for Folia.
 */
public interface Scheduling {

    static Scheduling create(Plugin plugin) {
        return Platform.isFolia() ? new FoliaScheduling(plugin) : new PaperScheduling(plugin);
    }

    /**
     * True only for the Folia implementation.
     */
    boolean folia();

    /** A repeating task on the global region (Paper: the main thread scheduler). */
    TaskHandle globalTimer(Runnable task, long delayTicks, long periodTicks);

    /** A one-shot task on the global region. */
    void global(Runnable task);

    /**
     * Runs the task off the game thread, on Folia's async scheduler or Bukkit's async task runner.
     */
    void async(Runnable task);

    /** Runs {@code task} immediately if already on the global region, otherwise queues it there. */
    void onGlobal(Runnable task);

    /**
     * A repeating entity task. A no-op handle when the entity is already retired on Folia.
     */
    TaskHandle entityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks);

    /** A one-shot entity task. On Folia, skipped when the entity is already retired. */
    void entityLater(Entity entity, Runnable task, long delayTicks);

    /** Runs {@code task} immediately if this entity's region owns the current thread, otherwise queues it there. */
    void onEntity(Entity entity, Runnable task);

    /** Visits every online player on their own region thread (or inline on Paper). */
    void forEachPlayer(Consumer<Player> action);

    /** Teleports immediately on Paper, off-tick via {@code teleportAsync} on Folia. */
    boolean teleport(Player player, Location to);
}
