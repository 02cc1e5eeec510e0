/*
 * Base of the job tests: starts the stand-in server in-process on a temporary server folder with
 * the plugin's compiled classes, which it loads as a server does (plugin.yml, then the main class
 * in a class loader of its own). Tests type console lines and read back what each receiver got.
 * After each test the server stops, and any exception that escaped the plugin fails the test.
 */
package com.gartatro.shardlore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Output;
import standin.server.StandinServer;

abstract class ServerTest {

    @TempDir
    Path dir;
    StandinServer server;

    /** Starts the server with the plugin; the folder is kept, so a second start is a restart. */
    StandinServer start(boolean folia) {
        server = StandinServer.start(dir, Path.of("target/classes"), folia);
        return server;
    }

    StandinServer start() {
        return start(false);
    }

    @AfterEach
    void stopServer() {
        if (server != null && server.isRunning()) server.stop();
        if (server != null) assertEquals(List.of(), server.errors());
    }

    /** Runs console lines and returns the output lines they printed. */
    List<String> run(String... lines) {
        int from = Output.lines().size();
        for (String line : lines) server.console(line);
        List<String> all = Output.lines();
        return new ArrayList<>(all.subList(Math.min(from, all.size()), all.size()));
    }

    /** What the named receiver got from these lines, one message per line, without the label. */
    List<String> said(String who, String... lines) {
        String label = "[" + who + "] ";
        return run(lines).stream().filter(l -> l.startsWith(label)).map(l -> l.substring(label.length())).toList();
    }

    /** Ticks until a line printed after index {@code from} contains the text, for work the plugin finishes later. */
    void awaitAfter(int from, String text) {
        for (int i = 0; i < 200; i++) {
            List<String> lines = Output.lines();
            if (lines.subList(from, lines.size()).stream().anyMatch(l -> l.contains(text))) return;
            server.console("tick 1");
        }
        throw new AssertionError("no new line contains '" + text + "'");
    }

    /** The plugin's data folder in the server folder. */
    Path data() {
        return dir.resolve("plugins/ShardloreLite");
    }

    /** Replaces text in a file of the plugin's folder; the text must be there. */
    void edit(String file, String from, String to) throws IOException {
        Path path = data().resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), file + " lacks: " + from);
        Files.writeString(path, text.replace(from, to));
    }
}
