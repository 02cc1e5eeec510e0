/*
 * Tests DoubleTapDetector: an inclusive window, pairs consumed once, players apart, forget, and
 * the 50 ms floor.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DoubleTapDetectorTest {

    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();

    @Test
    void pairsPressesWithinTheWindow() {
        DoubleTapDetector d = new DoubleTapDetector(300);
        assertFalse(d.tap(a, 0));
        assertFalse(d.tap(b, 100));
        assertTrue(d.tap(a, 200));
        assertFalse(d.tap(a, 350), "the pair was consumed");
        assertTrue(d.tap(a, 650), "exactly the window still counts");
        assertFalse(d.tap(a, 1_000));
        assertFalse(d.tap(a, 1_301));
        d.forget(a);
        assertFalse(d.tap(a, 1_302));
        assertTrue(d.tap(b, 400));
        d = new DoubleTapDetector(10);
        d.tap(a, 0);
        assertTrue(d.tap(a, 50), "tiny windows are raised to 50 ms");
    }
}
