/*
 * Represents one player bug report or suggestion and builds the JSON body and header value used to
 * send it. The message is normalized on construction. check validates raw text length before a
 * report exists, problem adds the cap on encoded body bytes, and json assembles fields from the
 * report, its Origin and fixed constants through Json.string.
 */
package com.gartatro.shardlore.core;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

/**
 * One piece of in-game feedback: a bug or a suggestion.
 */
public record FeedbackReport(Type type, String message, Origin origin) {

    public static final String PLUGIN_SLUG = "shardlore";
    public static final String SOURCE = "plugin";
    public static final String HEADER = "X-Gartatro-Plugin";

    public static final int MIN_LENGTH = 10;
    public static final int MAX_LENGTH = 2000;
    public static final int MAX_BODY_BYTES = 4096;

    public FeedbackReport {
        // Normalizing here keeps the stored message, check and json working on the same text: null
        // becomes empty, and NUL characters are removed before stripping surrounding whitespace.
        message = normalize(message);
    }

    public static String normalize(String message) {
        return message == null ? "" : message.replace("\0", "").strip();
    }

    /** Length of the normalized message in UTF-16 code units. */
    public static int length(String message) {
        return normalize(message).length();
    }

    /** Whether a player message is within the length limits. */
    public static Optional<Problem> check(String message) {
        // Length is measured after normalization, so '   short   ' counts as 5 and null counts as
        // 0; both give TOO_SHORT.
        int length = length(message);
        if (length < MIN_LENGTH) {
            return Optional.of(Problem.TOO_SHORT);
        }
        if (length > MAX_LENGTH) {
            return Optional.of(Problem.TOO_LONG);
        }
        return Optional.empty();
    }

    /** Whether this report can actually be sent. Empty when the body is within the cap. */
    public Optional<Problem> problem() {
        Optional<Problem> problem = check(message);
        // The byte check runs only when the length check passed, so an over-long message reports
        // TOO_LONG rather than TOO_LARGE.
        if (problem.isEmpty() && json().getBytes(StandardCharsets.UTF_8).length > MAX_BODY_BYTES) {
            // A message can sit inside the character limit and still blow past the byte limit once
            // escaped, for example a report of nothing but `"` characters.
            return Optional.of(Problem.TOO_LARGE);
        }
        return problem;
    }

    public String json() {
        // Field order is fixed, and the type is sent as its lowercase wire name.
        return "{\"type\":" + Json.string(type.wire())
                + ",\"message\":" + Json.string(message)
                + ",\"pluginSlug\":" + Json.string(PLUGIN_SLUG)
                + ",\"pluginVersion\":" + Json.string(origin.pluginVersion())
                + ",\"edition\":" + Json.string(origin.edition())
                + ",\"serverSoftware\":" + Json.string(origin.serverSoftware())
                + ",\"serverVersion\":" + Json.string(origin.serverVersion())
                + ",\"source\":" + Json.string(SOURCE) + "}";
    }

    /** The UA-style plugin identifier, for example {@code shardlore/0.1.0}. */
    public String headerValue() {
        return PLUGIN_SLUG + "/" + origin.pluginVersion();
    }

    public enum Type {
        BUG,
        SUGGESTION;

        public String wire() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Type> parse(String raw) {
            for (Type type : values()) {
                // Matching ignores case and surrounding spaces, so ' Bug ' gives BUG; null is
                // compared as empty text and matches nothing.
                if (type.wire().equalsIgnoreCase(raw == null ? "" : raw.trim())) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }
    }

    public enum Problem {
        TOO_SHORT,
        TOO_LONG,
        TOO_LARGE
    }

    /**
     * Where the report came from. Version and software fields are cleaned and capped; an empty one
     * becomes {@code unknown}.
     */
    public record Origin(String pluginVersion, String edition, String serverSoftware, String serverVersion) {

        public Origin {
            pluginVersion = field(pluginVersion, 40);
            serverSoftware = field(serverSoftware, 80);
            serverVersion = field(serverVersion, 120);
        }

        /**
         * Control characters become spaces and the result is stripped. Capping happens before a
         * second strip, so a value cut mid-word keeps no trailing space, and a value that ends up
         * empty becomes unknown.
         */
        private static String field(String value, int max) {
            // Replace control characters rather than ship them.
            String cleaned = value == null ? "" : value.replaceAll("[\\x00-\\x1F\\x7F]", " ").strip();
            if (cleaned.length() > max) {
                cleaned = cleaned.substring(0, max).strip();
            }
            return cleaned.isEmpty() ? "unknown" : cleaned;
        }
    }
}
