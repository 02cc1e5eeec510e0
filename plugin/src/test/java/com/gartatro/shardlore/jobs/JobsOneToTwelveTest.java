/*
 * Job tests 1 to 12, through the plugin as the stand-in server loads it:
 * enable and disable, first join, help and about, info, list, cast, input triggers, passives, hud,
 * give, item use and set. Each test only types console lines and checks what came back: messages,
 * action bars, `status` and `drops` lines, and files under plugins/ShardloreLite/.
 */
package com.gartatro.shardlore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Keyed;
import org.junit.jupiter.api.Test;

import standin.server.Output;

/**
 * Each test starts the server through the base class and drives it with console lines. run returns
 * every printed line with its "[target]" tag, while said keeps only the lines for one target (a
 * player, "CONSOLE" or "<player> action bar") with the tag removed.
 */
class JobsOneToTwelveTest extends ServerTest {

    /** Starts the server and returns the lines printed while it started. */
    private List<String> boot() {
        // Output.lines() is one shared log. Remembering its size before start lets only the lines
        // printed during this start be returned.
        int from = Output.lines().size();
        start();
        // subList is a view over the live log, so it is copied before more output arrives.
        return new ArrayList<>(Output.lines().subList(from, Output.lines().size()));
    }

    /** Stops the server (its plugin errors so far fail the test) and starts it on the same folder. */
    private List<String> restart() {
        server.stop();
        // Checking the errors before the new start means a failure is blamed on the first run
        // rather than the second.
        assertEquals(List.of(), server.errors());
        return boot();
    }

    private String status(String who) {
        // The lines are joined so that a contains check can match anything in the whole status
        // report.
        return String.join("\n", run("status " + who));
    }

    private List<Path> profiles() throws IOException {
        try (Stream<Path> files = Files.list(data().resolve("players"))) {
            // toList collects the paths before the directory stream is closed by the try block.
            return files.toList();
        }
    }

    @Test
    void job01_enableAndDisable() throws IOException {
        List<String> boot = boot();
        // The first start writes every default file into the plugin folder.
        for (String f : List.of("config.yml", "shards.yml", "recipes.yml", "lang/en.yml", "lang/es.yml")) {
            assertTrue(Files.isRegularFile(data().resolve(f)), f);
        }
        assertTrue(boot.contains("[ShardloreLite] Loaded 3 shards and 3 recipes"), boot.toString());
        // With the default files there must be no config warnings.
        assertTrue(boot.stream().noneMatch(l -> l.contains("[config]")), boot.toString());

        // A running cooldown is only in the live tracker; the save on stop writes it to the profile.
        run("join Steve", "as Steve shardlore cast primary");
        server.stop();
        assertEquals(List.of(), server.errors());
        // Steve is the only player, so the single profile file must now record the running
        // cooldown under "remaining:".
        assertTrue(Files.readString(profiles().get(0)).contains("remaining:"));
        // After stop, no recipe in the shardlore namespace stays registered.
        assertTrue(server.crafting().recipes().stream()
                .noneMatch(r -> ((Keyed) r).getKey().getNamespace().equals("shardlore")));

        Path config = data().resolve("config.yml");
        String text = Files.readString(config);
        // In multiline and dotall mode, this removes everything from the line that starts with
        // "hud:" up to, but not including, the line that starts with "passives:". In other words
        // it deletes the whole hud section.
        String withoutHud = text.replaceAll("(?ms)^hud:.*?(?=^passives:)", "");
        assertFalse(withoutHud.contains("\nhud:"));
        Files.writeString(config, withoutHud);
        boot = boot();
        // On the next start the missing section is written back with its defaults and its
        // explaining comment, and a log line names it.
        assertTrue(boot.contains("[ShardloreLite] Added new settings to config.yml with their defaults: hud"), boot.toString());
        assertTrue(Files.readString(config).contains("\nhud:\n  # Action bar"));
        assertTrue(boot.stream().noneMatch(l -> l.contains("[config]")), boot.toString());
    }

