/*
 * Keeps the plugin's YAML files on disk and turns them into parsed settings, a shard catalog,
 * recipe specs and messages. load copies missing files from the jar, adds new top-level sections
 * to config.yml, and reads each file with a fallback. reparse then builds every snapshot,
 * cross-checks them, logs the problems and stores them as warnings. write changes one key on disk
 * and re-parses without reloading messages. Methods that change state are synchronized; readers
 * use the volatile getters without locking.
 */
package com.gartatro.shardlore.config;

import com.gartatro.shardlore.core.RecipeResult;
import com.gartatro.shardlore.core.RecipeSpec;
import com.gartatro.shardlore.core.Settings;
import com.gartatro.shardlore.core.ShardCatalog;
import com.gartatro.shardlore.edition.Edition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the configuration files and exposes the parsed settings, shard catalog, recipes and
 * messages. Each value is parsed completely before it is published through a volatile field.
 */
public final class ConfigService {

    /** Which file a setting lives in. */
    public enum FileKind { CONFIG, SHARDS }

    /** Languages shipped inside the jar. */
    public static final List<String> BUNDLED_LANGUAGES = List.of("en", "es");

    private final JavaPlugin plugin;
    private final Edition edition;

    /**
     * Raw YAML is kept so a failed read can reuse the last good copy and so read can answer from
     * it; it is touched only inside synchronized methods.
     */
    private YamlConfiguration config;
    private YamlConfiguration shards;
    private YamlConfiguration recipes;

    /**
     * settings, catalog and messages are null until the first load; recipeSpecs and warnings start
     * as empty lists.
     */
    private volatile Settings settings;
    private volatile ShardCatalog catalog;
    private volatile List<RecipeSpec> recipeSpecs = List.of();
    private volatile Messages messages;
    private volatile List<String> warnings = List.of();

    public ConfigService(JavaPlugin plugin, Edition edition) {
        this.plugin = plugin;
        this.edition = edition;
    }

    /**
     * Creates missing files, loads them and parses a fresh snapshot.
     *
     * <p>Returns the warnings. A file that cannot be read is reported and replaced by the
     * previously loaded values or, when there are none, by the bundled defaults.
     */
    public synchronized List<String> load() {
        // saveDefault writes a bundled file only when none exists, so user edits are never
        // overwritten here.
        saveDefault("config.yml");
        saveDefault("shards.yml");
        saveDefault("recipes.yml");
        for (String lang : BUNDLED_LANGUAGES) {
            saveDefault("lang/" + lang + ".yml");
        }
        // Runs before loading so any sections it adds are parsed in this same pass.
        upgradeConfig();

        List<String> problems = new ArrayList<>();
        // On the first load there is no previous copy, so an unreadable file falls back to the
        // bundled defaults; on a reload it keeps the last good copy.
        config = loadFile("config.yml", config, problems);
        shards = loadFile("shards.yml", shards, problems);
        recipes = loadFile("recipes.yml", recipes, problems);
        return reparse(true, problems);
    }

