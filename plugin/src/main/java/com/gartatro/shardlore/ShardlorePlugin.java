/*
 * Builds the plugin's services when the server enables it, wires them together, and shuts them
 * down again on disable. onEnable stops early when the server is not Paper or when the edition
 * refuses to start. Otherwise it loads configuration first, because nearly everything after that
 * reads settings. It then builds profiles and mythics, hooks a pre-save step onto profiles,
 * creates the services, registers recipes, listeners and the command, starts tasks, and runs the
 * join setup for players already online. Services receive this plugin and reach each other through
 * its accessors. reloadAll and afterEdit repeat parts of this sequence later.
 */
package com.gartatro.shardlore;

import com.gartatro.shardlore.command.ShardloreCommand;
import com.gartatro.shardlore.config.ConfigService;
import com.gartatro.shardlore.core.CooldownTracker;
import com.gartatro.shardlore.core.FeedbackReport;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.data.MythicRegistry;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.data.ProfileStore;
import com.gartatro.shardlore.edition.Edition;
import com.gartatro.shardlore.edition.Flavour;
import com.gartatro.shardlore.item.ShardItems;
import com.gartatro.shardlore.kit.KitRegistry;
import com.gartatro.shardlore.kit.KitServices;
import com.gartatro.shardlore.kit.Targeting;
import com.gartatro.shardlore.listener.CombatListener;
import com.gartatro.shardlore.listener.CraftListener;
import com.gartatro.shardlore.listener.InputListener;
import com.gartatro.shardlore.listener.SessionListener;
import com.gartatro.shardlore.platform.Platform;
import com.gartatro.shardlore.platform.Scheduling;
import com.gartatro.shardlore.recipe.RecipeService;
import com.gartatro.shardlore.service.AttunementService;
import com.gartatro.shardlore.service.FeedbackService;
import com.gartatro.shardlore.service.PowerService;
import com.gartatro.shardlore.service.ResonanceService;
import com.gartatro.shardlore.service.TaskService;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The composition root. It creates the shared services and exposes them to the commands
 * and the listeners.
 *
 * <p>Edition-specific behaviour is delegated to {@link Edition}.
 */
public final class ShardlorePlugin extends JavaPlugin {

    /**
     * Created as a field initializer rather than in onEnable, so the edition already exists for
     * the Paper check message and for onDisable, even when startup aborts.
     */
    private final Edition edition = Flavour.create(this);

    /**
     * These stay null until onEnable gets past both startup checks, which is why onDisable
     * null-checks them.
     */
    private Scheduling scheduling;
    private ConfigService config;
    private ProfileStore profiles;
    private MythicRegistry mythics;
    private ShardItems items;
    private RecipeService recipes;
    private KitRegistry kits;
    private KitServices kitServices;
    private PowerService powers;
    private AttunementService attunement;
    private ResonanceService resonance;
    private TaskService tasks;
    private InputListener input;
    private FeedbackService feedback;

