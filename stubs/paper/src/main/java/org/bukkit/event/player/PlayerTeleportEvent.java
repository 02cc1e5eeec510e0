/* Stand-in for the Paper server API: a player is about to be teleported, and why; cancellable. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A cancellable pending teleport; unlike Paper, this stub has no setTo, so listeners cannot change
 * the destination.
 */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location from, to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public TeleportCause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public enum TeleportCause { PLUGIN, COMMAND, UNKNOWN }
}
