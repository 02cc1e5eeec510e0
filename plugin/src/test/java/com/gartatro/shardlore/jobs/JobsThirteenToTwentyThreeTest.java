/*
 * Job tests 13 to 23, run through the plugin as the stand-in server loads
 * it: energy, resetcd, toggle, reload, report, tab completion, death and resonance, crafting,
 * autosave, Folia mode and language. Each test only types console lines, edits files in the server
 * folder, and checks what came back (messages, files, status lines, a local report receiver).
 */
package com.gartatro.shardlore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import standin.server.Output;

class JobsThirteenToTwentyThreeTest extends ServerTest {

    /**
     * The crafting grid given to the craft console command: three rows split by '/', with DIAMOND
     * in the centre cell; job16 swaps DIAMOND for EMERALD to check that an edited recipes.yml
     * takes effect on reload.
     */
    private static final String UNBOUND_GRID = "- AMETHYST_SHARD -/AMETHYST_SHARD DIAMOND AMETHYST_SHARD/- AMETHYST_SHARD -";

    /**
     * Loads shards.yml from disk on each call, so it sees what the toggle command wrote rather
     * than any copy held in memory; callers pass the opposite of the value they expect as absent,
     * so a missing key fails the assertion too.
     */
    private boolean flag(String path, boolean absent) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(data().resolve("shards.yml").toFile());
        return yaml.getBoolean(path, absent);
    }

    /**
     * Strips the six characters of "[tab] " from the first completion line; orElseThrow fails the
     * test with NoSuchElementException when the command printed no such line.
     */
    private String tab(String partial) {
        return run("tab " + partial).stream().filter(l -> l.startsWith("[tab] ")).findFirst().orElseThrow().substring(6);
    }

    /**
     * Keeps only the last "[craft] " line, prefix included, since reduce((a, b) -> b) discards the
     * earlier ones.
     */
    private String craft(String player, String grid) {
        return run("craft " + player + " " + grid).stream().filter(l -> l.startsWith("[craft] ")).reduce((a, b) -> b).orElseThrow();
    }

    /**
     * Substring match for messages that carry a variable tail, such as a cooldown's remaining
     * time.
     */
    private static boolean any(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void job13_energy() {
        start();
        run("join Steve");
        // A player who has just joined reads 5 of a maximum of 10.
        assertEquals(List.of("[Shardlore] Steve has 5/10 resonance."), said("CONSOLE", "shardlore energy Steve"));
        List<String> set = run("shardlore energy Steve set 3");
        assertTrue(set.contains("[CONSOLE] [Shardlore] Steve now has 3/10 resonance."));
        assertTrue(set.contains("[Steve] [Shardlore] Your resonance was set to 3/10."));
        // "resonance" works as another name for "energy", and adding 100 to 3 stops at the maximum
        // of 10 instead of reaching 103.
        assertEquals(List.of("[Shardlore] Steve now has 10/10 resonance."), said("CONSOLE", "shardlore resonance Steve add 100"));
        // Taking 50 from 10 stops at 0 rather than going negative.
        assertEquals(List.of("[Shardlore] Steve now has 0/10 resonance."), said("CONSOLE", "shardlore energy Steve take 50"));
        assertEquals(List.of("[Shardlore] Steve has 0/10 resonance."), said("CONSOLE", "shardlore energy Steve get"));
    }

    @Test
    void job14_resetcd() {
        start();
        // The zombie gives the cast a target, so Rootsnare goes on cooldown.
        run("join Steve", "shardlore set Steve thornroot", "spawn zombie Z", "as Steve shardlore cast primary");
        assertTrue(any(said("Steve", "as Steve shardlore info"), "Primary: Rootsnare - cooldown"));
        run("shardlore resetcd Steve");
        assertTrue(said("Steve", "as Steve shardlore info").contains("Primary: Rootsnare - ready"));
        // stored: the cooldown saved at quit is cleared while the player is offline
        run("as Steve shardlore cast primary", "quit Steve");
        assertTrue(any(said("CONSOLE", "shardlore info Steve"), "Primary: Rootsnare - cooldown"));
        assertEquals(List.of("[Shardlore] Cleared the cooldowns of Steve."), said("CONSOLE", "shardlore resetcd Steve"));
        run("join Steve");
        assertTrue(said("Steve", "as Steve shardlore info").contains("Primary: Rootsnare - ready"));
    }

    @Test
    void job15_toggle() throws Exception {
        start();
        run("join Steve", "shardlore set Steve thornroot", "spawn zombie Z");
        assertEquals(List.of("[Shardlore] The Primary ability of Thornroot is now disabled."),
                said("CONSOLE", "shardlore toggle thornroot primary"));
        // Passing true as absent means a key that was never written fails here, just as a true
        // value would.
        assertFalse(flag("shards.thornroot.primary.enabled", true));
        assertEquals(List.of("That ability is disabled."), said("Steve", "as Steve shardlore cast primary"));
        run("shardlore toggle thornroot primary");
        assertEquals(List.of("[Shardlore] Thornroot is now disabled."), said("CONSOLE", "shardlore toggle thornroot"));
        assertFalse(flag("shards.thornroot.enabled", true));
        // With the whole shard off, Secondary is refused with the same message as a single
        // disabled ability.
        assertEquals(List.of("That ability is disabled."), said("Steve", "as Steve shardlore cast secondary"));
        assertEquals(List.of("[Shardlore] Thornroot is now enabled."), said("CONSOLE", "shardlore toggle thornroot"));
        assertTrue(flag("shards.thornroot.primary.enabled", false));
        // A successful cast shows the ability's name on the action bar rather than in chat.
        assertEquals(List.of("Rootsnare"), said("Steve action bar", "as Steve shardlore cast primary"));
    }

    @Test
    void job16_reload() throws Exception {
        start();
        run("join Steve");
        edit("config.yml", "max: 10", "max: 20");
        // "soon" is not a number, so reload logs one warning yet still applies the other edits, as
        // the next assertions show.
        edit("config.yml", "interval-ticks: 10", "interval-ticks: soon");
        edit("recipes.yml", "D: DIAMOND", "D: EMERALD");
        List<String> said = said("CONSOLE", "shardlore reload");
        assertTrue(said.get(0).startsWith("[Shardlore] Reloaded in "));
        assertEquals("[Shardlore] 1 warning(s) while loading; see the server log.", said.get(1));
        // The stored value 5 is kept while the maximum rises from 10 to 20.
        assertEquals(List.of("[Shardlore] Steve has 5/20 resonance."), said("CONSOLE", "shardlore energy Steve"));
        // The old DIAMOND grid no longer matches once the recipe asks for EMERALD.
        assertEquals("[craft] nothing", craft("Steve", UNBOUND_GRID));
        assertEquals("[craft] Steve crafted AMETHYST_SHARD x1 \"Unbound Shard\"", craft("Steve", UNBOUND_GRID.replace("DIAMOND", "EMERALD")));
    }

    /**
     * Binds localhost on the given port (0 lets the system choose a free one), records the plugin
     * header value followed by the UTF-8 body for each request to that path, and answers 200 with
     * no body, which is what -1 means to sendResponseHeaders.
     */
    private static HttpServer receiver(int port, List<String> got) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/api/plugin-feedback/plugin", exchange -> {
            got.add(exchange.getRequestHeaders().getFirst("X-Gartatro-Plugin") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void job17_report() throws Exception {
        // The handler runs on the receiver's own thread while the test thread reads the list, so a
        // thread-safe list is used.
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer receiver = receiver(0, got);
        int port = receiver.getAddress().getPort();
        try {
            start();
            // Points the report URL at the local receiver; the reload on the next line makes the
            // plugin read it.
            edit("config.yml", "https://feedback.example", "http://localhost:" + port);
            run("join Steve", "shardlore reload");
            assertEquals(List.of("[Shardlore] Please write at least 10 characters."),
                    said("Steve", "as Steve shardlore report bug too short"));
            // 2001 characters is one over the limit of 2000; the length counts only the text after
            // the report type.
            assertEquals(List.of("[Shardlore] Your report is 2001 characters long; the limit is 2000."),
                    said("Steve", "as Steve shardlore report bug " + "x".repeat(2001)));
            // With the receiver stopped, the next send must fail; mark makes awaitAfter look only
            // at lines printed after this point, because the plugin reports the result later.
            receiver.stop(0);
            int mark = Output.lines().size();
            run("as Steve shardlore report bug The hud flickers at night");
            awaitAfter(mark, "[Steve] [Shardlore] Your report could not be sent (");
            // Rebinds the same port, so the URL already in the config reaches a receiver again.
            receiver = receiver(port, got);
            mark = Output.lines().size();
            assertEquals(List.of("[Shardlore] Sending your report..."),
                    said("Steve", "as Steve shardlore report suggestion Please add a fourth shard"));
            awaitAfter(mark, "[Steve] [Shardlore] Thank you! Your report reached the developers.");
            // Exactly one request arrived, since the first report was sent while nothing was
            // listening.
            assertEquals(1, got.size());
            assertTrue(got.get(0).startsWith("shardlore/1.0.0 {\"type\":\"suggestion\",\"message\":\"Please add a fourth shard\""), got.get(0));
            assertTrue(got.get(0).endsWith("}"));
            // A third report shortly after the second is held back by a wait.
            assertTrue(said("Steve", "as Steve shardlore report bug Another report text").get(0).startsWith("[Shardlore] Please wait "));
        } finally {
            // Stops whichever receiver is current, because the variable was reassigned when the
            // port was rebound.
            receiver.stop(0);
        }
    }

    @Test
    void job18_tabCompletion() {
        start();
        run("join Steve", "join Alex", "op Alex");
        // Without op, Steve is offered only the player subcommands; the op Alex also gets give,
        // set, energy, resetcd, toggle and reload.
        assertEquals("help, about, info, list, cast, hud, report", tab("as Steve shardlore "));
        assertEquals("help, about, info, list, cast, hud, give, set, energy, resetcd, toggle, reload, report", tab("as Alex shardlore "));
        assertEquals("resetcd, reload, report", tab("as Alex shardlore re"));
        assertEquals("Steve, Alex", tab("as Alex shardlore give "));
        assertEquals("cinderveil, galehollow, thornroot, unbound, tuning-fork", tab("as Alex shardlore give Steve "));
        assertEquals("passive, primary, secondary", tab("as Alex shardlore toggle cinderveil "));
        assertEquals("1, 5, 10", tab("as Alex shardlore energy Steve set "));
        // "(none)" is what the tab command prints when no completion is offered, here a non-op
        // typing an admin subcommand.
        assertEquals("(none)", tab("as Steve shardlore energy "));
    }

    @Test
    void job19_deathAndResonance() throws Exception {
        start();
        // Starting Steve at 1 means one death leaves him at 0, which shatters the shard.
        run("join Steve", "join Alex", "shardlore set Steve thornroot", "shardlore energy Steve set 1");
        List<String> first = run("kill Steve by Alex", "respawn Steve");
        assertTrue(first.contains("[Steve] [Shardlore] You lost 1 resonance (0/10)."));
        // Alex goes from the default 5 to 6.
        assertTrue(first.contains("[Alex] [Shardlore] +1 resonance for defeating Steve (6/10)."));
        assertEquals(List.of("Your shard is shattered; its powers are dormant."), said("Steve", "as Steve shardlore cast primary"));

        // Adds the other shatter actions below LOCK_POWERS in the YAML list; the indentation must
        // match the existing entry for the list to parse.
        edit("config.yml", "      - LOCK_POWERS\n",
                "      - LOCK_POWERS\n      - DROP_SHARD\n      - RESET_TIER\n      - SPECTATOR\n      - RUN_COMMANDS\n");
        edit("config.yml", "commands: []", "commands: ['/say <player> shattered']");
        run("shardlore reload", "shardlore energy Steve set 1");
        // The ticks let the actions scheduled by the death and the respawn run before drops and
        // status are read.
        List<String> second = run("kill Steve by Alex", "tick 2", "drops", "respawn Steve", "tick 2", "status Steve");
        // Alex killed the same victim again within the cooldown, so this kill earns nothing.
        assertTrue(second.contains("[Alex] [Shardlore] Defeating Steve earned you no resonance."), "same victim within the cooldown");
        assertTrue(second.contains("[Steve] [Shardlore] Your shard fell from you as it shattered."));
        assertTrue(any(second, " at 0 64 0: AMETHYST_SHARD x1 \"Thornroot\""));
        assertTrue(second.contains("[dispatch] say Steve shattered"));
        assertTrue(any(second, "[status]   game mode SPECTATOR"));
    }

    @Test
    void job20_crafting() {
        start();
        // The three recipes are discovered as soon as the player joins.
        assertTrue(run("join Steve", "status Steve").contains(
                "[status]   discovered recipes: 3 (shardlore:cinderveil-shard, shardlore:tuning-fork, shardlore:unbound-shard)"));
        assertEquals("[craft] Steve crafted AMETHYST_SHARD x1 \"Unbound Shard\"", craft("Steve", UNBOUND_GRID));
        assertTrue(any(run("status Steve"), "tags: {shardlore:kind=unbound"));
        assertEquals("[craft] Steve crafted SPYGLASS x1", craft("Steve", "AMETHYST_SHARD/COPPER_INGOT/COPPER_INGOT"));
        // Replacing the shard cell with "#0" makes the spyglass grid match no recipe.
        assertEquals("[craft] nothing", craft("Steve", "#0/COPPER_INGOT/COPPER_INGOT"));
    }

    @Test
    void job21_autosave() throws Exception {
        start();
        // One minute is 1200 ticks at 20 ticks per second.
        edit("config.yml", "autosave-minutes: 5", "autosave-minutes: 1");
        run("shardlore reload", "join Steve");
        Path players = data().resolve("players");
        // The profile, not the temporary file that a save writes beside it.
        Path file = players.resolve(java.util.UUID.nameUUIDFromBytes(
                "OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)) + ".yml");
        // Waits up to 40 ticks for the save done on join, then deletes it so that any later file
        // must come from a new write.
        for (int i = 0; i < 40 && !Files.exists(file); i++) run("tick 1");
        Files.delete(file);
        // 1100 ticks is short of the 1200-tick autosave interval, so the file must still be
        // absent.
        run("tick 1100");
        assertFalse(Files.exists(file), "written before the autosave");
        // Up to 200 more ticks carries the clock past 1200, where the autosave should write the
        // file again.
        for (int i = 0; i < 40 && !Files.exists(file); i++) run("tick 5");
        assertTrue(Files.exists(file), "not written again by the autosave");
        assertTrue(Files.readString(file).contains("name: Steve"));
    }

    @Test
    void job22_folia() {
        start(true);
        // The 41 ticks give the repeating tasks time to draw the action bar and apply the passive
        // effect under Folia-style scheduling.
        List<String> out = run("join Steve", "shardlore set Steve cinderveil", "spawn zombie Z", "tick 41", "status Steve");
        assertTrue(any(out, "[Steve] [Shardlore] A shard has chosen you"));
        assertTrue(out.contains("[Steve action bar] Cinderveil T1 | 5/10 | Primary ready | Secondary ready"));
        assertTrue(any(out, "effects: FIRE_RESISTANCE"));
        assertEquals(List.of("Kindling Ring"), said("Steve action bar", "as Steve shardlore cast primary"));
        // Kindling Ring took 4 health from the zombie, 20 down to 16.
        assertTrue(run("status Z").get(0).contains("health 16/20"));
        // The tick lets the give, which runs later, finish before the inventory is read.
        run("shardlore give Steve tuning-fork 2", "tick 1");
        assertTrue(run("status Steve").contains("[status]   slot 0: FIREWORK_STAR x2 \"Tuning Fork\""));
        assertEquals(List.of("[Shardlore] Steve now has 7/10 resonance."), said("CONSOLE", "shardlore energy Steve set 7"));
    }

    @Test
    void job23_language() throws Exception {
        start();
        run("join Steve");
        edit("config.yml", "language: en", "language: es");
        // The reload message itself already uses the new language.
        assertTrue(said("CONSOLE", "shardlore reload").get(0).startsWith("[Shardlore] Recargado en "));
        List<String> said = said("Steve", "as Steve shardlore info", "as Steve shardlore help");
        assertTrue(said.contains("Resonancia: 5/10"));
        assertTrue(said.contains("/shardlore help - Muestra esta lista de comandos"));
    }
}
