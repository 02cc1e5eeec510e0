/*
 * Gathers every behaviour that differs between editions into one interface whose default methods
 * supply the standard behaviour, so an implementation overrides only what differs. Config loading
 * goes through two of them, constrain and parseShards, which can both add to a shared warnings
 * list. The remaining hooks cover lifecycle, commands, combat rules and announcements. Their
 * defaults either do nothing or return neutral values: true, false, 1.0 or 0.
 */
package com.gartatro.shardlore.edition;

import com.gartatro.shardlore.command.Subcommands;
import com.gartatro.shardlore.core.Settings;
import com.gartatro.shardlore.core.ShardCatalog;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.kit.ShardKit;

import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/**
 * Everything that changes between the Shardlore editions lives behind this
 * interface. The defaults apply unless an edition overrides them.
 */
public interface Edition {

    /** Name of the plugin this edition runs as. */
    String pluginName();

    /** Short machine identifier of the edition. */
    String id();

    /** Shard kits this edition provides. */
    List<ShardKit> kits();

    /** Highest tier this edition supports. {@code 1} = no tiers. */
    int maxTier();

    /**
     * Derived only from maxTier: a maxTier of 1 gives false, while 3 gives true.
     */
    default boolean hasTiers() { return maxTier() > 1; }

    /** {@code false} keeps the plugin from enabling. */
    default boolean mayEnable() { return true; }

    /** Narrows parsed settings down to what this edition supports. */
    default Settings constrain(Settings parsed, Map<String, Object> raw, List<String> warnings) {
        // The default ignores raw and warnings and hands back the parsed settings unchanged.
        return parsed;
    }

    /** Builds the shard catalogue. */
    default ShardCatalog parseShards(Map<String, Object> shardsSection, List<String> warnings) {
        // No filtering by default: the whole section goes straight to ShardCatalog.parse, which
        // adds to the same warnings list.
        return ShardCatalog.parse(shardsSection, warnings);
    }

    /** Lets an edition adjust the installed language file against the bundled one. */
    default void prepareLanguage(YamlConfiguration installed, YamlConfiguration bundled) {}

    /**
     * These lifecycle hooks have empty bodies, so an edition that does not override them changes
     * nothing at that point.
     */
    default void load() {}
    default void start() {}
    default void started() {}
    /** Adds the edition-only commands on top of the shared set. */
    default void registerCommands(Subcommands root) {}
    /** Lets an edition append help lines. */
    default void afterHelp(CommandSender sender) {}
    default void reload() {}
    default void afterEdit() {}
    default void join(Player player) {}
    default void disable() {}

    /** Whether {@code target} counts as friendly to {@code caster}; by default a pet the caster owns. */
    default boolean friendly(Player caster, Entity target) {
        // Non-tameable targets fail the pattern match. A tameable target with no owner is also not
        // friendly, because UUID.equals returns false for null.
        return target instanceof Tameable tame && caster.getUniqueId().equals(tame.getOwnerUniqueId());
    }

    /** Whether this kill pays nobody. */
    default boolean deniesKillReward(Player killer, Player victim) { return false; }

    /** Multiplier applied to cooldowns. */
    default double cooldownMultiplier() { return 1.0; }

    /** Bonus granted for a kill. */
    default int killBonus() { return 0; }

    /** Announces a game event; does nothing by default. */
    default void announce(String event, ShardDefinition def, PlayerProfile profile, int tier) {}

    /**
     * Empty by default; an edition overrides it to react when a profile is shattered.
     */
    default void onShatter(PlayerProfile profile) {}
}
