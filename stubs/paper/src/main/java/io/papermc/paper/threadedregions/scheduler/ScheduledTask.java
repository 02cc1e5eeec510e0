/* Stand-in for the Paper server API: a task queued on a Folia scheduler (implemented by the stand-in server). */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
