/* Stand-in for the Paper server API: a crafting grid and its result slot (implemented by the stand-in server). */
package org.bukkit.inventory;

public interface CraftingInventory {
    /** The grid, row by row; empty slots are null. */
    ItemStack[] getMatrix();
    ItemStack getResult();
    /** null empties the result slot. */
    void setResult(ItemStack result);
}
