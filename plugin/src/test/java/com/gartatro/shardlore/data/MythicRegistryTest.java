/*
 * Tests MythicRegistry on a temporary folder: legacy conversion, claims and the holder limit, and
 * a broken file kept aside.
 */
package com.gartatro.shardlore.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gartatro.shardlore.core.ShardDefinition;

class MythicRegistryTest {

    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    @TempDir
    Path folder;
    /**
     * Set by registry(), which points at mythics.yml in the temporary folder.
     */
    private Path file;
    /**
     * A single-thread executor handed to the registry. Tasks on it run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @AfterEach
    void stop() throws InterruptedException {
        // Waits up to five seconds for queued work to finish after each test, so a write does not
        // outlive the temporary folder.
        io.shutdown();
        io.awaitTermination(5, TimeUnit.SECONDS);
    }

    /**
     * On a single-thread executor, a no-op task can only finish after every task submitted before
     * it. So waiting on it means any queued save is already on disk before a new registry reads
     * the same folder.
     */
    private MythicRegistry registry() throws Exception {
        io.submit(() -> { }).get(); // let queued saves finish first
        file = folder.resolve("mythics.yml");
        // The clock always returns 777, which becomes the time recorded for a holder that has no
        // time of its own.
        return new MythicRegistry(folder.toFile(), Logger.getLogger("test"), io, () -> 777L);
    }

    @Test
    void legacyListsAreConvertedAndRewritten() throws Exception {
        MythicRegistry r = registry();
        // The file is in the legacy form, with each shard id mapped to a list of UUIDs.
        // "not-a-uuid" is skipped. gale is also listed under holders with the time 1234.
        Files.writeString(file, "ember:\n- " + A + "\n- not-a-uuid\n"
                + "gale:\n- " + B + "\nholders:\n  gale:\n    " + B + ": 1234\n");
        // After the first pass, the loop update calls registry() again, which waits for the save,
        // so the second pass reads the rewritten file.
        for (int pass = 0; pass < 2; pass++, r = registry()) { // the second pass reads the rewritten file
            assertTrue(r.load());
            // The listed ember holder had no time, so it gets the clock's 777.
            assertEquals(Map.of(A, 777L), r.holdersSince("ember"));
            assertEquals(Map.of(B, 1234L), r.holdersSince("gale"), "a recorded time wins over the list");
        }
        // The rewritten file has no list items left, so the legacy lists were replaced.
        assertFalse(Files.readString(file).contains("- "));
    }

    @Test
    void claimsNeedALoadAndRespectTheLimit() throws Exception {
        ShardDefinition mythic = ShardDefinition.parse("ember", Map.of("mythic", true), new ArrayList<>());
        MythicRegistry r = registry();
        // A shard with a holder limit cannot be claimed until load has succeeded. A shard with no
        // limit can be claimed at any time.
        assertFalse(r.tryClaim(mythic, A), "no claims before a successful load");
        assertTrue(r.tryClaim(ShardDefinition.parse("gale", Map.of(), new ArrayList<>()), A));
        assertEquals(Set.of(), r.shardIds(), "unlimited shards are not recorded");
        assertTrue(r.load());
        assertTrue(r.tryClaim(mythic, A));
        // The same holder may claim again. A second player is refused, because a mythic shard
        // defaults to one holder.
        assertTrue(r.tryClaim(mythic, A));
        assertFalse(r.tryClaim(mythic, B));
    }

    @Test
    void brokenFileIsKeptAsideOnTheNextSave() throws Exception {
        MythicRegistry r = registry();
        // A valid file is loaded first, so the registry holds A as the ember holder since 5.
        Files.writeString(file, "holders:\n  ember:\n    " + A + ": 5\n");
        assertTrue(r.load());
        // holders is now a plain number rather than a section, so load fails and returns false.
        Files.writeString(file, "holders: 5\n");
        assertFalse(r.load());
        assertEquals(Map.of(A, 5L), r.holdersSince("ember"), "bearers survive a broken reload");
        // Adding a holder queues a save. That save first copies the broken file aside under a name
        // containing ".yml.broken-" and then writes the in-memory holders.
        r.add("gale", B);

        r = registry();
        // registry() above has waited for that save. The copy must hold the broken text exactly.
        try (Stream<Path> files = Files.list(folder)) {
            assertEquals(List.of("holders: 5\n"), files.filter(f -> f.toString().contains(".yml.broken-"))
                    .map(f -> assertDoesNotThrow(() -> Files.readString(f))).toList());
        }
        // The new file holds both the kept ember holder and gale's holder at the clock time 777.
        assertTrue(r.load());
        assertEquals(Map.of(A, 5L), r.holdersSince("ember"));
        assertEquals(Map.of(B, 777L), r.holdersSince("gale"));
    }
}
