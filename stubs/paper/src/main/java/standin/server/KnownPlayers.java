/*
 * Part of the plain stand-in server (not a real Paper server): the players who have joined before,
 * by name (any case) with their offline-mode UUID, kept in known-players.yml in the server folder so
 * they are still known after a restart. Serves getOfflinePlayerIfCached for players who are offline.
 */
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

final class KnownPlayers {

    /** A player the server has seen, who may be offline now. */
    static final class Known implements OfflinePlayer {
        private final String name;
        private final UUID uuid;

        Known(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return name; }
        @Override public boolean hasPlayedBefore() { return true; }
        @Override public boolean isOnline() { return getPlayer() != null; }

        /** The online player, or null. */
        public Player getPlayer() {
            StandinServer server = StandinServer.get();
            Player p = server == null ? null : server.getPlayerExact(name);
            return p != null && p.getUniqueId().equals(uuid) ? p : null;
        }

        @Override public String toString() { return "OfflinePlayer(" + name + ", " + uuid + ")"; }
    }

    private final Path file;
    private final Map<String, Known> byName = new LinkedHashMap<>();

    KnownPlayers(Path serverDir) {
        this.file = serverDir.resolve("known-players.yml");
        if (!Files.exists(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            Object loaded = new Yaml().load(in);
            if (loaded instanceof Map<?, ?> map) {
                map.forEach((k, v) -> {
                    String name = String.valueOf(k);
                    byName.put(name.toLowerCase(Locale.ROOT), new Known(name, UUID.fromString(String.valueOf(v))));
                });
            }
        } catch (IOException | RuntimeException e) {
            Output.line("[server] WARNING: could not read " + file + ": " + e);
        }
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    synchronized Known get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Whether this name was known before; records it (and saves the file) when it was not. */
    synchronized boolean remember(String name, UUID uuid) {
        Known before = byName.get(name.toLowerCase(Locale.ROOT));
        if (before != null && before.getUniqueId().equals(uuid) && before.getName().equals(name)) return true;
        byName.put(name.toLowerCase(Locale.ROOT), new Known(name, uuid));
        save();
        return before != null && before.getUniqueId().equals(uuid);
    }

    private void save() {
        Map<String, String> out = new LinkedHashMap<>();
        byName.values().forEach(k -> out.put(k.getName(), k.getUniqueId().toString()));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                new Yaml(options).dump(out, w);
            }
        } catch (IOException e) {
            Output.line("[server] WARNING: could not write " + file + ": " + e);
        }
    }
}
