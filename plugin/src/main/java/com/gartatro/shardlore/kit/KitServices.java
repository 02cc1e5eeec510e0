/*
 * Bundles the plugin, targeting, cooldowns and scheduling that kits use. It wraps the Scheduling
 * seam for repeated, delayed and teleport work tied to an entity.
 */
package com.gartatro.shardlore.kit;

import com.gartatro.shardlore.core.CooldownTracker;
import com.gartatro.shardlore.platform.RepeatingStep;
import com.gartatro.shardlore.platform.Scheduling;
import com.gartatro.shardlore.platform.TaskHandle;

import java.util.function.IntConsumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Engine services handed to every kit activation. Bundling them keeps {@link ShardKit#cast}'s
 * signature stable as the toolbox grows. Scheduling goes through the {@link Scheduling} seam.
 */
public record KitServices(Plugin plugin, Targeting targeting, CooldownTracker cooldowns, Scheduling scheduling) {

    /**
     * Runs {@code step} on the anchor's scheduler up to {@code times} times, {@code period} ticks
     * apart, starting immediately. Cancels itself after the last step or if a step throws.
     */
    public void repeat(Entity anchor, int period, int times, IntConsumer step) {
        // RepeatingStep counts the calls. If it reports done from the start, no task is ever
        // scheduled.
        RepeatingStep steps = new RepeatingStep(times, step);
        if (steps.done()) return;
        // A one-element array lets the task body reach the handle, which exists only after
        // entityTimer returns. It starts as NONE.
        TaskHandle[] handle = {TaskHandle.NONE};
        // The timer starts with delay 0 and repeats every period ticks; a period of 0 or below is
        // raised to 1.
        handle[0] = scheduling.entityTimer(anchor, () -> {
            final boolean more;
            try {
                more = steps.runNext();
            } catch (RuntimeException ex) {
                handle[0].cancel();
                throw ex;
            }
            // Once runNext reports no further steps, the timer cancels itself.
            if (!more) handle[0].cancel();
        }, 0L, Math.max(1, period));
    }

    /** A task on the anchor's scheduler, to run once after {@code delayTicks} (at least 1). */
    public void later(Entity anchor, int delayTicks, Runnable task) {
        // A delay of 0 or below is raised to one tick.
        scheduling.entityLater(anchor, task, Math.max(1, delayTicks));
    }

    /** Moves the player through the scheduling seam. */
    public boolean teleport(Player player, Location to) {
        return scheduling.teleport(player, to);
    }
}
