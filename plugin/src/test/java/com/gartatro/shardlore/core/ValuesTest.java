/*
 * Tests Values: the coercions and the default-plus-warning fallbacks the config parsers rely on.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValuesTest {

    private final List<String> w = new ArrayList<>();

    @Test
    void scalarsFallBackWithAWarning() {
        // 3.0 is a whole number and is accepted. null falls back to the default without a warning,
        // and the text "2.5" is parsed.
        assertEquals(3, Values.integer(3.0, 9, "p", w));
        assertEquals(9, Values.integer(null, 9, "p", w));
        assertEquals(2.5, Values.number("2.5", 1, "p", w));
        assertEquals(List.of(), w);
        // The fraction 3.5, the value 5_000_000_000 (which is past the int range), the text "NaN"
        // and infinity each fall back to the default. That adds the four warnings counted below.
        assertEquals(9, Values.integer(3.5, 9, "p", w));
        assertEquals(9, Values.integer(5_000_000_000L, 9, "p", w));
        assertEquals(1, Values.number("NaN", 1, "p", w));
        assertEquals(1, Values.number(Double.POSITIVE_INFINITY, 1, "p", w));
        assertEquals(4, w.size());

        // Text is trimmed and read without regard to case. "0" means false, and a word that is not
        // recognised, such as "maybe", returns the given default.
        assertTrue(Values.bool(" YES ", false));
        assertFalse(Values.bool("0", true));
        assertTrue(Values.bool("maybe", true));
    }

    @Test
    void listsAndNumberArraysTolerateBadEntries() {
        // null entries are dropped and the other entries keep their order.
        assertEquals(List.of(1, 2), Values.list(Arrays.asList(1, null, 2)));
        double[] def = {1.5, 2.0};
        // A bad entry takes the default at its own index. 'x' gets 2.0, and 'y' lies past the end
        // of the defaults and gets 1.0.
        assertArrayEquals(new double[] {3, 2.0, 1.0}, Values.numbers(List.of(3, "x", "y"), def, "p", w));
        assertEquals(List.of("p[1]: 'x' is not a finite number, using 2.0",
                "p[2]: 'y' is not a finite number, using 1.0"), w);
        // An empty list returns the default values.
        assertArrayEquals(def, Values.numbers(List.of(), def, "p", w));
    }
}
