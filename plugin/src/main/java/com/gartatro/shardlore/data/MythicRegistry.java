/*
 * Tracks, for each limited shard id, which player UUIDs hold it and the epoch millis at which each
 * one claimed it. The data lives in an insertion-ordered map guarded by the object's lock and is
 * persisted to mythics.yml. load reads the file on the io executor and parses it into a fresh map,
 * which it swaps in only when every step succeeded, so a bad file leaves earlier bearers intact.
 * Capped shards refuse claims until a load has succeeded. add and remove serialize under the lock
 * and hand the text to io, and a failed read or parse makes the next save copy the old file aside
 * first.
 */
package com.gartatro.shardlore.data;

import com.gartatro.shardlore.config.Yamls;
import com.gartatro.shardlore.core.ShardCatalog;
import com.gartatro.shardlore.core.ShardDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Who carries which limited (mythic) shard, and since when.
 *
 * <p>File format 1.1:
 * {@code holders: {<shard-id>: {<uuid>: <claim-epoch-millis>}}}. Files in the
 * legacy list format ({@code <shard-id>: [uuid, ...]}) still load — their bearers
 * are treated as having claimed at load time. Every bearer is rewritten in the
 * 1.1 format as soon as the conversion is saved.
 */
public final class MythicRegistry {

    private final Path file;
    private final Logger logger;
    private final ExecutorService io;
    private final LongSupplier clock;
    /**
     * Set only by a successful load and never cleared. Until then capped shards refuse claims and
     * save writes nothing.
     */
    private boolean loaded;
    /**
     * Set under the lock but cleared by the IO task, hence volatile. While set, the next save
     * copies the existing file to a .broken- sibling before overwriting it.
     */
    private volatile boolean backupNeeded;
    /**
     * Shard id to (bearer UUID to claim epoch millis). Inner maps can become empty after remove:
     * they stay listed by shardIds but produce no entries in serialize.
     */
    private final Map<String, Map<UUID, Long>> holders = new LinkedHashMap<>();

    public MythicRegistry(File dataFolder, Logger logger, ExecutorService io, LongSupplier clock) {
        this.file = dataFolder.toPath().resolve("mythics.yml");
        this.logger = logger;
        this.io = io;
        this.clock = clock;
    }

