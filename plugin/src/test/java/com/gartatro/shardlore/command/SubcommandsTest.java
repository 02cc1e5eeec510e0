/*
 * Tests Subcommands.addAfter: insertion right after the anchor, appending when the anchor is
 * missing, and an existing name keeping its place.
 */
package com.gartatro.shardlore.command;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class SubcommandsTest {

    private static Subcommands.Subcommand sub() {
        return Subcommands.Subcommand.unlisted((sender, args) -> { });
    }

    @Test
    void addAfterKeepsTheEstablishedOrder() {
        Subcommands root = new Subcommands();
        root.add("help", sub());
        root.add("attune", sub());
        root.add("reload", sub());
        root.addAfter("help", "about", sub());
        assertEquals(List.of("help", "about", "attune", "reload"), List.copyOf(root.all().keySet()));
        root.addAfter("reload", "last", sub());
        root.addAfter("missing", "extra", sub());
        Subcommands.Subcommand replacement = sub();
        root.addAfter("help", "reload", replacement);
        assertEquals(List.of("help", "about", "attune", "reload", "last", "extra"), List.copyOf(root.all().keySet()));
        assertSame(replacement, root.get("reload").orElseThrow());
    }
}
