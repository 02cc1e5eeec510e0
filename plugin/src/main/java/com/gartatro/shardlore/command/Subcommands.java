/*
 * Holds the /shardlore subcommand table as a name-to-declaration map kept in insertion order.
 * Callers register with add or addAfter, dispatch through get, and walk all() for help and
 * completion. Each declaration bundles its permission, usage text, player-only and listed flags,
 * runner and argument completer.
 */
package com.gartatro.shardlore.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.command.CommandSender;

/**
 * The {@code /shardlore} subcommand table.
 *
 * <p>Each subcommand declaration carries its own permission so dispatch and completion gate from the
 * same field. Names are kept in insertion order, so help and tab completion list subcommands in a
 * stable order.
 */
public final class Subcommands {

    /** A subcommand body. */
    @FunctionalInterface
    public interface Runner {
        void run(CommandSender sender, String[] args);
    }

    /** Tab-complete a subcommand's own arguments. */
    @FunctionalInterface
    public interface Completer {
        List<String> complete(CommandSender sender, String[] args);
    }

    /**
     * A subcommand declaration. {@code playerOnly} marks subcommands only players may run;
     * {@code listed} controls whether it appears in help and tab completion.
     *
     * @param permission Nullable: {@code null} for an unlisted subcommand.
     */
    public record Subcommand(
            String permission,
            String usage,
            boolean playerOnly,
            boolean listed,
            Runner runner,
            Completer completer
    ) {
        /** A listed subcommand that runs, and completes its own arguments. */
        public static Subcommand of(String permission, String usage, boolean playerOnly,
                                    Runner runner, Completer completer) {
            // The general factory; always produces a listed entry.
            return new Subcommand(permission, usage, playerOnly, true, runner, completer);
        }

        /** A listed subcommand with no tab-completion of its own. */
        public static Subcommand of(String permission, String usage, boolean playerOnly, Runner runner) {
            // The default completer returns an immutable empty list, so no argument suggestions
            // are offered.
            return of(permission, usage, playerOnly, runner, (sender, args) -> List.of());
        }

        /** A reachable but unadvertised subcommand (no permission gate, no listing). */
        public static Subcommand unlisted(Runner runner) {
            // Carries a null permission and empty usage; listed is false, so it is left out
            // wherever entries are filtered on listed.
            return new Subcommand(null, "", false, false, runner, (sender, args) -> List.of());
        }
    }

    private final Map<String, Subcommand> entries = new LinkedHashMap<>();

    /** Register {@code name}, replacing any subcommand already bound to it. */
    public void add(String name, Subcommand sub) {
        // LinkedHashMap.put on an existing key replaces the value but keeps the key's original
        // position.
        entries.put(name, sub);
    }

    /**
     * Register {@code sub} under {@code name} immediately after the existing {@code anchor},
     * preserving the established order. If {@code anchor} is absent, or {@code name} already
     * exists, this behaves like {@link #add}.
     */
    public void addAfter(String anchor, String name, Subcommand sub) {
        // A missing anchor means the new name goes at the end; an existing name keeps its current
        // slot and is not moved after the anchor.
        if (!entries.containsKey(anchor) || entries.containsKey(name)) {
            add(name, sub);
            return;
        }
        // LinkedHashMap has no positional insert, so the map is rebuilt: snapshot the entries,
        // clear, then re-put in order, inserting right after the anchor. The copy is needed
        // because clear would empty the live entry view. Example: a, b, c with addAfter("a", "x",
        // sub) becomes a, x, b, c.
        var old = new ArrayList<>(entries.entrySet());
        entries.clear();
        for (var e : old) {
            entries.put(e.getKey(), e.getValue());
            if (e.getKey().equals(anchor)) entries.put(name, sub);
        }
    }

    public Optional<Subcommand> get(String name) {
        // An unknown name gives an empty Optional rather than null.
        return Optional.ofNullable(entries.get(name));
    }

    /** All declared subcommands in registration order, listed or not. */
    public Map<String, Subcommand> all() {
        // A read-only view, not a copy, so later add calls show up through it.
        return Collections.unmodifiableMap(entries);
    }
}
