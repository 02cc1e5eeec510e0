/*
 * Part of the plain stand-in server (not a real Paper server): Folia's scheduler that follows one
 * entity, on the same tick loop. A task for an entity that is no longer in the world is not run:
 * scheduling returns null, and a queued task runs its retired callback (if any) instead and ends.
 */
package standin.server;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class EntitySchedulerImpl implements EntityScheduler {

    private final StandinServer server;
    private final Entity entity;

    EntitySchedulerImpl(StandinServer server, Entity entity) {
        this.server = server;
        this.entity = entity;
    }

    /** Whether the entity is still in the world. */
    boolean alive() {
        return server.world().entities().contains(entity);
    }

    private ScheduledTask add(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
        Schedulers.checkEnabled(plugin);
        if (!alive()) return null;
        return new Schedulers.Folia(server.loop().scheduleEntity(plugin, t -> task.accept(new Schedulers.Folia(t)),
                delay, period, this::alive, retired));
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return add(plugin, task, retired, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        Schedulers.checkTicks("Delay", delayTicks);
        return add(plugin, task, retired, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                       long initialDelayTicks, long periodTicks) {
        Schedulers.checkTicks("Initial delay", initialDelayTicks);
        Schedulers.checkTicks("Period", periodTicks);
        return add(plugin, task, retired, initialDelayTicks, periodTicks);
    }

    /** Runs {@code run} after {@code delay} ticks unless the entity is gone; false when it already is. */
    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        return add(plugin, t -> run.run(), retired, Math.max(1, delay), 0) != null;
    }
}
