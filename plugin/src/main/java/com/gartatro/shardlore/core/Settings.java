/*
 * Turns the raw nested config map into one immutable Settings record. It reads each section
 * through the lenient Values helpers and hands sub-sections to their own parse methods: bindings,
 * tiers, resonance, schedule, teams, mythic release and feedback. Every problem is appended to the
 * shared warnings list and replaced by a default or a floor, so parse returns a complete object
 * instead of failing on a bad value. Webhook and feedback URLs both go through
 * isAllowedWebhookUrl, and a URL that fails turns its feature off. withTiers gives a copy with
 * only the tier scaling swapped.
 */
package com.gartatro.shardlore.core;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The parsed, validated, read-only configuration snapshot, built from a raw config map.
 */
public record Settings(
        String language,
        String firstJoinAttune,
        Set<String> disabledWorlds,
        TriggerBindings bindings,
        long doubleSneakWindowMillis,
        boolean cancelSwapWhenSneaking,
        boolean affectPlayers,
        boolean affectMobs,
        TierScaling tiers,
        ResonanceRules resonance,
        boolean returnPreviousShard,
        boolean unboundRerollAllowed,
        int tuningForkAmount,
        Map<String, ShardDefinition.ItemLook> itemLooks,
        boolean hudEnabled,
        int hudIntervalTicks,
        int passiveIntervalTicks,
        Storm storm,
        Discord discord,
        boolean autoDiscoverRecipes,
        boolean blockClaimedMythicCrafting,
        int autosaveMinutes,
        Cooldowns cooldowns,
        Teams teams,
        MythicReleasePolicy mythicRelease,
        Feedback feedback) {

    /**
     * Persistent-team rules. {@code maxSize} 0 means unlimited; friendly fire is off by default.
     */
    public record Teams(boolean enabled, int maxSize, int inviteExpirySeconds,
                        boolean defaultFriendlyFire, boolean allowFriendlyFireToggle,
                        boolean scoreboardTeams, boolean noResonanceFromAllies,
                        boolean protectAllyPets) {
        static Teams parse(Map<String, Object> m, List<String> warnings) {
            int max = Values.integer(m.get("max-size"), 4, "teams.max-size", warnings);
            // Example: 1 or -5 becomes 2 with a warning, 0 stays unlimited and 3 passes through,
            // so after this step max is either 0 or at least 2.
            if (max != 0 && max < 2) {
                warnings.add("teams.max-size must be 0 (no limit) or at least 2; using 2");
                max = 2;
            }
            // An invite expiry below 10 seconds is raised to 10 without a warning, and unreadable
            // flags fall back silently to their defaults.
            return new Teams(
                    Values.bool(m.get("enabled"), true),
                    Math.max(0, max),
                    Math.max(10, Values.integer(m.get("invite-expiry-seconds"), 120,
                            "teams.invite-expiry-seconds", warnings)),
                    Values.bool(m.get("default-friendly-fire"), false),
                    Values.bool(m.get("allow-friendly-fire-toggle"), true),
                    Values.bool(m.get("scoreboard-teams"), true),
                    Values.bool(m.get("no-resonance-from-allies"), true),
                    Values.bool(m.get("protect-ally-pets"), true));
        }
    }

    /**
     * Whether remaining cooldowns are persisted and whether they count down while offline.
     */
    public record Cooldowns(boolean persist, boolean countDownOffline) {}

    /** Shardstorm's tuning: a cooldown multiplier, a kill-gain bonus, default duration, bossbar, and schedule. */
    public record Storm(double cooldownMultiplier, int killGainBonus, int defaultDurationMinutes,
                        boolean bossBar, ShardstormSchedule schedule) {}

    /** Optional relay of selected events to a Discord webhook. Off by default. */
    public record Discord(boolean enabled, String webhookUrl, String username, Set<String> events) {
        /** Whether this event should be relayed right now. */
        public boolean wants(String event) {
            // webhookUrl is checked here as well, so a record built directly with enabled true and
            // a blank URL still relays nothing.
            return enabled && !webhookUrl.isBlank() && events.contains(event);
        }
    }

    /**
     * Feedback endpoint configuration. Enabled by default; a blank endpoint falls back to
     * {@link #DEFAULT_ENDPOINT}.
     */
    public record Feedback(boolean enabled, String endpoint) {
        public static final String DEFAULT_ENDPOINT =
                "https://feedback.example/api/plugin-feedback/plugin";

        static Feedback parse(Map<String, Object> m, List<String> warnings) {
            boolean enabled = Values.bool(m.get("enabled"), true);
            // Trimming happens first, so a whitespace-only endpoint counts as empty and falls back
            // to the default.
            String endpoint = Values.string(m.get("endpoint"), DEFAULT_ENDPOINT).trim();
            if (endpoint.isEmpty()) {
                endpoint = DEFAULT_ENDPOINT;
            }
            // The URL is only checked when the feature is on; a disabled Feedback keeps whatever
            // endpoint text it was given.
            if (enabled && !Settings.isAllowedWebhookUrl(endpoint)) {
                warnings.add("feedback.endpoint is not an https:// URL; /shardlore report is off");
                enabled = false;
            }
            return new Feedback(enabled, endpoint);
        }
    }

    public Settings withTiers(TierScaling newTiers) {
        // Every component is passed through in declaration order, so a new Settings component must
        // be added here too or this call stops compiling.
        return new Settings(language, firstJoinAttune, disabledWorlds, bindings,
                doubleSneakWindowMillis, cancelSwapWhenSneaking, affectPlayers, affectMobs,
                newTiers, resonance, returnPreviousShard, unboundRerollAllowed, tuningForkAmount,
                itemLooks, hudEnabled, hudIntervalTicks, passiveIntervalTicks, storm, discord,
                autoDiscoverRecipes, blockClaimedMythicCrafting, autosaveMinutes, cooldowns,
                teams, mythicRelease, feedback);
    }

    /** Closed set of events the config's {@code discord.events} map may toggle. */
    public static final List<String> DISCORD_EVENTS =
            List.of("shatter", "mythic-claimed", "mythic-released", "max-tier", "shardstorm");

    /** {@code https://} is required, but HTTP is accepted for 127.0.0.1 and localhost. */
    static boolean isAllowedWebhookUrl(String url) {
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, which the catch
            // turns into false.
            URI uri = URI.create(url);
            String host = uri.getHost();
            // A relative or opaque URI has no host and is rejected; getPort returns -1 when no
            // port is given, which passes.
            if (host == null || uri.getPort() > 65_535) return false;
            return "https".equalsIgnoreCase(uri.getScheme())
                    || ("http".equalsIgnoreCase(uri.getScheme())
                        && ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** Parses a raw, nested config map, collecting problems as warnings. */
    public static Settings parse(Map<String, Object> root, List<String> warnings) {
        // Lower-casing with Locale.ROOT keeps the result independent of the server's default
        // locale; for example "EN " becomes "en".
        String language = Values.string(root.get("language"), "en").trim().toLowerCase(Locale.ROOT);

        Map<String, Object> firstJoin = Values.map(root.get("first-join"));
        String attune = Values.string(firstJoin.get("attune"), "RANDOM").trim();

        // Values.list has already dropped null items, which the unmodifiable-set collector would
        // reject, and duplicate world names collapse into one entry.
        Set<String> disabledWorlds = Values.list(root.get("disabled-worlds")).stream()
                .map(String::valueOf)
                .collect(Collectors.toUnmodifiableSet());

        Map<String, Object> controls = Values.map(root.get("controls"));
        TriggerBindings bindings = TriggerBindings.parse(controls, warnings);

        // The window is read as an int and widened to long, with no floor applied.
        long window = Values.integer(controls.get("double-sneak-window-ms"), 350,
                "controls.double-sneak-window-ms", warnings);

        Map<String, Object> targeting = Values.map(root.get("targeting"));
        Map<String, Object> attunement = Values.map(root.get("attunement"));

        Map<String, Object> items = Values.map(root.get("items"));
        // Each look is parsed from its own items sub-key with a fixed default material, and the
        // resulting immutable map holds exactly these three keys.
        Map<String, ShardDefinition.ItemLook> looks = Map.of(
                "unbound", ShardDefinition.ItemLook.parse(items.get("unbound"), "AMETHYST_SHARD",
                        "items.unbound", warnings),
                "catalyst", ShardDefinition.ItemLook.parse(items.get("catalyst"), "GHAST_TEAR",
                        "items.catalyst", warnings),
                "tuning-fork", ShardDefinition.ItemLook.parse(items.get("tuning-fork"), "FIREWORK_STAR",
                        "items.tuning-fork", warnings));
        // The fork's resonance amount sits inside the same items.tuning-fork section as its look,
        // and it is floored at 1 when the record is built.
        int forkAmount = Values.integer(Values.map(items.get("tuning-fork")).get("resonance"), 1,
                "items.tuning-fork.resonance", warnings);

        Map<String, Object> hud = Values.map(root.get("hud"));
        Map<String, Object> passives = Values.map(root.get("passives"));

        Map<String, Object> stormMap = Values.map(root.get("shardstorm"));
        double stormCd = Values.number(stormMap.get("cooldown-multiplier"), 0.50,
                "shardstorm.cooldown-multiplier", warnings);
        // Values.number has already rejected non-finite values, so this guard catches zero and
        // negatives; for example -1 becomes 0.5.
        if (stormCd <= 0) {
            // 0 would zero every active cooldown for the whole storm, silently.
            warnings.add("shardstorm.cooldown-multiplier must be above 0; using 0.5");
            stormCd = 0.50;
        }
        // The kill-gain bonus is floored at 0 without a warning, and the schedule gets an empty
        // map when its sub-section is absent.
        Storm storm = new Storm(
                stormCd,
                Math.max(0, Values.integer(stormMap.get("kill-gain-bonus"), 1,
                        "shardstorm.kill-gain-bonus", warnings)),
                // Floor 1: a non-positive duration would end the storm before it starts.
                Math.max(1, Values.integer(stormMap.get("default-duration-minutes"), 30,
                        "shardstorm.default-duration-minutes", warnings)),
                Values.bool(stormMap.get("boss-bar"), true),
                ShardstormSchedule.parse(Values.map(stormMap.get("schedule")), warnings));

        Map<String, Object> discordMap = Values.map(root.get("discord"));
        Map<String, Object> discordEvents = Values.map(discordMap.get("events"));
        // Only names from DISCORD_EVENTS can appear. Each is on unless its toggle reads as false,
        // and unknown keys under discord.events are ignored; for example, shatter set to "no"
        // leaves the other four.
        Set<String> events = DISCORD_EVENTS.stream()
                .filter(e -> Values.bool(discordEvents.get(e), true))
                .collect(Collectors.toUnmodifiableSet());
        String url = Values.string(discordMap.get("webhook-url"), "").trim();
        boolean discordEnabled = Values.bool(discordMap.get("enabled"), false);
        // The check only runs when the relay is enabled, so a disabled section may hold any URL
        // text without a warning.
        if (discordEnabled && !isAllowedWebhookUrl(url)) {
            warnings.add("discord.enabled is true but discord.webhook-url is not an https:// URL; webhook disabled");
            discordEnabled = false;
        }
        Discord discord = new Discord(
                discordEnabled, url, Values.string(discordMap.get("username"), "Shardlore"), events);

        Map<String, Object> recipes = Values.map(root.get("recipes"));
        Map<String, Object> cooldownsMap = Values.map(root.get("cooldowns"));

        // Floors applied inline below: the tuning-fork amount is at least 1, the HUD interval at
        // least 2 ticks and autosave at least 1 minute. Tiers, resonance, teams, mythic release
        // and feedback each receive an empty map when their section is missing.
        return new Settings(
                language, attune, disabledWorlds, bindings, window,
                Values.bool(controls.get("cancel-swap-when-sneaking"), true),
                Values.bool(targeting.get("players"), true),
                Values.bool(targeting.get("mobs"), true),
                TierScaling.parse(Values.map(root.get("tiers")), warnings),
                ResonanceRules.parse(Values.map(root.get("resonance")), warnings),
                Values.bool(attunement.get("return-previous-shard"), true),
                Values.bool(attunement.get("unbound-can-reroll"), true),
                Math.max(1, forkAmount),
                looks,
                Values.bool(hud.get("enabled"), true),
                Math.max(2, Values.integer(hud.get("interval-ticks"), 10, "hud.interval-ticks", warnings)),
                // Floor of 10 ticks so a zero/negative value can't make passives fire
                // every tick.
                Math.max(10, Values.integer(passives.get("interval-ticks"), 40,
                        "passives.interval-ticks", warnings)),
                storm,
                discord,
                Values.bool(recipes.get("auto-discover"), true),
                Values.bool(recipes.get("block-claimed-mythics"), true),
                Math.max(1, Values.integer(root.get("autosave-minutes"), 5, "autosave-minutes", warnings)),
                new Cooldowns(Values.bool(cooldownsMap.get("persist"), true),
                        Values.bool(cooldownsMap.get("count-down-offline"), true)),
                Teams.parse(Values.map(root.get("teams")), warnings),
                MythicReleasePolicy.parse(Values.map(root.get("mythic-release")), warnings),
                Feedback.parse(Values.map(root.get("feedback")), warnings));
    }
}
