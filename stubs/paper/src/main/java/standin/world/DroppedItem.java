/*
 * Part of the plain stand-in server (not a real Paper server): an item lying on the ground, as
 * dropItemNaturally and deaths leave them. The world keeps these in its drop list (shown by the
 * console's "drops"), not among the entities that searches and ray traces see.
 */
package standin.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public final class DroppedItem extends StandinEntity {

    private final ItemStack stack;
    private volatile boolean removed;

    DroppedItem(StandinWorld world, String name, ItemStack stack, Location at) {
        super(world, name, UUID.randomUUID(), 0.25, 0.25);
        this.stack = stack;
        moveTo(at);
    }

    @Override public String kind() { return "item"; }

    /** The stack itself. */
    public ItemStack getItemStack() { return stack; }

    @Override public boolean isDead() { return removed || !world.drops().contains(this); }

    void markRemoved() { removed = true; }
}
