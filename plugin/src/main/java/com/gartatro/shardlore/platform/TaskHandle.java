/*
 * One handle type for cancelling a task. NONE stands for a task that was never scheduled, so
 * cancelling it does nothing.
 */
package com.gartatro.shardlore.platform;

/** A cancellable scheduled task, so callers have one type instead of Bukkit's or Folia's. */
@FunctionalInterface
public interface TaskHandle {

    void cancel();

    /** Never-running task for work that was skipped (e.g. the entity is already retired). */
    TaskHandle NONE = () -> { };
}
