/*
 * Part of the plain stand-in server (not a real Paper server): the command-line entry point.
 *   java -jar paper-standin-1.0.0.jar [--folia] [--dir <server folder>] <plugin jar or classes folder>
 * Starts the stand-in with the plugin, then reads console lines from standard input on this thread
 * and runs each on the main thread. End of input or "stop" disables the plugin and exits.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        boolean folia = false;
        Path dir = Path.of("");
        Path plugin = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folia" -> folia = true;
                case "--dir" -> {
                    if (++i >= args.length) usage("--dir needs a folder");
                    dir = Path.of(args[i]);
                }
                case "-h", "--help" -> usage(null);
                default -> {
                    if (args[i].startsWith("--") || plugin != null) usage("unexpected argument: " + args[i]);
                    plugin = Path.of(args[i]);
                }
            }
        }
        if (plugin == null) usage("no plugin jar or classes folder given");

        StandinServer server;
        try {
            server = StandinServer.start(dir.toAbsolutePath(), plugin.toAbsolutePath(), folia);
        } catch (IllegalStateException e) {
            System.err.println("[server] " + e.getMessage());
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                server.console(line);
            } catch (RuntimeException e) {
                // Already printed as an [error] line by console; keep reading.
            }
        }
        if (server.isRunning()) server.stop();
        System.exit(0);
    }

    private static void usage(String problem) {
        if (problem != null) System.err.println(problem);
        System.err.println("usage: java -jar paper-standin-1.0.0.jar [--folia] [--dir <server folder>] <plugin jar or classes folder>");
        System.exit(problem == null ? 0 : 2);
    }
}
