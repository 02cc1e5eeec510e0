/*
 * Keeps active player profiles in a concurrent map and reads and writes players/<uuid>.yml on one
 * daemon IO thread. preload starts a read early and parks its Future in a cache bounded by size
 * and time. activate takes that Future later, or reads synchronously if there is none. save builds
 * YAML text on the caller's thread before queuing the write, and the single thread runs reads and
 * writes in submission order. Unreadable files yield a fresh profile that backs up the damaged
 * file on its first write.
 */
package com.gartatro.shardlore.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.gartatro.shardlore.config.Yamls;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * One {@code players/<uuid>.yml} per player, cached in memory while active.
 *
 * <p>Profiles are written through a single background thread. Reads the cache
 * does not hold ({@link #getAny}) block until the file has been read.
 */
public final class ProfileStore {

    private final Path dir;
    private final Logger logger;
    private final IntSupplier startResonance;
    /**
     * Profiles currently active. save runs the hook only for the instance stored here.
     */
    private final Map<UUID, PlayerProfile> online = new ConcurrentHashMap<>();
    /**
     * Reads started by preload. Entries expire after a minute or when more than 512 pile up;
     * eviction drops the Future without cancelling its read.
     */
    private final Cache<UUID, Future<PlayerProfile>> pending = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .maximumSize(512)
            .build();
    /**
     * Runs on the saving thread just before an online profile is serialized. The default does
     * nothing.
     */
    private volatile Consumer<PlayerProfile> beforeOnlineSave = profile -> {};
    /**
     * A single worker keeps reads and writes in submission order. It is a daemon, so shutdown must
     * wait for it explicitly.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Shardlore-IO");
        t.setDaemon(true);
        return t;
    });

    public ProfileStore(File dataFolder, Logger logger, IntSupplier startResonance) {
        this.dir = dataFolder.toPath().resolve("players");
        this.logger = logger;
        this.startResonance = startResonance;
    }

    public void beforeOnlineSave(Consumer<PlayerProfile> hook) {
        beforeOnlineSave = hook;
    }

    public ExecutorService ioExecutor() {
        return io;
    }

    public void preload(UUID uuid) {
        if (online.containsKey(uuid)) return;
        // computeIfAbsent allows only one preload read per player. A player already online skips
        // it.
        pending.asMap().computeIfAbsent(uuid, id -> io.submit(() -> read(id)));
    }

    /** Activates the player's profile, loading it if it is not cached yet. */
    public PlayerProfile get(Player player) {
        return activate(player.getUniqueId());
    }

    PlayerProfile activate(UUID uuid) {
        // The loader runs inside computeIfAbsent, so concurrent activations of one player share
        // one profile, possibly blocking on the IO thread.
        return online.computeIfAbsent(uuid, id -> {
            // Removing the Future means it is used once. If it has expired, the file is read
            // again.
            Future<PlayerProfile> prepared = pending.asMap().remove(id);
            return prepared == null ? loadBlocking(id) : await(id, prepared);
        });
    }

    /** In-memory copy, or {@code null} when the player is not active. */
    public PlayerProfile cached(UUID uuid) {
        return online.get(uuid);
    }

    public Collection<PlayerProfile> cachedProfiles() {
        return online.values();
    }

    /** Whether any profile exists for this player, without loading it into the cache. */
    public boolean exists(UUID uuid) {
        // Checks only the cache and whether the file exists, without reading it. An online profile
        // that was never saved still counts.
        return online.containsKey(uuid) || Files.isRegularFile(file(uuid));
    }

    /** Blocking; for commands acting on players who may be offline. Never call per tick. */
    public PlayerProfile getAny(UUID uuid) {
        PlayerProfile p = online.get(uuid);
        // Offline profiles are returned without being cached, so changes persist only through an
        // explicit save.
        return p != null ? p : loadBlocking(uuid);
    }

    public void unload(UUID uuid) {
        PlayerProfile p = online.get(uuid);
        if (p != null) {
            // Saving before removing lets the hook see the online instance. The two-argument
            // remove leaves a profile activated in the meantime untouched.
            save(p);
            online.remove(uuid, p);
        }
    }

    /** Snapshots on the calling thread, writes on the IO thread. */
    public void save(PlayerProfile profile) {
        // Runs the hook only for the online instance, not for uncached profiles from getAny.
        if (online.get(profile.uuid()) == profile) beforeOnlineSave.accept(profile);
        String data = profile.serialize();
        UUID uuid = profile.uuid();
        io.execute(() -> write(profile, data));
        // Drops any preloaded Future: it may have read the file before this write and would return
        // stale data.
        pending.invalidate(uuid);
    }

    /** Queues a save of every cached profile. */
    public void saveAllAsync() {
        for (PlayerProfile p : online.values()) save(p);
    }

    /** Flushes everything and waits for the IO queue to drain. */
    public void shutdown() {
        for (PlayerProfile p : online.values()) save(p);
        // Saves queued above still run after shutdown(). awaitTermination then waits up to ten
        // seconds for them.
        io.shutdown();
        try {
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("Timed out while saving player data");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private PlayerProfile loadBlocking(UUID uuid) {
        // On the IO thread itself the read runs inline, because submitting and waiting there would
        // block the only worker forever.
        if (Thread.currentThread().getName().equals("Shardlore-IO")) return read(uuid);
        return await(uuid, io.submit(() -> read(uuid)));
    }

    private PlayerProfile await(UUID uuid, Future<PlayerProfile> load) {
        try {
            return load.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // Keeps the interrupt flag set and returns a recovery profile, which backs up the real
            // file on its first save.
            return recoveryProfile(uuid);
        } catch (ExecutionException ex) {
            logger.log(Level.SEVERE, "Could not load player data for " + uuid, ex.getCause());
            return recoveryProfile(uuid);
        }
    }

    private PlayerProfile read(UUID uuid) {
        Path f = file(uuid);
        // No file means a new player: a default profile that needs no backup.
        if (Files.notExists(f)) return new PlayerProfile(uuid, startResonance.getAsInt());
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(f, StandardCharsets.UTF_8));
            // A file that parses to no keys, such as an empty one, is treated as damaged.
            if (yaml.getKeys(false).isEmpty()) throw new InvalidConfigurationException("Empty player profile");
        } catch (IOException | InvalidConfigurationException ex) {
            // Start with a fresh profile that backs up the damaged file on its first save.
            logger.log(Level.SEVERE,
                    "Player data file " + f.getFileName() + " is unreadable; starting fresh", ex);
            return recoveryProfile(uuid);
        }
        return PlayerProfile.deserialize(uuid, yaml, startResonance.getAsInt());
    }

    private PlayerProfile recoveryProfile(UUID uuid) {
        PlayerProfile profile = new PlayerProfile(uuid, startResonance.getAsInt());
        profile.backupBeforeSave = true;
        return profile;
    }

    private void write(PlayerProfile profile, String data) {
        UUID uuid = profile.uuid();
        try {
            Path target = file(uuid);
            // The backup is taken once, before the first overwrite. The flag stays set if the copy
            // fails, so the next write tries again.
            if (profile.backupBeforeSave && !Files.notExists(target)) {
                Path backup = target.resolveSibling(target.getFileName() + ".broken-" + System.currentTimeMillis());
                Files.copy(target, backup);
                profile.backupBeforeSave = false;
                logger.warning("Saved the unreadable player file as " + backup.getFileName());
            }
            Yamls.writeAtomic(target, data);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save player data for " + uuid, ex);
        }
    }

    private Path file(UUID uuid) {
        return dir.resolve(uuid + ".yml");
    }
}
