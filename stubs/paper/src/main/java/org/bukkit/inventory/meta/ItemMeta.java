/* Stand-in for the Paper server API: the extra data of an item stack: name, lore, stack size, looks and custom data. ItemStack hands it out and stores it as copies. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Integer maxStackSize;
    private Boolean glintOverride;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }

    public boolean hasLore() { return lore != null; }
    /** A copy, or null when there is none. */
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    /** null or an empty list removes the lore. */
    public void lore(List<Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }

    public boolean hasMaxStackSize() { return maxStackSize != null; }
    public int getMaxStackSize() {
        if (maxStackSize == null) throw new IllegalStateException("No max stack size set");
        return maxStackSize;
    }
    /** 1 to 99, or null to use the material's own. */
    public void setMaxStackSize(Integer size) {
        if (size != null && (size < 1 || size > 99)) throw new IllegalArgumentException("Max stack size must be 1..99: " + size);
        maxStackSize = size;
    }

    public boolean hasEnchantmentGlintOverride() { return glintOverride != null; }
    public Boolean getEnchantmentGlintOverride() { return glintOverride; }
    public void setEnchantmentGlintOverride(Boolean glint) { glintOverride = glint; }

    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("No custom model data set");
        return customModelData;
    }
    public void setCustomModelData(Integer data) { customModelData = data; }

    public boolean hasItemModel() { return itemModel != null; }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }

    /** Live: changes land in this meta (and reach the item once the meta is set back on it). */
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** True when nothing is set. */
    public boolean isEmpty() { return equals(new ItemMeta()); }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = new PersistentDataContainer(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.maxStackSize, maxStackSize) && Objects.equals(m.glintOverride, glintOverride)
                && Objects.equals(m.customModelData, customModelData) && Objects.equals(m.itemModel, itemModel)
                && m.data.equals(data);
    }

    @Override public int hashCode() {
        return Objects.hash(displayName, lore, maxStackSize, glintOverride, customModelData, itemModel, data);
    }

    @Override public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", maxStack=" + maxStackSize + ", glint=" + glintOverride
                + ", modelData=" + customModelData + ", model=" + itemModel + ", data=" + data + "}";
    }
}
