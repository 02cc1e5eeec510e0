/*
 * Holds one player's mutable state in volatile fields so every thread sees the latest values:
 * name, shard and tier, resonance, HUD toggle, initialization flag, cooldown snapshot and
 * last-seen time. The package-private serialize turns it into YAML text. deserialize rebuilds it,
 * falling back to a new profile's defaults for every missing key. Cooldowns are stored as
 * remaining durations together with the epoch millis of the snapshot.
 */
package com.gartatro.shardlore.data;

import com.gartatro.shardlore.core.PersistedCooldowns;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player state, owned by the store.
 *
 * <p>Remaining cooldowns are stored under {@code cooldowns.remaining} together
 * with the millisecond at which the snapshot was taken ({@code cooldowns.saved-at}).
 */
public final class PlayerProfile {

    private final UUID uuid;
    private volatile String lastName;
    private volatile String shardId;
    /**
     * Never below 1: every setter and deserialize clamp it with Math.max(1, ...).
     */
    private volatile int tier = 1;
    private volatile int resonance;
    private volatile boolean hud = true;
    private volatile boolean initialized;
    /**
     * Always an immutable map that is replaced whole, never mutated, so other threads never see a
     * partial update.
     */
    private volatile Map<String, Long> storedCooldowns = Map.of();
    /**
     * Only meaningful while storedCooldowns is non-empty. clearStoredCooldowns leaves it
     * unchanged.
     */
    private volatile long cooldownsSavedAt;
    private volatile long lastSeen;
    /** Set on recovery profiles; the first save backs up the existing file. */
    boolean backupBeforeSave;

    public PlayerProfile(UUID uuid, int startResonance) {
        this.uuid = uuid;
        // New profiles start at the configured resonance. deserialize passes the stored value here
        // instead.
        this.resonance = startResonance;
    }

    public UUID uuid() { return uuid; }

    public String lastName() { return lastName; }
    public void lastName(String name) { this.lastName = name; }

    public String shardId() { return shardId; }
    public boolean hasShard() { return shardId != null; }

    public void shard(String id, int tier) {
        // A null id leaves hasShard false, but the tier is still clamped: tier 0 becomes 1.
        this.shardId = id;
        this.tier = Math.max(1, tier);
    }

    public int tier() { return tier; }
    public void tier(int tier) { this.tier = Math.max(1, tier); }

    public int resonance() { return resonance; }
    /**
     * Accepts any int, negatives included.
     */
    public void resonance(int value) { this.resonance = value; }

    public boolean hud() { return hud; }
    public void hud(boolean hud) { this.hud = hud; }

    public boolean initialized() { return initialized; }
    public void initialized(boolean initialized) { this.initialized = initialized; }

    /** Remaining cooldown time stored with the profile. */
    public Map<String, Long> storedCooldowns() { return storedCooldowns; }

    /** Epoch millis at which {@link #storedCooldowns()} was snapshotted; {@code 0} when never recorded. */
    public long cooldownsSavedAt() { return cooldownsSavedAt; }

    /** Snapshots what is still on cooldown and records the moment, in one step, so both are saved together. */
    public void storeCooldowns(Map<String, Long> remaining, long savedAtEpoch) {
        // Map.copyOf detaches the snapshot from the caller's map and rejects null keys or values.
        this.storedCooldowns = Map.copyOf(remaining);
        this.cooldownsSavedAt = savedAtEpoch;
    }

    /**
     * Leaves the saved-at time unchanged. Once the map is empty, serialize writes neither key.
     */
    public void clearStoredCooldowns() { this.storedCooldowns = Map.of(); }

    /** When the player was last seen (epoch millis); {@code 0} when never recorded. */
    public long lastSeen() { return lastSeen; }
    public void lastSeen(long epochMillis) { this.lastSeen = epochMillis; }

    String serialize() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", lastName);
        yaml.set("shard", shardId);
        yaml.set("tier", tier);
        yaml.set("resonance", resonance);
        yaml.set("hud", hud);
        yaml.set("initialized", initialized);
        // Zero means never recorded and is omitted. deserialize reads the missing key back as 0.
        if (lastSeen > 0) yaml.set("last-seen", lastSeen);
        // saved-at is written only alongside a non-empty snapshot.
        if (!storedCooldowns.isEmpty()) {
            yaml.set("cooldowns.saved-at", cooldownsSavedAt);
            yaml.set("cooldowns.remaining", new LinkedHashMap<>(storedCooldowns));
        }
        return yaml.saveToString();
    }

    static PlayerProfile deserialize(UUID uuid, YamlConfiguration yaml, int startResonance) {
        // Every missing key falls back to the default a new profile has; resonance falls back to
        // startResonance.
        PlayerProfile p = new PlayerProfile(uuid, yaml.getInt("resonance", startResonance));
        p.lastName = yaml.getString("name");
        String shard = yaml.getString("shard");
        // A blank shard string is treated as having no shard.
        p.shardId = shard == null || shard.isBlank() ? null : shard;
        p.tier = Math.max(1, yaml.getInt("tier", 1));
        p.hud = yaml.getBoolean("hud", true);
        p.initialized = yaml.getBoolean("initialized", false);
        p.lastSeen = yaml.getLong("last-seen", 0);
        ConfigurationSection remaining = yaml.getConfigurationSection("cooldowns.remaining");
        if (remaining != null) {
            Map<String, Object> raw = new LinkedHashMap<>();
            // Values are collected raw, in file order, and PersistedCooldowns.parse does the
            // conversion.
            for (String key : remaining.getKeys(false)) raw.put(key, remaining.get(key));
            p.storedCooldowns = Map.copyOf(PersistedCooldowns.parse(raw));
            // Defaults to 0 when absent, which the accessor documents as never recorded.
            p.cooldownsSavedAt = yaml.getLong("cooldowns.saved-at", 0);
        }
        return p;
    }
}
