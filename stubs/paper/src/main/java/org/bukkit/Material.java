/* Stand-in for the Paper server API: item and block types, with the few properties the plugin asks about. */
package org.bukkit;

import java.util.Locale;
import org.bukkit.inventory.EquipmentSlot;

public enum Material {
    AIR(Material.BLOCK_ONLY), WATER(Material.BLOCK_ONLY),
    // shard looks, catalysts and recipe ingredients
    AMETHYST_SHARD, ECHO_SHARD, PRISMARINE_SHARD, BLAZE_POWDER, BLAZE_ROD, FEATHER, VINE, MOSS_BLOCK, OAK_SAPLING,
    GOLD_INGOT, IRON_INGOT, COPPER_INGOT, DIAMOND, EMERALD, REDSTONE, GLOWSTONE_DUST, QUARTZ, LAPIS_LAZULI,
    PHANTOM_MEMBRANE, STRING, SLIME_BALL, BONE_MEAL, WHEAT_SEEDS, HEART_OF_THE_SEA, NETHER_STAR, COMPASS, CLOCK,
    GUNPOWDER, FIRE_CHARGE, GHAST_TEAR, GLASS, GLASS_BOTTLE, FIREWORK_STAR, BELL(Material.INTERACTABLE),
    // items with a use of their own
    BOW, CROSSBOW, TRIDENT, SHIELD, FISHING_ROD, SPYGLASS, GOAT_HORN, ENDER_PEARL, ENDER_EYE, SNOWBALL, EGG,
    POTION, SPLASH_POTION, LINGERING_POTION, EXPERIENCE_BOTTLE, FIREWORK_ROCKET, WIND_CHARGE, MILK_BUCKET,
    WRITABLE_BOOK, WRITTEN_BOOK, MAP, CARROT_ON_A_STICK, WARPED_FUNGUS_ON_A_STICK, BUNDLE, BRUSH,
    HONEY_BOTTLE(Material.EDIBLE), ELYTRA(Material.CHEST_SLOT),
    // everyday things
    STONE, STICK, APPLE(Material.EDIBLE), BREAD(Material.EDIBLE), DIAMOND_SWORD, IRON_HELMET(Material.HEAD_SLOT),
    CHEST(Material.INTERACTABLE), OAK_DOOR(Material.INTERACTABLE), LEVER(Material.INTERACTABLE),
    CRAFTING_TABLE(Material.INTERACTABLE);

    private static final int BLOCK_ONLY = 1, EDIBLE = 2, INTERACTABLE = 4, HEAD_SLOT = 8, CHEST_SLOT = 16;

    private final int flags;

    Material() { this(0); }
    Material(int flags) { this.flags = flags; }

    /** By name in any case, with or without a {@code minecraft:} prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        n = n.replaceAll("\\s+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** False for types that exist only as blocks (water). */
    public boolean isItem() { return (flags & BLOCK_ONLY) == 0; }
    public boolean isAir() { return this == AIR; }
    public boolean isEdible() { return (flags & EDIBLE) != 0; }
    /** Blocks that do something when right-clicked (chests, doors, levers, ...). */
    public boolean isInteractable() { return (flags & INTERACTABLE) != 0; }

    /** The slot the item is worn in, HAND for anything not worn. */
    public EquipmentSlot getEquipmentSlot() {
        if ((flags & HEAD_SLOT) != 0) return EquipmentSlot.HEAD;
        if ((flags & CHEST_SLOT) != 0) return EquipmentSlot.CHEST;
        return EquipmentSlot.HAND;
    }
}
