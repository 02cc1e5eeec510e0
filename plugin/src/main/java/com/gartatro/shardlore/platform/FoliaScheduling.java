/*
 * Implements the scheduling surface for Folia, where each task runs on the scheduler that owns its
 * work. Server-wide work goes to the global region scheduler and background work to the async
 * scheduler. Entity and player work goes to that entity's own scheduler, which follows it across
 * regions. Delays and periods are raised to at least one tick before they are passed to any Folia
 * scheduler.
 */
package com.gartatro.shardlore.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

final class FoliaScheduling implements Scheduling {

    private final Plugin plugin;

    FoliaScheduling(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean folia() {
        return true;
    }

    @Override
    public TaskHandle globalTimer(Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, t -> task.run(), Platform.atLeastOneTick(delayTicks), Platform.atLeastOneTick(periodTicks));
        // Cancelling the returned handle cancels the ScheduledTask.
        return scheduled::cancel;
    }

    @Override
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public void onGlobal(Runnable task) {
        // Running inline on the global tick thread avoids a one-tick wait. Any other thread queues
        // the task.
        if (Bukkit.isGlobalTickThread()) task.run(); else global(task);
    }

    @Override
    public TaskHandle entityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks) {
        // The null retired callback means nothing runs if the entity is removed before the task
        // fires.
        ScheduledTask scheduled = entity.getScheduler().runAtFixedRate(
                plugin, t -> task.run(), null, Platform.atLeastOneTick(delayTicks), Platform.atLeastOneTick(periodTicks));
        // null when the entity is already retired.
        return scheduled == null ? TaskHandle.NONE : scheduled::cancel;
    }

    @Override
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        // The result is not kept, so a skip caused by a retired entity goes unnoticed.
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, Platform.atLeastOneTick(delayTicks));
    }

    @Override
    public void onEntity(Entity entity, Runnable task) {
        // Running inline is allowed only when the current region owns the entity. Otherwise the
        // entity's scheduler takes the task.
        if (Bukkit.isOwnedByCurrentRegion(entity)) {
            task.run();
        } else {
            entity.getScheduler().run(plugin, t -> task.run(), null);
        }
    }

    @Override
    public void forEachPlayer(Consumer<Player> action) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each action is queued on that player's own scheduler, so it runs after this method
            // returns, in no set order across players.
            player.getScheduler().run(plugin, t -> action.accept(player), null);
        }
    }

    @Override
    public boolean teleport(Player player, Location to) {
        // Returns true straight away. The outcome of the async teleport is not awaited.
        player.teleportAsync(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
        return true;
    }
}