    @Test
    void job02_firstJoin() throws IOException {
        start();
        List<String> joined = said("Steve", "join Steve");
        assertEquals(1, joined.size(), joined.toString());
        String prefix = "[Shardlore] A shard has chosen you: you are attuned to ";
        assertTrue(joined.get(0).startsWith(prefix), joined.toString());
        // Cuts the fixed prefix and suffix off the greeting to get the shard's display name.
        String shard = joined.get(0).substring(prefix.length()).replace(". See /shardlore info.", "");
        // A first join discovers all three recipes at once.
        assertTrue(status("Steve").contains("discovered recipes: 3 (shardlore:cinderveil-shard, shardlore:tuning-fork, shardlore:unbound-shard)"));

        // Resonance, the hud switch and a running cooldown are changed before quitting.
        // assertRejoinKeeps then checks they survive a rejoin, and after the restart a second
        // time.
        run("shardlore energy Steve set 7", "as Steve shardlore hud", "as Steve shardlore cast primary", "quit Steve");
        assertRejoinKeeps(shard);
        run("quit Steve");
        restart();
        // The restart must reuse the one profile file rather than create another.
        assertEquals(1, profiles().size());
        assertRejoinKeeps(shard);
        // The hud was turned off before the restart, so the toggle now turns it back on.
        assertEquals(List.of("[Shardlore] The action bar display is on."), said("Steve", "as Steve shardlore hud"));
    }

    /**
     * The rejoin must not choose a new shard, since the greeting would appear again.
     */
    private void assertRejoinKeeps(String shard) {
        List<String> info = said("Steve", "join Steve", "as Steve shardlore info");
        assertTrue(info.contains("Shard: " + shard + " (tier 1/1)"), info.toString());
        assertTrue(info.contains("Resonance: 7/10"), info.toString());
        // The primary cooldown is still running after the rejoin, so the info line shows seconds
        // left rather than ready.
        assertTrue(info.stream().anyMatch(l -> l.matches("Primary: .* - cooldown \\d+s")), info.toString());
        assertTrue(info.stream().noneMatch(l -> l.contains("has chosen you")), info.toString());
    }

    @Test
    void job03_helpAndAbout() {
        start();
        run("join Steve");
        List<String> help = said("Steve", "as Steve shardlore");
        // No arguments, "help" and "?" all print the same help.
        assertEquals(help, said("Steve", "as Steve shardlore help"));
        assertEquals(help, said("Steve", "as Steve shardlore ?"));
        assertEquals("ShardloreLite v1.0.0", help.get(0));
        assertTrue(help.contains("/shardlore info [player] - Show your shard, resonance and abilities, or another player's"), help.toString());
        // A player who is not an op sees none of the six admin commands.
        assertTrue(help.stream().noneMatch(l -> l.matches("/shardlore (give|set|energy|resetcd|toggle|reload) .*")), help.toString());

        run("op Steve");
        List<String> opHelp = said("Steve", "as Steve shardlore help");
        assertTrue(opHelp.contains("/shardlore give <player> <shard|unbound|tuning-fork> [amount] - Give a player a shard, an unbound shard or a tuning fork"), opHelp.toString());
        assertTrue(opHelp.contains("/shardlore reload - Reload the configuration and language files"), opHelp.toString());
        // The six extra lines are those six admin commands.
        assertEquals(help.size() + 6, opHelp.size(), opHelp.toString());

        assertEquals(List.of("ShardloreLite version 1.0.0", "The lite edition of Shardlore: 3 shards, one tier, no mythics."),
                said("Steve", "as Steve shardlore about"));
    }

    @Test
    void job04_info() {
        start();
        run("join Steve", "join Alex", "shardlore set Steve cinderveil");
        // The seconds left depend on timing, so they are replaced with N before the lines are
        // compared.
        List<String> info = said("Steve", "as Steve shardlore cast primary", "as Steve shardlore info").stream()
                .map(l -> l.replaceAll("cooldown \\d+s$", "cooldown Ns")).toList();
        assertEquals(List.of("--- Steve ---", "Shard: Cinderveil (tier 1/1)", "Resonance: 5/10",
                "Passive: Flame Shroud - always active", "Primary: Kindling Ring - cooldown Ns", "Secondary: Cinder Lance - ready",
                "Controls: primary sneak + swap hands or sneak + right-click, secondary sneak + left-click or double sneak"), info);

        // The toggle is per shard, so it disables Cinder Lance for every Cinderveil holder.
        run("shardlore toggle cinderveil secondary");
        assertTrue(said("Steve", "as Steve shardlore info").contains("Secondary: Cinder Lance - disabled"));
        // A resonance of 0 shatters the shard, and the passive shows as dormant.
        run("shardlore energy Steve set 0");
        info = said("Steve", "as Steve shardlore info");
        assertTrue(info.contains("Shattered: the shard's powers are dormant until resonance returns."), info.toString());
        assertTrue(info.contains("Passive: Flame Shroud - dormant"), info.toString());

        List<String> denied = List.of("[Shardlore] You do not have permission to do that.");
        // Viewing another player is refused whether that player is online or, after the quit,
        // offline. The permission then allows viewing the offline Alex.
        assertEquals(denied, said("Steve", "as Steve shardlore info Alex"));
        run("quit Alex");
        assertEquals(denied, said("Steve", "as Steve shardlore info Alex"));
        run("perm Steve shardlore.command.info.others true");
        info = said("Steve", "as Steve shardlore info Alex");
        assertEquals("--- Alex ---", info.get(0), info.toString());
        assertTrue(info.contains("Resonance: 5/10"), info.toString());
    }

