/* Stand-in for the Paper server API: an event whose action can be cancelled. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
