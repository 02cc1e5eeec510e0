/*
 * Part of the plain stand-in server (not a real Paper server): the one place where everything the
 * plugin shows to someone is printed as plain text with who got it, and recorded for tests.
 * send("Steve", component) prints "[Steve] text"; line(text) prints a raw line.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Output {

    private static final List<String> LINES = new ArrayList<>();

    private Output() {
    }

    /** Prints and records {@code [who] text}; a message of several lines gives one line each. */
    public static void send(String who, Component message) {
        String text = message == null ? "" : PlainTextComponentSerializer.plainText().serialize(message);
        for (String part : text.split("\n", -1)) line("[" + who + "] " + part);
    }

    /** Prints and records one raw line. */
    public static void line(String text) {
        synchronized (LINES) {
            LINES.add(text);
            System.out.println(text);
        }
    }

    /** A copy of every line printed since the start or the last {@link #clear()}. */
    public static List<String> lines() {
        synchronized (LINES) {
            return List.copyOf(LINES);
        }
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }
}
