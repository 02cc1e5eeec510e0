/*
 * Describes one shard as configured: its id, flags, holder limit, item look, colour, and one
 * ability for each slot. parse checks the id against the ID pattern, builds an ability for every
 * AbilitySlot, and corrects the colour and holder limit with warnings. hasRoomFor then applies the
 * holder limit when a player attunes.
 */
package com.gartatro.shardlore.core;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A shard as configured: its look, flags and abilities. Declarative data only.
 */
public record ShardDefinition(
        String id,
        boolean enabled,
        boolean mythic,
        int maxHolders,
        ItemLook look,
        String color,
        Map<AbilitySlot, AbilityDefinition> abilities
) {
    // 2-32 lowercase letters, digits, - or _
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{2,32}");
    /**
     * The colour must be exactly '#' followed by six hex digits; short forms such as #FFF fail.
     */
    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");

    public ShardDefinition {
        // Map.copyOf keeps the record's ability map immutable, and it rejects null keys and
        // values.
        abilities = Map.copyOf(abilities);
    }

    public AbilityDefinition ability(AbilitySlot slot) {
        return abilities.get(slot);
    }

    public static boolean isValidId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** @param itemModel namespaced resource id for the item model component, may be empty */
    public record ItemLook(String material, int customModelData, String itemModel, boolean glint) {

        /**
         * The material is upper-cased with Locale.ROOT and item-model is trimmed; glint is on
         * unless it is set to false.
         */
        public static ItemLook parse(Object raw, String fallbackMaterial, String path, List<String> warnings) {
            Map<String, Object> m = Values.map(raw);
            return new ItemLook(
                    Values.string(m.get("material"), fallbackMaterial).trim().toUpperCase(Locale.ROOT),
                    Values.integer(m.get("custom-model-data"), 0, path + ".custom-model-data", warnings),
                    Values.string(m.get("item-model"), "").trim(),
                    Values.bool(m.get("glint"), true)
            );
        }
    }

    /** Parses one shard; warns and returns null when the id is unusable. */
    public static ShardDefinition parse(String id, Map<String, Object> map, List<String> warnings) {
        if (!isValidId(id)) {
            warnings.add("Shard id '" + id + "' is invalid (use 2-32 lowercase letters, digits, - or _); skipped");
            return null;
        }
        // One ability is parsed for every slot, so ability(slot) finds an entry for every slot on
        // a definition built here.
        Map<AbilitySlot, AbilityDefinition> abilities = new EnumMap<>(AbilitySlot.class);
        for (AbilitySlot slot : AbilitySlot.values()) {
            abilities.put(slot, AbilityDefinition.parse(id, slot, Values.map(map.get(slot.key())), warnings));
        }
        String color = Values.string(map.get("color"), "#FFFFFF").trim();
        if (!HEX.matcher(color).matches()) {
            warnings.add(id + ".color '" + color + "' is not a #RRGGBB colour; using #FFFFFF");
            color = "#FFFFFF";
        }
        boolean mythic = Values.bool(map.get("mythic"), false);
        // Mythic shards default to one holder and others to 0; a negative value is raised to 0,
        // which hasRoomFor reads as no limit.
        int maxHolders = Values.integer(map.get("max-holders"), mythic ? 1 : 0, id + ".max-holders", warnings);

        return new ShardDefinition(
                id,
                Values.bool(map.get("enabled"), true),
                mythic,
                Math.max(0, maxHolders),
                ItemLook.parse(map.get("item"), "AMETHYST_SHARD", id + ".item", warnings),
                color,
                abilities
        );
    }

    /** True when an attune to this shard is allowed, given the current holder set. */
    public boolean hasRoomFor(Set<UUID> holders, UUID player) {
        if (maxHolders <= 0) return true;
        // A player already in the holder set passes even when the set is full. Example with
        // maxHolders 1 and holders {A}: player A passes and player B is refused.
        if (holders.contains(player)) return true; // re-attuning is always fine
        return holders.size() < maxHolders;
    }
}
