/*
 * Tests ConfigUpgrader: missing top-level blocks are appended with their comments, present ones
 * are not, and the live text is kept byte for byte.
 */
package com.gartatro.shardlore.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigUpgraderTest {

    private static final String BUNDLED = """
            language: en

            # Tier scaling
            tiers:
              max: 3

              # per tier
              power: [1.0]

            # Feedback reports
            feedback:
              enabled: true
            teams:
              enabled: true
            """;

    @Test
    void appendsOnlyMissingBlocksWithTheirComments() {
        String current = "language: es\r\n# my note\r\ntiers:\r\n  max: 1";
        ConfigUpgrader.Result r = ConfigUpgrader.addMissingSections(current, Set.of("language", "tiers"), BUNDLED);
        assertEquals(List.of("feedback", "teams"), r.added());
        assertEquals(current + "\n"
                + "\n# Feedback reports\nfeedback:\n  enabled: true\n"
                + "\nteams:\n  enabled: true\n", r.text());

        r = ConfigUpgrader.addMissingSections("", Set.of("language", "feedback", "teams"), BUNDLED);
        assertEquals("\n# Tier scaling\ntiers:\n  max: 3\n\n  # per tier\n  power: [1.0]\n", r.text());

        current = "# mine\nlanguage: en   \n\nfeedback: {}\nteams: {}\ntiers: {}\n\n\n";
        r = ConfigUpgrader.addMissingSections(current, Set.of("language", "tiers", "feedback", "teams"), BUNDLED);
        assertEquals(current, r.text());
        assertEquals(List.of(), r.added());
    }
}