    /**
     * Loads a file, falling back to the previously loaded copy or, failing that, to the
     * bundled defaults.
     *
     * <p>Bundled defaults used in place of {@code config.yml} have feedback reports switched off.
     */
    private YamlConfiguration loadFile(String path, YamlConfiguration previous, List<String> problems) {
        // Example: a broken config.yml on reload keeps the previous copy plus one problem. At
        // startup it yields the bundled copy with feedback.enabled false and two problems.
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file(path));
            return yaml;
        } catch (IOException | InvalidConfigurationException ex) {
            problems.add("Cannot read " + path + ", using "
                    + (previous == null ? "bundled defaults" : "previous values") + ". " + ex.getMessage());
            if (previous != null) {
                return previous;
            }
            YamlConfiguration defaults = bundled(path);
            if (path.equals("config.yml")) {
                defaults.set("feedback.enabled", false);
                problems.add("Reports are off until config.yml can be read again");
            }
            return defaults;
        }
    }

    private List<String> reparse(boolean reloadMessages, List<String> problems) {
        Map<String, Object> raw = Yamls.toMap(config);
        // Settings are parsed first, then the edition may constrain them using the same raw map
        // and add its own problems.
        settings = edition.constrain(Settings.parse(raw, problems), raw, problems);

        Map<String, Object> shardSection = Yamls.toMap(shards.getConfigurationSection("shards"));
        catalog = edition.parseShards(shardSection, problems);
        recipeSpecs = RecipeSpec.parseAll(
                Yamls.toMap(recipes.getConfigurationSection("recipes")), ConfigService::isItem, problems);

        // write passes false so messages survive a re-parse; the first call always loads them
        // because messages is still null.
        if (reloadMessages || messages == null) {
            messages = loadMessages(settings.language(), problems);
        }

        // Accepted values are RANDOM or NONE in any case, or an existing shard id; anything else
        // is only warned about and left as is.
        if (!"RANDOM".equalsIgnoreCase(settings.firstJoinAttune())
                && !"NONE".equalsIgnoreCase(settings.firstJoinAttune())
                && catalog.get(settings.firstJoinAttune()).isEmpty()) {
            problems.add("first-join.attune '" + settings.firstJoinAttune() + "' is not RANDOM, NONE or a shard id");
        }

        // Recipes are checked against the new catalog and tier limit; for example a tier 4
        // catalyst with tiers.max 3 gives a warning but the spec stays in recipeSpecs.
        for (RecipeSpec spec : recipeSpecs) {
            if (spec.result().kind() == RecipeResult.Kind.SHARD
                    && catalog.get(spec.result().shardId()).isEmpty()) {
                problems.add("recipes." + spec.key() + " makes unknown shard '"
                        + spec.result().shardId() + "'");
            }
            if (spec.result().kind() == RecipeResult.Kind.CATALYST
                    && spec.result().tier() > settings.tiers().maxTier()) {
                problems.add("recipes." + spec.key() + " makes a tier " + spec.result().tier()
                        + " catalyst but tiers.max is " + settings.tiers().maxTier());
            }
        }

        for (String p : problems) {
            plugin.getLogger().warning("[config] " + p);
        }
        // Published as an immutable copy, so callers wanting to append, like reloadAll, must copy
        // it first.
        warnings = List.copyOf(problems);
        return warnings;
    }

    /**
     * Adds top-level sections from the bundled {@code config.yml} that the file on disk lacks.
     *
     * <p>A file that fails to parse is left untouched.
     */
    private void upgradeConfig() {
        // The file on disk is parsed only to learn its top-level keys; ConfigUpgrader compares
        // those with the bundled text and returns the added sections.
        File f = file("config.yml");
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) return;
            String bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String current = Files.readString(f.toPath(), StandardCharsets.UTF_8);

            YamlConfiguration parsed = new YamlConfiguration();
            parsed.loadFromString(current);

            ConfigUpgrader.Result result = ConfigUpgrader.addMissingSections(
                    current, parsed.getKeys(false), bundled);
            if (!result.added().isEmpty()) {
                // Rewritten only when something was added, so an up-to-date file is left
                // byte-for-byte unchanged.
                Yamls.writeAtomic(f.toPath(), result.text());
                plugin.getLogger().info("Added new settings to config.yml with their defaults: "
                        + String.join(", ", result.added()));
            }
        } catch (InvalidConfigurationException ignored) {
            // A broken file is reported when it is loaded.
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not add new settings to config.yml", ex);
        }
    }

    /** Returns true when the string names an item material other than air. */
    static boolean isItem(String name) {
        // matchMaterial returns null for unknown names; isItem rules out materials that exist only
        // as blocks. For example STONE passes, while AIR and unknown names fail.
        Material m = Material.matchMaterial(name);
        return m != null && m.isItem() && !m.isAir();
    }

    /**
     * Loads the chosen language file, with the bundled copy of that language, or English,
     * as its fallback.
     */
    private Messages loadMessages(String language, List<String> problems) {
        // The code is lower-cased for the file path, but the warning quotes the setting as
        // written.
        String code = language.toLowerCase(Locale.ROOT);
        File langFile = file("lang/" + code + ".yml");
        if (!langFile.isFile()) {
            problems.add("language '" + language + "' has no file at lang/" + language + ".yml; using English");
            YamlConfiguration fallback = bundled("lang/en.yml");
            // With no file on disk, the bundled English copy serves as both the messages and their
            // fallback.
            return new Messages(fallback, fallback);
        }
        // Example: "ES" reads lang/es.yml with the bundled Spanish fallback; "fr" with lang/fr.yml
        // present falls back to bundled English.
        String fallbackLanguage = BUNDLED_LANGUAGES.contains(code) ? code : "en";
        YamlConfiguration fallback = bundled("lang/" + fallbackLanguage + ".yml");
        // Passing the fallback as the previous copy means an unreadable language file is replaced
        // by the bundled one, with a warning.
        YamlConfiguration lang = loadFile("lang/" + code + ".yml", fallback, problems);
        edition.prepareLanguage(lang, fallback);
        return new Messages(lang, fallback);
    }

    /** The copy of a file bundled in the jar; empty when it is missing or unreadable. */
    private YamlConfiguration bundled(String path) {
        // Any failure is logged and an empty configuration is returned instead of throwing.
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = plugin.getResource(path)) {
            if (in != null) {
                yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not read bundled " + path, ex);
        }
        return yaml;
    }

    private void saveDefault(String path) {
        if (!file(path).exists()) {
            // The false flag keeps saveResource from replacing an existing file.
            plugin.saveResource(path, false);
        }
    }

    private File file(String path) {
        return new File(plugin.getDataFolder(), path);
    }

    /**
     * Sets one value in {@code config.yml} or {@code shards.yml} on disk and re-parses.
     *
     * <p>Returns false when the file could not be read or written.
     */
    public synchronized boolean write(FileKind kind, String path, Object value) {
        // The target is re-read from disk rather than from memory, so hand edits made since the
        // last load are kept; on any failure memory and snapshots stay unchanged.
        File target = file(kind == FileKind.CONFIG ? "config.yml" : "shards.yml");
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(target);
            yaml.set(path, value);
            Yamls.writeAtomic(target.toPath(), yaml.saveToString());
        } catch (IOException | InvalidConfigurationException ex) {
            plugin.getLogger().warning("[config] Could not update " + target.getName() + ". " + ex.getMessage());
            return false;
        }
        if (kind == FileKind.CONFIG) {
            config = yaml;
        } else {
            shards = yaml;
        }
        // The problems are logged and become the new warnings, but are not returned to the caller.
        reparse(false, new ArrayList<>());
        return true;
    }

    /** The raw value at {@code path} in the loaded file, before parsing. */
    public synchronized Object read(FileKind kind, String path) {
        // Answers from the in-memory copy, which write replaces, so a value just written reads
        // back at once.
        return (kind == FileKind.CONFIG ? config : shards).get(path);
    }

    public Settings settings() { return settings; }
    public ShardCatalog catalog() { return catalog; }
    public List<RecipeSpec> recipeSpecs() { return recipeSpecs; }
    public Messages messages() { return messages; }
    public List<String> warnings() { return warnings; }
}
