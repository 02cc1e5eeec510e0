/*
 * Appends config sections that the bundled default has and the live file lacks, working on plain
 * text only. addMissingSections splits the bundled text into top-level blocks with topLevelBlocks,
 * then appends each block whose key is not among the present keys, in bundled order and separated
 * by a blank line.
 */
package com.gartatro.shardlore.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds config.yml sections an upgrade introduces, by appending them as raw text.
 *
 * <p>A top-level key that exists in the bundled default config but not in the live file is a
 * section this release added, so its block, with its comments, is appended. A top-level key already
 * present is never touched, and the existing text is kept byte-for-byte.
 *
 * <p>Pure text in, text out, so it can be tested without a server.
 */
public final class ConfigUpgrader {

    /** An unindented {@code key:} line. */
    private static final Pattern TOP_LEVEL_KEY = Pattern.compile("^([A-Za-z0-9_-]+):(\\s.*)?$");

    /** The outcome: the file to write, and the keys appended to it (empty when nothing was missing). */
    public record Result(String text, List<String> added) {}

    private ConfigUpgrader() {}

    /**
     * Append, to {@code current}, every top-level block the {@code bundled} default file has under a
     * key absent from {@code presentKeys}. Pass the keys the live file actually loads, so a block
     * already in place is never appended a second time.
     */
    public static Result addMissingSections(String current, Set<String> presentKeys, String bundled) {
        Map<String, String> blocks = topLevelBlocks(bundled);
        var out = new StringBuilder(current);
        var added = new ArrayList<String>();
        for (var block : blocks.entrySet()) {
            // Keys come from the live file's parse, so a key inside a commented-out block does not
            // count as present.
            if (presentKeys.contains(block.getKey())) continue;
            // End the existing text on a newline, then leave one blank line before the block.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            // strip drops the block's leading blank lines, so exactly one blank line separates it
            // from the text before. Example: current "a: 1" gains a newline, a blank line, the
            // block, then a final newline.
            out.append('\n').append(block.getValue().strip()).append('\n');
            added.add(block.getKey());
        }
        return new Result(out.toString(), added);
    }

    /**
     * Split a YAML document into its top-level blocks, in order, including the comments that lead
     * each one.
     */
    static Map<String, String> topLevelBlocks(String text) {
        // CRLF is normalised first. The -1 limit keeps trailing empty strings, so a final blank
        // line still counts as a line.
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        var keyLines = new ArrayList<Integer>();
        var keys = new ArrayList<String>();
        for (int i = 0; i < lines.length; i++) {
            // Matches unindented lines such as "tiers:" or "tiers: 3"; indented lines, "# ..."
            // comments and "- " list items do not match.
            var m = TOP_LEVEL_KEY.matcher(lines[i]);
            if (m.matches()) {
                keyLines.add(i);
                keys.add(m.group(1));
            }
        }
        // A key's block is its own line plus the empty or indented lines that follow it, preceded by
        // whatever lies between it and the previous block.
        var out = new LinkedHashMap<String, String>();
        int previousEnd = 0;
        for (int k = 0; k < keyLines.size(); k++) {
            int keyLine = keyLines.get(k);
            int end = keyLine + 1;
            // A line continues the block when it is empty or starts with whitespace, so an
            // unindented comment ends the block and leads the next one.
            while (end < lines.length
                    && (lines[end].isEmpty() || Character.isWhitespace(lines[end].charAt(0)))) {
                end++;
            }
            // Trailing blank lines are left out so every block ends on its last real line.
            int contentEnd = end;
            while (contentEnd > keyLine + 1 && lines[contentEnd - 1].isBlank()) contentEnd--;
            var block = new StringBuilder();
            for (int i = previousEnd; i < contentEnd; i++) block.append(lines[i]).append('\n');
            out.put(keys.get(k), block.toString());
            // The next block picks up the lines after this one, including the comments leading its key.
            previousEnd = contentEnd;
        }
        return out;
    }
}