    @Test
    void job05_list() {
        start();
        run("shardlore toggle galehollow");
        // Enabled shards end with a trailing space where disabled ones show "[disabled]".
        assertEquals(List.of("Shards (3):", "- Cinderveil (cinderveil) ", "- Galehollow (galehollow) [disabled]",
                "- Thornroot (thornroot) "), said("CONSOLE", "shardlore list"));
    }

    @Test
    void job06_castRunsEachKit() {
        start();
        run("join Steve", "spawn zombie Zed", "shardlore set Steve cinderveil");
        // A shard change clears cooldowns, so each kit casts both slots without waiting.
        run("as Steve shardlore cast primary");
        String zed = status("Zed");
        // Kindling Ring takes Zed from 20 to 16 and sets him on fire. Cinder Lance then takes
        // another 6, down to 10.
        assertTrue(zed.contains("health 16/20") && !zed.contains("fire ticks 0,"), zed);
        run("as Steve shardlore cast secondary");
        assertTrue(status("Zed").contains("health 10/20"));

        run("shardlore set Steve galehollow", "as Steve shardlore cast primary");
        zed = status("Zed");
        // Galehollow's primary does 2 more damage and launches Zed upward. Its secondary dashes
        // Steve forward and gives him SPEED 2.
        assertTrue(zed.contains("health 8/20") && zed.contains("velocity 0 1.3 0"), zed);
        run("as Steve shardlore cast secondary");
        String steve = status("Steve");
        assertTrue(steve.contains("velocity 0 0.25 0.9") && steve.contains("SPEED 2"), steve);

        run("shardlore set Steve thornroot", "as Steve shardlore cast primary");
        zed = status("Zed");
        // Thornroot's primary does 2 more damage (8 to 6) and applies SLOWNESS 7.
        assertTrue(zed.contains("health 6/20") && zed.contains("SLOWNESS 7"), zed);
        // The fall takes Steve from 20 to 10. The secondary then heals 6, up to 16, and adds 4
        // absorption.
        run("damage Steve fall 10", "as Steve shardlore cast secondary");
        steve = status("Steve");
        assertTrue(steve.contains("health 16/20, absorption 4"), steve);
    }

    @Test
    void job06_castRefusals() throws IOException {
        start();
        run("join Steve", "shardlore set Steve none");
        // A player with no shard is told so instead of casting.
        assertEquals(List.of("[Shardlore] You are not attuned to a shard."), said("Steve", "as Steve shardlore cast primary"));

        run("shardlore set Steve cinderveil", "as Steve shardlore cast primary");
        List<String> again = said("Steve", "as Steve shardlore cast primary");
        // A second cast while the ability is recharging is refused with the seconds left.
        assertTrue(again.size() == 1 && again.get(0).matches("Kindling Ring is recharging: \\d+s"), again.toString());

        run("shardlore toggle cinderveil secondary");
        assertEquals(List.of("That ability is disabled."), said("Steve", "as Steve shardlore cast secondary"));

        run("shardlore energy Steve set 0");
        assertEquals(List.of("Your shard is shattered; its powers are dormant."), said("Steve", "as Steve shardlore cast primary"));

        // Adding the current world to disabled-worlds and reloading blocks every cast there.
        edit("config.yml", "disabled-worlds: []", "disabled-worlds: [world]");
        run("shardlore reload");
        assertEquals(List.of("Shard powers do not work in this world."), said("Steve", "as Steve shardlore cast primary"));
    }

