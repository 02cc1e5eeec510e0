/* Stand-in for the Paper server API: a player clicks with a hand, in the air or on a block. The use of the held item and of the clicked block can be denied separately; cancelling denies both. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Event.Result useItem = Event.Result.DEFAULT;
    private Event.Result useBlock;

    /** item and clickedBlock may be null; hand is null for PHYSICAL. */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        this.useBlock = clickedBlock == null ? Event.Result.DEFAULT : Event.Result.ALLOW;
    }

    public Action getAction() { return action; }
    /** The stack in the hand itself (not a copy), or null. */
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public EquipmentSlot getHand() { return hand; }
    public Event.Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Event.Result result) { useItem = result; }
    public Event.Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Event.Result result) { useBlock = result; }

    /** True when the clicked block's use is denied. */
    @Override public boolean isCancelled() { return useBlock == Event.Result.DENY; }

    /** true denies both uses; false lifts any denial back to DEFAULT. */
    @Override public void setCancelled(boolean cancel) {
        if (cancel) {
            useItem = Event.Result.DENY;
            useBlock = Event.Result.DENY;
        } else {
            if (useItem == Event.Result.DENY) useItem = Event.Result.DEFAULT;
            if (useBlock == Event.Result.DENY) useBlock = Event.Result.DEFAULT;
        }
    }
}
