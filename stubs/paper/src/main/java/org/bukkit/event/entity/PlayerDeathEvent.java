/* Stand-in for the Paper server API: a player died; the drops list is live and may be changed. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event implements Cancellable {
    private final Player player;
    private final List<ItemStack> drops;
    private boolean cancelled;

    /** drops must be mutable; the server drops what it holds after the event. */
    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        this.player = player;
        this.drops = drops;
    }

    public Player getEntity() { return player; }
    public Player getPlayer() { return player; }
    public List<ItemStack> getDrops() { return drops; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
