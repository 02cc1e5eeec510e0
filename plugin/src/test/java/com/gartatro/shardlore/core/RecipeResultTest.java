/*
 * Tests RecipeResult.parse: every result kind and a warning for each rejected form.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.gartatro.shardlore.core.RecipeResult.Kind;

class RecipeResultTest {

    @Test
    void parseReadsEveryKindAndWarnsOnTheRest() {
        // One warning list is shared by every call. The four valid inputs must add nothing to it,
        // and each of the five rejected inputs must add exactly one warning.
        List<String> w = new ArrayList<>();
        // The input is trimmed, the shard id is lowercased, and the count defaults to 1 when no
        // count is given.
        assertEquals(new RecipeResult(Kind.SHARD, "cinderveil", 1), RecipeResult.parse(" Shard:CinderVeil ", "r", w));
        assertEquals(new RecipeResult(Kind.CATALYST, null, 3), RecipeResult.parse("catalyst: 3", "r", w));
        // Text after "unbound:" is ignored rather than rejected.
        assertEquals(new RecipeResult(Kind.UNBOUND, null, 1), RecipeResult.parse("unbound:xyz", "r", w));
        assertEquals(Kind.TUNING_FORK, RecipeResult.parse("tuning_fork", "r", w).kind());
        assertEquals(List.of(), w);
        // Both a bare "catalyst" and "catalyst:1" are rejected, as are a null value, an empty
        // shard id and an unknown kind.
        for (String bad : new String[] {null, "shard: ", "catalyst", "catalyst:1", "gold"}) {
            assertNull(RecipeResult.parse(bad, "r", w), bad);
        }
        assertEquals(5, w.size(), w.toString());
    }
}
