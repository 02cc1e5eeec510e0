/*
 * Tests Settings: the webhook URL rule, and a bad feedback or Discord URL turning that feature off
 * with a warning.
 */
package com.gartatro.shardlore.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsTest {

    /**
     * JUnit makes a new test instance for each test method by default, so every test starts with
     * an empty warning list.
     */
    private final List<String> w = new ArrayList<>();

    /**
     * Nests the given map under one top-level key, which is the shape Settings.parse reads.
     */
    private Settings parse(String section, Map<String, Object> map) {
        return Settings.parse(Map.of(section, map), w);
    }

    private static boolean allowed(String url) {
        return Settings.isAllowedWebhookUrl(url);
    }

    @Test
    void webhookUrlsNeedHttpsUnlessLocal() {
        assertTrue(allowed("https://x.example/hook"));
        assertTrue(allowed("http://localhost:8080/hook"));
        assertTrue(allowed("HTTP://127.0.0.1/hook"));
        assertFalse(allowed("http://example.com/hook"));
        // The host must be exactly localhost, not merely start with it. Port 70000 is outside the
        // valid range, and a URL with no host fails.
        assertFalse(allowed("http://localhost.example.com/hook"));
        assertFalse(allowed("ftp://localhost/hook"));
        assertFalse(allowed("https://example.com:70000/"));
        assertFalse(allowed("https:///path"));
        assertFalse(allowed("not a url"));
    }

    @Test
    void badFeedbackEndpointTurnsReportsOff() {
        // With no feedback section at all, reports are on and use the built-in endpoint.
        Settings.Feedback standard = new Settings.Feedback(true, Settings.Feedback.DEFAULT_ENDPOINT);
        assertEquals(standard, Settings.parse(Map.of(), w).feedback());
        // A blank endpoint falls back to the default without adding a warning.
        assertEquals(standard, parse("feedback", Map.of("endpoint", "  ")).feedback());
        // When feedback is disabled, the endpoint is kept as written and not checked, so "junk"
        // causes no warning.
        assertEquals(new Settings.Feedback(false, "junk"),
                parse("feedback", Map.of("enabled", false, "endpoint", "junk")).feedback());
        assertEquals(List.of(), w);
        // An http URL to a non-local host turns reports off and adds the exact warning below.
        assertFalse(parse("feedback", Map.of("endpoint", "http://example.com/api")).feedback().enabled());
        assertEquals(List.of("feedback.endpoint is not an https:// URL; /shardlore report is off"), w);
    }

    @Test
    void badDiscordUrlTurnsTheRelayOff() {
        // The http URL turns the Discord relay off with one warning, so wants answers false for
        // this event.
        Settings s = parse("discord", Map.of("enabled", true, "webhook-url", "http://x.example"));
        assertFalse(s.discord().wants("shatter"));
        assertEquals(1, w.size());
        // The events map turns off only the event it lists as "no". An event it does not mention,
        // such as max-tier, stays wanted.
        s = parse("discord", Map.of("enabled", true, "webhook-url", "https://x.example", "events", Map.of("shatter", "no")));
        assertTrue(s.discord().wants("max-tier"));
        assertFalse(s.discord().wants("shatter"));
    }
}