    @Test
    void job07_inputTriggers() {
        start();
        // The bypass permission stops cooldowns from blocking the repeated triggers below.
        run("join Steve", "shardlore set Steve cinderveil", "spawn zombie Zed", "perm Steve shardlore.bypass.cooldown true");
        // Primary is Kindling Ring (sneak + swap, sneak + right click); secondary Cinder Lance.
        assertTrue(said("Steve action bar", "sneak Steve", "unsneak Steve", "sneak Steve").contains("Cinder Lance"));
        assertTrue(status("Zed").contains("health 14/20"));
        List<String> swap = run("swap Steve");
        // Steve is still sneaking, so swapping hands fires the primary ability and the actual swap
        // is cancelled.
        assertTrue(swap.contains("[Steve action bar] Kindling Ring") && swap.contains("[world] Steve: the hand swap was cancelled"), swap.toString());
        assertTrue(said("Steve action bar", "click Steve right").contains("Kindling Ring"));
        assertTrue(said("Steve action bar", "click Steve left").contains("Cinder Lance"));
    }

    @Test
    void job08_passives() throws IOException {
        start();
        run("join Steve", "join Alex", "spawn zombie Zed", "shardlore set Steve cinderveil", "shardlore set Alex none");
        // Lowering the refresh interval from 40 to 10 ticks lets 12 ticks cover a refresh. An
        // ignite chance of 1.0 makes the ignite certain.
        edit("config.yml", "refreshed, in ticks.\n  interval-ticks: 40", "refreshed, in ticks.\n  interval-ticks: 10");
        edit("shards.yml", "ignite-chance: 0.25", "ignite-chance: 1.0");
        run("shardlore reload", "tick 12");
        assertTrue(status("Steve").contains("FIRE_RESISTANCE 1"));
        // A hit by Steve must now set Zed on fire.
        run("attack Steve Zed 1");
        String zed = status("Zed");
        assertFalse(zed.contains("fire ticks 0,"), zed);

        run("shardlore set Steve galehollow", "tick 12");
        assertTrue(status("Steve").contains("JUMP_BOOST 1"));
        // Galehollow's passive cancels the 10 fall damage, so Steve stays at 20/20.
        List<String> fall = run("damage Steve fall 10");
        assertTrue(fall.stream().anyMatch(l -> l.matches("\\[world] Steve takes no damage .*; health 20/20")), fall.toString());

        run("shardlore set Steve thornroot");
        // Alex holds no shard. Alex's hit of 10 lands in full on the Thornroot holder, and 2
        // damage is returned to Alex, leaving 18/20.
        List<String> hit = run("attack Alex Steve 10");
        assertTrue(hit.contains("[world] Alex hits Steve for 10; health 10/20"), hit.toString());
        assertTrue(status("Alex").contains("health 18/20"));
    }

    @Test
    void job09_hud() {
        start();
        run("join Steve", "shardlore set Steve cinderveil");
        String bar = "Cinderveil T1 | 5/10 | Primary ready | Secondary ready";
        assertTrue(said("Steve action bar", "tick 12").contains(bar));
        assertEquals(List.of("[Shardlore] The action bar display is off."), said("Steve", "as Steve shardlore hud"));
        // With the hud off, the ticks send no action bar at all.
        assertEquals(List.of(), said("Steve action bar", "tick 12"));
        assertEquals(List.of("[Shardlore] The action bar display is on."), said("Steve", "as Steve shardlore hud"));
        assertTrue(said("Steve action bar", "tick 12").contains(bar));
    }

