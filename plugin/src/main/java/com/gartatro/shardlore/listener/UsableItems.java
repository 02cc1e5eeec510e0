/*
 * Guesses whether a held item has a vanilla right-click use, so a sneaking right click with it is
 * left alone. Food, a fixed set of materials, and anything that equips into an armor slot all
 * count as usable.
 */
package com.gartatro.shardlore.listener;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Heuristic for "does this item do something when right-clicked". */
final class UsableItems {

    private static final Set<Material> USABLE = EnumSet.of(
            Material.BOW, Material.CROSSBOW, Material.TRIDENT, Material.SHIELD,
            Material.FISHING_ROD, Material.SPYGLASS, Material.GOAT_HORN,
            Material.ENDER_PEARL, Material.ENDER_EYE, Material.SNOWBALL, Material.EGG,
            Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION,
            Material.EXPERIENCE_BOTTLE, Material.FIREWORK_ROCKET, Material.WIND_CHARGE,
            Material.MILK_BUCKET, Material.WRITABLE_BOOK, Material.WRITTEN_BOOK, Material.MAP,
            Material.CARROT_ON_A_STICK, Material.WARPED_FUNGUS_ON_A_STICK, Material.BUNDLE,
            Material.BRUSH, Material.HONEY_BOTTLE, Material.ELYTRA);

    private UsableItems() {}

    static boolean isUsable(ItemStack item) {
        // An empty hand or air is never usable, so a sneaking right click with nothing held can
        // always cast.
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        if (type.isEdible() || USABLE.contains(type)) return true;
        EquipmentSlot slot = type.getEquipmentSlot();
        // Wearables equip on right click. A helmet reports HEAD, so it is usable. A stick reports
        // HAND, so it is not, and an apple already returned true as edible.
        return slot != EquipmentSlot.HAND && slot != EquipmentSlot.OFF_HAND;
    }
}
