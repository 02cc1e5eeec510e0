/*
 * Part of the plain stand-in server (not a real Paper server): the schedulers the plugin sees, all
 * on the one tick loop. Paper's BukkitScheduler (ticks; refused in Folia mode, as Folia does), and
 * Folia's global region and async schedulers (delays and periods must be at least one tick). A
 * plugin that is not enabled may not schedule anything.
 */
package standin.server;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Schedulers {

    private Schedulers() {
    }

    /** A task on the BukkitScheduler. */
    static final class Bukkit implements BukkitTask {
        final TickLoop.Task task;

        Bukkit(TickLoop.Task task) {
            this.task = task;
        }

        @Override public void cancel() { task.cancel(); }
        @Override public String toString() { return "BukkitTask#" + task.id; }
    }

    /** A task on a Folia scheduler. */
    static final class Folia implements ScheduledTask {
        final TickLoop.Task task;

        Folia(TickLoop.Task task) {
            this.task = task;
        }

        @Override public void cancel() {
            if (task != null) task.cancel();
        }

        @Override public String toString() { return "ScheduledTask#" + (task == null ? "async" : task.id); }
    }

    /**
     * A disabled plugin gets IllegalStateException here, where Bukkit and Folia throw
     * IllegalPluginAccessException, so a catch written for that type does not see it.
     */
    static void checkEnabled(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
    }

    static void checkTicks(String what, long ticks) {
        if (ticks < 1) throw new IllegalArgumentException(what + " ticks may not be < 1, got " + ticks);
    }

    static BukkitScheduler bukkit(TickLoop loop, boolean folia) {
        return new BukkitScheduler() {
            private BukkitTask add(Plugin plugin, Runnable task, long delay, long period, boolean async) {
                if (folia) throw new UnsupportedOperationException("The BukkitScheduler is not available on Folia; use the region schedulers");
                checkEnabled(plugin);
                if (task == null) throw new IllegalArgumentException("Task cannot be null");
                long p = period == 0 ? 1 : Math.max(0, period);
                return new Bukkit(loop.schedule(plugin, t -> task.run(), delay, p, async));
            }

            @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }
            @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, false); }
            @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period, false); }
            @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }
        };
    }

    static GlobalRegionScheduler global(TickLoop loop) {
        return new GlobalRegionScheduler() {
            @Override
            public void execute(Plugin plugin, Runnable task) {
                checkEnabled(plugin);
                loop.schedule(plugin, t -> task.run(), 1, 0, false);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
                checkEnabled(plugin);
                checkTicks("Initial delay", initialDelayTicks);
                checkTicks("Period", periodTicks);
                // Each run hands the task a fresh wrapper of the tick task rather than the handle
                // returned here, where Folia passes the same ScheduledTask object every time.
                return new Folia(loop.schedule(plugin, t -> task.accept(new Folia(t)), initialDelayTicks, periodTicks, false));
            }
        };
    }

    static AsyncScheduler async(TickLoop loop) {
        return (plugin, task) -> {
            checkEnabled(plugin);
            // This handle holds no tick task, so its cancel does nothing, whereas Folia's cancel
            // can stop a task that has not yet begun.
            Folia handle = new Folia(null);
            loop.runAsyncNow(() -> task.accept(handle));
            return handle;
        };
    }
}