    @Test
    void job10_give() {
        start();
        run("join Steve");
        // The 40 unbound shards fill stacks of 16, 16 and 8.
        List<String> out = run("shardlore give Steve unbound 40", "tick 1", "status Steve");
        assertTrue(out.contains("[CONSOLE] [Shardlore] Gave 40 x Unbound Shard to Steve."), out.toString());
        assertTrue(out.contains("[Steve] [Shardlore] You received 40 x Unbound Shard."), out.toString());
        for (String slot : List.of("slot 0: AMETHYST_SHARD x16", "slot 1: AMETHYST_SHARD x16", "slot 2: AMETHYST_SHARD x8")) {
            assertTrue(out.contains("[status]   " + slot + " \"Unbound Shard\""), slot + " in " + out);
        }

        // 2112 stone is 33 full stacks of 64. With the three unbound slots that fills all 36
        // inventory slots, so the tuning forks are dropped on the ground.
        out = run("item Steve stone 2112", "shardlore give Steve tuning-fork 2", "tick 1", "drops");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[drops] ") && l.endsWith(": FIREWORK_STAR x2 \"Tuning Fork\"")), out.toString());

        assertEquals(List.of("[Shardlore] Nobody has never joined this server."), said("CONSOLE", "shardlore give Nobody unbound"));
        assertEquals(List.of("[Shardlore] Unknown item 'pebble'."), said("CONSOLE", "shardlore give Steve pebble"));
        assertEquals(List.of("[Shardlore] 'abc' is not a whole number."), said("CONSOLE", "shardlore give Steve unbound abc"));
    }

    @Test
    void job11_useItems() {
        start();
        // The items are given in order, so slot 0 holds Galehollow, slot 1 the unbound shard and
        // slot 2 the tuning fork. Resonance starts at 3.
        run("join Steve", "shardlore set Steve cinderveil", "shardlore give Steve galehollow", "shardlore give Steve unbound",
                "shardlore give Steve tuning-fork", "shardlore energy Steve set 3", "tick 1", "hold Steve 0");
        // Right-clicking a chest while holding the shard denies the item use but allows the chest,
        // and Steve gets no message.
        List<String> chest = run("click Steve right block chest");
        assertTrue(chest.stream().noneMatch(l -> l.startsWith("[Steve]")), chest.toString());
        assertTrue(chest.get(chest.size() - 1).contains("\"Galehollow\": item use DENY, block use ALLOW"), chest.toString());
        // A right-click while sneaking does not use the item; the action bar explains how to use
        // it.
        assertTrue(run("sneak Steve", "click Steve right block stone", "unsneak Steve")
                .contains("[Steve action bar] Stop sneaking and right-click to use this item."));

        assertEquals(List.of("[Shardlore] Your previous shard, Cinderveil, was handed back to you.",
                "[Shardlore] You are now attuned to Galehollow (tier 1)."), said("Steve", "click Steve right"));
        // The Cinderveil shard that was handed back lands in slot 0, where the used Galehollow
        // shard was.
        assertTrue(status("Steve").contains("slot 0: AMETHYST_SHARD x1 \"Cinderveil\""));
        List<String> reroll = said("Steve", "hold Steve 1", "click Steve right");
        assertTrue(reroll.size() == 1 && reroll.get(0).startsWith("[Shardlore] The unbound shard changes your attunement: you are now attuned to "), reroll.toString());
        // The fork raises resonance from 3 to 4.
        assertEquals(List.of("[Shardlore] The tuning fork hums. Resonance: 4/10."), said("Steve", "hold Steve 2", "click Steve right"));

        // One tier only: there is no catalyst to give or to use.
        assertEquals(List.of("[Shardlore] Unknown item 'catalyst'."), said("CONSOLE", "shardlore give Steve catalyst"));
    }

    @Test
    void job12_set() {
        start();
        // Alex has joined once and then left, so Alex is a known player who is offline.
        run("join Steve", "join Alex", "quit Alex");
        List<String> out = run("shardlore set Steve thornroot");
        assertTrue(out.contains("[CONSOLE] [Shardlore] Steve is now attuned to Thornroot (tier 1)."), out.toString());
        assertTrue(out.contains("[Steve] [Shardlore] An admin attuned you to Thornroot (tier 1)."), out.toString());
        out = run("shardlore set Steve none");
        assertTrue(out.contains("[CONSOLE] [Shardlore] Steve no longer holds a shard."), out.toString());
        assertTrue(out.contains("[Steve] [Shardlore] An admin removed your shard."), out.toString());
        assertTrue(said("Steve", "as Steve shardlore info").contains("Shard: none"));

        // An offline target gets no message, so only the console's confirmation comes back. The
        // change is still seen when Alex joins again.
        assertEquals(List.of("[Shardlore] Alex is now attuned to Galehollow (tier 1)."), said("CONSOLE", "shardlore set Alex galehollow"));
        assertTrue(said("Alex", "join Alex", "as Alex shardlore info").contains("Shard: Galehollow (tier 1/1)"));
    }
}