    /**
     * Returns true only when memory now mirrors the file, or there is no file and no bearers.
     * Every false return leaves the current bearers unchanged.
     */
    public synchronized boolean load() {
        String text;
        try {
            // The read runs on io while this thread waits holding the registry lock. A missing
            // file yields null rather than an error.
            text = io.submit(() -> Files.notExists(file) ? null
                    : Files.readString(file, StandardCharsets.UTF_8)).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException ex) {
            // A read failure flags the file for backup, so a later save keeps a copy instead of
            // silently replacing it.
            backupNeeded = true;
            logger.log(Level.SEVERE, "Could not read mythics.yml", ex.getCause());
            return false;
        }
        // Without a file, the registry is reset only when no shard has a bearer. For example,
        // holders {a: {}} continues and loads empty, while {a: {u: 5}} keeps memory.
        if (text == null && holders.values().stream().anyMatch(holders -> !holders.isEmpty())) {
            logger.warning("[config] Missing mythics.yml. Keeping current bearers.");
            return false;
        }

        Map<String, Map<UUID, Long>> parsed = new LinkedHashMap<>();
        boolean converted = false;
        if (text != null) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.loadFromString(text);
                // Blank text, or a holders key that is not a section, counts as corrupt, so an
                // emptied file cannot wipe the bearers.
                if (text.isBlank() || yaml.contains("holders") && !yaml.isConfigurationSection("holders")) {
                    throw new InvalidConfigurationException("Invalid holder registry");
                }
            } catch (InvalidConfigurationException ex) {
                backupNeeded = true;
                logger.warning("[config] Cannot parse mythics.yml. "
                        + (loaded ? "Keeping current bearers." : "Limited claims paused until a successful reload."));
                return false;
            }
            // Bearers without a usable time get one clock reading, shared by all of them, as their
            // claim time.
            converted = parse(yaml, clock.getAsLong(), parsed, logger);
        }

        // Commit point, reached only after a full parse: the map is replaced wholesale, and the
        // backup flag is dropped because the file is readable.
        loaded = true;
        backupNeeded = false;
        holders.clear();
        holders.putAll(parsed);
        if (converted) {
            logger.info("mythics.yml converted to the 1.1 format (bearers now record when they claimed the shard)");
            // Rewrites legacy lists in the 1.1 layout. It must follow loaded = true because save
            // does nothing before that.
            save();
        }
        return true;
    }

    /** Reads both the 1.1 map and the legacy list format; {@code true} means a conversion happened. */
    static boolean parse(YamlConfiguration yaml, long now, Map<String, Map<UUID, Long>> out, Logger logger) {
        // Both layouts may sit in one file. The holders section is read first, so legacy lists
        // only add missing UUIDs and never overwrite a recorded time.
        boolean converted = false;
        ConfigurationSection section = yaml.getConfigurationSection("holders");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection shard = section.getConfigurationSection(id);
                // Children of holders that are not sections are skipped without a warning.
                if (shard == null) continue;
                Map<UUID, Long> map = out.computeIfAbsent(id, k -> new LinkedHashMap<>());
                for (String key : shard.getKeys(false)) {
                    UUID uuid = uuid(key, id, logger);
                    if (uuid == null) continue;
                    // A missing, zero, negative or non-numeric value falls back to now. For
                    // example, holders.a.<uuid>: 0 loads with the load time.
                    long at = shard.getLong(key, 0);
                    map.put(uuid, at > 0 ? at : now);
                }
            }
        }
        // Legacy format: top-level shard-id → list of UUIDs.
        for (String id : yaml.getKeys(false)) {
            // Top-level keys that are not lists are ignored. A single list, even an empty one,
            // marks the file as converted.
            if (id.equals("holders") || !yaml.isList(id)) continue;
            converted = true;
            Map<UUID, Long> map = out.computeIfAbsent(id, k -> new LinkedHashMap<>());
            for (String s : yaml.getStringList(id)) {
                UUID uuid = uuid(s, id, logger);
                if (uuid != null) map.putIfAbsent(uuid, now);
            }
        }
        return converted;
    }

    /**
     * Logs and returns null for a malformed string so callers can skip that entry.
     */
    private static UUID uuid(String raw, String shardId, Logger logger) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            logger.warning("mythics.yml: ignoring invalid UUID '" + raw + "' under " + shardId);
            return null;
        }
    }

    /**
     * Returns a copy, so callers may iterate or modify it outside the lock. An unknown id gives an
     * empty set.
     */
    public synchronized Set<UUID> holders(String shardId) {
        return new LinkedHashSet<>(holders.getOrDefault(shardId, Map.of()).keySet());
    }

    /** Bearers with their claim time, in insertion order. */
    public synchronized Map<UUID, Long> holdersSince(String shardId) {
        return new LinkedHashMap<>(holders.getOrDefault(shardId, Map.of()));
    }

    /** Every shard id that has an entry in the registry. */
    public synchronized Set<String> shardIds() {
        return new LinkedHashSet<>(holders.keySet());
    }

    /** Unlimited shards always have room. */
    public synchronized boolean tryClaim(ShardDefinition def, UUID uuid) {
        // A zero cap returns true without recording the bearer, so this path never puts unlimited
        // shards in the registry.
        if (def.maxHolders() == 0) return true;
        if (!loaded) return false;
        // The check and the add below run under one lock, so two concurrent claimers cannot both
        // pass for the last slot.
        if (!def.hasRoomFor(holders(def.id()), uuid)) return false;
        add(def.id(), uuid);
        return true;
    }

    public synchronized Optional<ShardDefinition> claimRandom(ShardCatalog catalog, UUID uuid, String exclude) {
        // The predicate repeats tryClaim's test. The pick is then claimed for real, and a refused
        // claim yields empty rather than a second pick.
        return catalog.random(ThreadLocalRandom.current(), exclude,
                        def -> def.maxHolders() == 0 || loaded && def.hasRoomFor(holders(def.id()), uuid))
                .filter(def -> tryClaim(def, uuid));
    }

    public synchronized void add(String shardId, UUID uuid) {
        // putIfAbsent keeps the original claim time of an existing bearer. Only a real insertion
        // triggers a save.
        if (holders.computeIfAbsent(shardId, k -> new LinkedHashMap<>()).putIfAbsent(uuid, clock.getAsLong()) == null) save();
    }

    public synchronized void remove(String shardId, UUID uuid) {
        Map<UUID, Long> map = holders.get(shardId);
        // Saves only when the bearer was present. The possibly empty inner map is kept.
        if (map != null && map.remove(uuid) != null) save();
    }

    /**
     * Produces the 1.1 layout. Only the copy out of the map is locked, so the text reflects one
     * consistent state.
     */
    String serialize() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Bearers of limited (mythic) shards and when they claimed them. Managed by Shardlore."));
        synchronized (this) {
            holders.forEach((id, map) -> map.forEach((uuid, at) -> yaml.set("holders." + id + "." + uuid, at)));
        }
        return yaml.saveToString();
    }

    private void save() {
        // A registry that never read its file cannot overwrite it with an empty map.
        if (!loaded) return;
        // Serialized on the caller's thread, so the IO task receives only a finished string.
        String data = serialize();
        io.execute(() -> {
            try {
                // The corrupt file is copied once, under a timestamped name, before the first
                // overwrite.
                if (backupNeeded && Files.exists(file)) {
                    Path copy = file.resolveSibling("mythics.yml.broken-" + System.currentTimeMillis());
                    Files.copy(file, copy);
                    backupNeeded = false;
                    logger.warning("Saved the unreadable registry as " + copy.getFileName());
                }
                Yamls.writeAtomic(file, data);
            } catch (IOException ex) {
                // Failures are only logged. Memory keeps the bearers, and any later save writes
                // the full state again.
                logger.log(Level.SEVERE, "Could not save mythics.yml", ex);
            }
        });
    }
}
