/* Stand-in for the Paper server API: a player's inventory (implemented by the stand-in server). */
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    /** Stacks what fits onto existing stacks, then into empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
