/*
 * Implements the reduced edition: three fixed kits and a single tier, and it refuses to enable
 * when the full plugin is present. It filters config along the way. constrain warns about
 * top-level sections it ignores and forces one-tier scaling. parseShards drops shards outside its
 * kits and strips the mythic, holder-limit and unlock-tier keys before the shared catalogue parser
 * runs. Its command, help, language and startup hooks forward to Notices, and it adds an about
 * subcommand that reports the version and shard count.
 */
package com.gartatro.shardlore.edition;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.command.Subcommands;
import com.gartatro.shardlore.config.Messages;
import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.Settings;
import com.gartatro.shardlore.core.ShardCatalog;
import com.gartatro.shardlore.core.TierScaling;
import com.gartatro.shardlore.core.Values;
import com.gartatro.shardlore.kit.CinderveilKit;
import com.gartatro.shardlore.kit.GalehollowKit;
import com.gartatro.shardlore.kit.KitRegistry;
import com.gartatro.shardlore.kit.ShardKit;
import com.gartatro.shardlore.kit.ThornrootKit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * ShardloreLite: three shards, one tier, and never alongside the full plugin.
 */
public final class LiteEdition implements Edition {

    static final String PLUGIN_NAME = "ShardloreLite";
    /** The full plugin; Lite refuses to run next to it. */
    static final String OTHER_PLUGIN = "Shardlore";

    /** Sections a full config carries that Lite never reads. */
    static final List<String> UNUSED_SECTIONS =
            List.of("tiers", "teams", "shardstorm", "discord", "mythic-release");

    /** Single-tier scaling forced onto every parsed config. */
    static final TierScaling ONE_TIER = new TierScaling(1, new double[]{1.0}, new double[]{1.0});

    private final ShardlorePlugin plugin;

    LiteEdition(ShardlorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String pluginName() { return PLUGIN_NAME; }
    @Override public String id() { return "lite"; }
    /**
     * A new list of new kit instances is built on every call. parseShards calls this method to
     * build its registry, so each parse gets fresh kit objects.
     */
    @Override public List<ShardKit> kits() { return List.of(new CinderveilKit(), new GalehollowKit(), new ThornrootKit()); }
    @Override public int maxTier() { return 1; }

    @Override
    public boolean mayEnable() {
        // Any plugin registered under that name blocks enabling, and the check runs before
        // anything else in Lite starts.
        if (plugin.getServer().getPluginManager().getPlugin(OTHER_PLUGIN) != null) {
            plugin.getLogger().severe("Shardlore is also installed on this server. ShardloreLite turns itself off "
                    + "so the two never run together. Remove one of the two jars from plugins/.");
            return false;
        }
        return true;
    }

    @Override
    public Settings constrain(Settings parsed, Map<String, Object> raw, List<String> warnings) {
        // The stray sections are only reported and are not removed. Parsing carries on with the
        // rest of the config.
        for (String stray : UNUSED_SECTIONS) {
            if (raw.containsKey(stray)) {
                warnings.add("'" + stray + "' in config.yml is not used by ShardloreLite; you can remove it");
            }
        }
        // The config's tier scaling is replaced whatever it says, so for example a config with
        // five tiers still ends up with exactly one.
        return parsed.withTiers(ONE_TIER);
    }

    @Override
    public ShardCatalog parseShards(Map<String, Object> shardsSection, List<String> warnings) {
        // The registry built from this edition's three kits decides which shard ids are allowed
        // through.
        KitRegistry registry = new KitRegistry(kits());
        // A LinkedHashMap keeps the shards in their config order when they reach the catalogue
        // parser.
        Map<String, Object> usable = new LinkedHashMap<>();
        shardsSection.forEach((id, config) -> {
            if (!registry.has(id)) {
                warnings.add("shards." + id + " is not available in ShardloreLite; skipped");
                return;
            }
            // A value that is not a map is passed through untouched, so ShardCatalog.parse judges
            // and reports it like any other malformed shard.
            if (!(config instanceof Map<?, ?>)) {
                usable.put(id, config);
                return;
            }
            Map<String, Object> shard = Values.map(config);
            // Lite has no mythics or tiers: strip those keys and warn about them.
            boolean flattened = shard.remove("mythic") != null;
            flattened |= shard.remove("max-holders") != null;
            for (AbilitySlot slot : AbilitySlot.values()) {
                // Each ability slot is looked up by its key. The slot is written back only when
                // unlock-tier was present, so slots without it are never touched.
                Map<String, Object> ability = Values.map(shard.get(slot.key()));
                if (ability.containsKey("unlock-tier")) {
                    ability.remove("unlock-tier");
                    shard.put(slot.key(), ability);
                    flattened = true;
                }
            }
            // At most one warning is added per shard, however many of the three keys it had.
            if (flattened) {
                warnings.add("shards." + id + ": ShardloreLite ignores mythic, max-holders and unlock-tier");
            }
            usable.put(id, shard);
        });
        // The filtered map goes through the same shared parser, and its warnings join those added
        // above.
        return ShardCatalog.parse(usable, warnings);
    }

    @Override
    public void prepareLanguage(YamlConfiguration installed, YamlConfiguration bundled) {
        Notices.prepareLanguage(installed, bundled);
    }

    @Override
    public void registerCommands(Subcommands root) {
        // The about subcommand is inserted right after help, before Notices gets its chance to
        // register more commands.
        root.addAfter("help", "about", Subcommands.Subcommand.of(null, "/shardlore about", false,
                (sender, args) -> about(sender)));
        Notices.registerCommands(root, plugin);
    }

    private void about(CommandSender sender) {
        var m = plugin.config().messages();
        // The version comes from the plugin's own metadata. The amount counts every catalogue
        // entry, whether enabled or not.
        m.sendPlain(sender, "about.header", Messages.p("version", plugin.getPluginMeta().getVersion()));
        m.sendPlain(sender, "about.description", Messages.p("amount", plugin.config().catalog().all().size()));
        Notices.about(sender, plugin);
    }

    @Override
    public void afterHelp(CommandSender sender) { Notices.help(sender, plugin); }

    @Override
    public void started() { Notices.startup(plugin); }
}