    @Override
    public void onEnable() {
        // Checked before any service is built: on failure every field below stays null and the
        // plugin disables itself.
        if (!Platform.isPaper()) {
            getLogger().severe(edition.pluginName() + " needs Paper or a Paper-based server (Purpur, Folia, ...). "
                    + "Spigot and CraftBukkit lack the Adventure text API it uses; see docs/COMPAT.md. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        if (!edition.mayEnable()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        scheduling = Scheduling.create(this);

        config = new ConfigService(this, edition);
        // Must run before checkKits and before any supplier below is called, since those read
        // config.catalog() and config.settings().
        config.load();

        kits = new KitRegistry(edition.kits());
        checkKits();
        // The supplier reads config.settings() on every call, so a reload changes the starting
        // value for profiles created afterwards.
        profiles = new ProfileStore(getDataFolder(), getLogger(), () -> config.settings().resonance().start());
        // Mythics share the profile store's I/O executor instead of having their own.
        mythics = new MythicRegistry(getDataFolder(), getLogger(), profiles.ioExecutor(), System::currentTimeMillis);
        mythics.load();

        items = new ShardItems(config);
        recipes = new RecipeService(this, config, items);

        // Cooldown time in milliseconds comes from the monotonic nanoTime, so wall-clock changes
        // do not shorten or extend timers; for example 5_000_000_000 ns reads as 5000 ms. The same
        // tracker is handed to KitServices and PowerService.
        CooldownTracker cooldowns = new CooldownTracker(() -> System.nanoTime() / 1_000_000L);
        // Runs before an online profile is saved. Snapshots are stored with the wall-clock time
        // because the monotonic cooldown clock has an arbitrary origin per JVM and means nothing
        // after a restart.
        profiles.beforeOnlineSave(profile -> {
            profile.lastSeen(System.currentTimeMillis());
            if (config.settings().cooldowns().persist()) {
                profile.storeCooldowns(cooldowns.snapshot(profile.uuid()), System.currentTimeMillis());
            } else {
                // Persistence is off: drop any timers stored earlier.
                profile.clearStoredCooldowns();
            }
        });

        edition.load();

        // Targeting gets suppliers rather than values, so a reload or an edit of affect-players or
        // affect-mobs takes effect without rebuilding it.
        var targeting = new Targeting(() -> config.settings().affectPlayers(),
                () -> config.settings().affectMobs(), edition::friendly);
        kitServices = new KitServices(this, targeting, cooldowns, scheduling);
        powers = new PowerService(this, cooldowns);
        attunement = new AttunementService(this);
        resonance = new ResonanceService(this);
        tasks = new TaskService(this);
        String version = getPluginMeta().getVersion();
        // The report origin is fixed at startup from plugin version, edition id and server name
        // and version. The feedback settings are read through a supplier on each use, and HTTP
        // work goes through scheduling::async.
        feedback = new FeedbackService(() -> config.settings().feedback(),
                new FeedbackReport.Origin(version, edition.id(), getServer().getName(), getServer().getVersion()),
                FeedbackService.http(edition.pluginName() + "/" + version),
                scheduling::async, () -> System.nanoTime() / 1_000_000L);

        // Registered before listeners and the online-player loop, so the recipes.discover calls in
        // join find the recipes already present.
        recipes.registerAll();

        input = new InputListener(this);
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(input, this);
        pm.registerEvents(new CombatListener(this), this);
        pm.registerEvents(new SessionListener(this), this);
        pm.registerEvents(new CraftListener(this), this);

        // getCommand returns null when the command is not declared in the plugin descriptor; the
        // command is then skipped without error.
        PluginCommand command = getCommand("shardlore");
        if (command != null) {
            var handler = new ShardloreCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        tasks.start();
        edition.start();
        // Players already online when the plugin enables get the same setup that join gives
        // newcomers.
        for (Player player : getServer().getOnlinePlayers()) {
            join(player, profiles.get(player));
        }
        getLogger().info("Loaded " + config.catalog().all().size() + " shards and "
                + config.recipeSpecs().size() + " recipes");
        edition.started();
    }

    @Override
    public void onDisable() {
        // Scheduling is only set once the startup checks have passed.
        if (scheduling != null) {
            edition.disable();
        }
        // Each step is guarded because onEnable may have returned before creating these; profiles
        // shut down last, after tasks stop and recipes are removed.
        if (tasks != null) tasks.stop();
        if (recipes != null) recipes.unregisterQuietly();
        if (profiles != null) profiles.shutdown();
    }

    /**
     * Only warns: a shard id with no entry in the kit registry stays in the catalog and can still
     * be held.
     */
    private void checkKits() {
        for (ShardDefinition def : config.catalog().all()) {
            if (!kits.has(def.id())) {
                getLogger().warning("[config] shard '" + def.id()
                        + "' has no built-in powers; it can be held but does nothing");
            }
        }
    }

    /** Reloads every configuration file and returns the warnings produced while loading. */
    public List<String> reloadAll() {
        // config.load returns an immutable list, so it is copied before the mythics warning is
        // appended.
        List<String> warnings = new ArrayList<>(config.load());
        checkKits();
        if (!mythics.load()) {
            warnings.add("Could not load mythics.yml");
        }
        input.reload();
        tasks.start();
        edition.reload();
        // Recipe registration and rediscovery for every player run later on the global scheduler,
        // so the warnings are returned before the recipes are back in place.
        scheduling.onGlobal(() -> {
            recipes.registerAll();
            scheduling.forEachPlayer(recipes::discover);
        });
        return warnings;
    }

    /**
     * Applies an edit that has already been written and re-parsed, re-registering the
     * recipes when they changed.
     */
    public void afterEdit(boolean recipesChanged) {
        // The edit was already parsed by ConfigService.write, so only recipe registration needs
        // redoing, and only when the recipes changed.
        if (recipesChanged) {
            scheduling.onGlobal(recipes::registerAll);
        }
        edition.afterEdit();
    }

    /** Sets up the state of a joining player. */
    public void join(Player player, PlayerProfile profile) {
        // Cooldowns are restored before anything else in join runs, so the player's timers already
        // apply when the steps that follow run.
        powers.restoreCooldowns(profile);
        attunement.firstJoin(player, profile);
        // Record the player as a holder of a limited shard when they are not listed yet.
        config.catalog().get(profile.shardId()).ifPresent(def -> {
            // A maxHolders of zero or less is treated as unlimited and skipped. The contains check
            // keeps a rejoining holder from being added twice; for example, with maxHolders 3 and
            // the player unlisted, the player is added.
            if (def.maxHolders() > 0 && !mythics.holders(def.id()).contains(player.getUniqueId())) {
                mythics.add(def.id(), player.getUniqueId());
            }
        });
        recipes.discover(player);
        edition.join(player);
    }

    /** Called when the player leaves. */
    public void quit(Player player) {
        // cached returns null when the profile is not in memory; lastSeen is stamped only in that
        // case's opposite, before the profile is unloaded.
        PlayerProfile profile = profiles.cached(player.getUniqueId());
        if (profile != null) {
            profile.lastSeen(System.currentTimeMillis());
        }
        powers.forget(player.getUniqueId());
        input.forget(player.getUniqueId());
        profiles.unload(player.getUniqueId());
        // Cooldowns are cleared only after the profile is unloaded, so a snapshot taken while
        // unloading can still see them.
        powers.cooldowns().clear(player.getUniqueId());
    }

    /**
     * Each accessor returns null until onEnable has built the service, and stays null when startup
     * aborted.
     */
    public Scheduling scheduling() { return scheduling; }
    public ConfigService config() { return config; }
    public ProfileStore profiles() { return profiles; }
    public MythicRegistry mythics() { return mythics; }
    public ShardItems items() { return items; }
    public RecipeService recipes() { return recipes; }
    public KitRegistry kits() { return kits; }
    public KitServices kitServices() { return kitServices; }
    public PowerService powers() { return powers; }
    public AttunementService attunement() { return attunement; }
    public ResonanceService resonance() { return resonance; }
    public FeedbackService feedback() { return feedback; }
    public Edition edition() { return edition; }
}
