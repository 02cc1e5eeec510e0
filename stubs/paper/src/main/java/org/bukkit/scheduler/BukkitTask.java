/* Stand-in for the Paper server API: a task queued on the BukkitScheduler (implemented by the stand-in server). */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
