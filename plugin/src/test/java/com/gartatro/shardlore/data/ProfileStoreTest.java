/*
 * Tests ProfileStore on a temporary folder: a profile round-trips, and an unreadable file gives a
 * fresh profile and is backed up as .broken-* on the first save.
 */
package com.gartatro.shardlore.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileStoreTest {

    @TempDir
    Path folder;

    private ProfileStore store() {
        // The supplier's 5 is the resonance a fresh profile starts with, as the broken-file test
        // below checks.
        return new ProfileStore(folder.toFile(), Logger.getLogger("test"), () -> 5);
    }

    @Test
    void profileRoundTrips() {
        UUID id = UUID.randomUUID();
        ProfileStore store = store();
        // getAny gives a profile even for a player with no file yet.
        PlayerProfile p = store.getAny(id);
        p.lastName("Alex");
        p.shard("cinderveil", 2);
        p.resonance(7);
        p.hud(false);
        p.initialized(true);
        p.lastSeen(1_700_000_000_000L);
        // Stores two cooldowns together with the time they were saved.
        p.storeCooldowns(Map.of("primary", 1_500L, "b:secondary", 9_000L), 1_700_000_000_500L);
        store.save(p);
        // The store is shut down before a second store over the same folder reads the file back.
        store.shutdown();

        PlayerProfile q = store().getAny(id);
        // The fields are gathered into one list so that a single assertion reports every mismatch.
        // The cooldowns are compared with what p returns rather than with the input map, so any
        // conversion storeCooldowns makes still matches.
        assertEquals(List.of("Alex", "cinderveil", 2, 7, false, true, 1_700_000_000_000L, p.storedCooldowns(), 1_700_000_000_500L),
                List.of(q.lastName(), q.shardId(), q.tier(), q.resonance(), q.hud(), q.initialized(), q.lastSeen(),
                        q.storedCooldowns(), q.cooldownsSavedAt()));
    }

    @Test
    void unreadableFileIsBackedUpOnFirstSave() throws IOException {
        Path players = Files.createDirectories(folder.resolve("players"));
        UUID broken = UUID.randomUUID();
        UUID empty = UUID.randomUUID();
        // One file has an unclosed bracket and the other is empty, and both are unreadable as
        // profiles.
        Files.writeString(players.resolve(broken + ".yml"), "shard: [cinderveil\n");
        Files.writeString(players.resolve(empty + ".yml"), "");

        ProfileStore store = store();
        PlayerProfile p = store.getAny(broken);
        // The unreadable file gives a fresh profile with the default resonance of 5.
        assertEquals(5, p.resonance());
        p.resonance(3);
        store.save(p);
        // The second save must not make a second backup.
        store.save(p);
        store.save(store.getAny(empty));
        store.shutdown();

        assertEquals(List.of("shard: [cinderveil\n"), backups(players, broken), "one backup, before the first overwrite");
        // An empty file is backed up the same way as a broken one.
        assertEquals(List.of(""), backups(players, empty));
        // After the backup, the new file holds the saved resonance of 3.
        assertEquals(3, store().getAny(broken).resonance());
    }

    /**
     * Returns the contents of every file whose name starts with the player's "<uuid>.yml.broken-"
     * prefix.
     */
    private static List<String> backups(Path dir, UUID id) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith(id + ".yml.broken-"))
                    .map(f -> assertDoesNotThrow(() -> Files.readString(f))).toList();
        }
    }
}
