/*
 * Tests FeedbackReport: length limits after normalizing, the body byte cap, JSON escaping through
 * Json.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.gartatro.shardlore.core.FeedbackReport.Problem;
import com.gartatro.shardlore.core.FeedbackReport.Type;

class FeedbackReportTest {

    private static final FeedbackReport.Origin ORIGIN = new FeedbackReport.Origin("1.0", "lite", "Paper", "1.21");

    private static Optional<Problem> problem(String message) {
        return new FeedbackReport(Type.BUG, message, ORIGIN).problem();
    }

    @Test
    void lengthAndSizeLimits() {
        assertEquals(Optional.of(Problem.TOO_SHORT), problem(null));
        assertEquals(Optional.of(Problem.TOO_SHORT), problem("   short\0\0\0\0\0   "));
        assertEquals(Optional.empty(), problem("  ten chars! "));
        assertEquals(Optional.empty(), problem("é".repeat(1900)));
        assertEquals(Optional.of(Problem.TOO_LONG), problem("x".repeat(2001)));
        assertEquals(Optional.of(Problem.TOO_LONG), problem("\"".repeat(2001)));
        assertEquals(Optional.of(Problem.TOO_LARGE), problem("\"".repeat(2000)));
        assertEquals(Optional.of(Problem.TOO_LARGE), problem("é".repeat(2000)));
    }

    @Test
    void jsonEscapesTheMessage() {
        FeedbackReport r = new FeedbackReport(Type.SUGGESTION, "say \"hi\" \\ now\n\ttab\u0001\r", ORIGIN);
        assertEquals("{\"type\":\"suggestion\",\"message\":\"say \\\"hi\\\" \\\\ now\\n\\ttab\\u0001\","
                + "\"pluginSlug\":\"shardlore\",\"pluginVersion\":\"1.0\",\"edition\":\"lite\","
                + "\"serverSoftware\":\"Paper\",\"serverVersion\":\"1.21\",\"source\":\"plugin\"}", r.json());
        assertEquals(Optional.of(Type.BUG), Type.parse(" Bug "));
    }
}
