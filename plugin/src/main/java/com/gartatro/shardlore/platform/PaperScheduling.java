/*
 * Implements the scheduling surface for Paper, where there is a single main thread and every task
 * goes to the Bukkit scheduler. The entity argument is ignored, and entity timers are plain
 * main-thread timers. Anything that Folia would run on the region owning an entity runs inline
 * here, which makes this the simple counterpart to the Folia version.
 */
package com.gartatro.shardlore.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class PaperScheduling implements Scheduling {

    private final Plugin plugin;

    PaperScheduling(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean folia() {
        return false;
    }

    @Override
    public TaskHandle globalTimer(Runnable task, long delayTicks, long periodTicks) {
        // Cancelling the returned handle cancels the BukkitTask.
        BukkitTask scheduled = plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    @Override
    public void global(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    @Override
    public void async(Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void onGlobal(Runnable task) {
        // Inline on the main thread, queued for the next tick from any other thread.
        if (plugin.getServer().isPrimaryThread()) task.run(); else global(task);
    }

    @Override
    public TaskHandle entityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks) {
        // Paper has no entity scheduler here, so this is a plain main-thread timer.
        BukkitTask scheduled = plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    @Override
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        // Only this method raises the delay to at least one tick. The timers pass their values on
        // unchanged.
        plugin.getServer().getScheduler().runTaskLater(plugin, task, Platform.atLeastOneTick(delayTicks));
    }

    @Override
    public void onEntity(Entity entity, Runnable task) {
        task.run();   // single region: everything is the main thread
    }

    @Override
    public void forEachPlayer(Consumer<Player> action) {
        // Runs synchronously in the caller's thread, in iteration order.
        for (Player player : plugin.getServer().getOnlinePlayers()) action.accept(player);
    }

    @Override
    public boolean teleport(Player player, Location to) {
        // Unlike the Folia version, this returns whether the teleport actually happened.
        return player.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
}
