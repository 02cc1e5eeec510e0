/*
 * Part of the plain stand-in server (not a real Paper server): the table of console verbs
 * (join, quit, tick, the world actions, ...). A line whose first word is no verb here goes to the
 * plugin's commands. Actions run on the main thread unless registered as off-main.
 */
package standin.server;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ConsoleCommands {

    /** One console verb; {@code args} are the words after the verb. */
    public interface Action {
        void run(StandinServer server, String[] args) throws Exception;
    }

    record Entry(Action action, boolean mainThread) {
    }

    private final Map<String, Entry> verbs = new TreeMap<>();

    /** Registers a verb whose action runs on the main thread between ticks. */
    public void register(String verb, Action action) {
        verbs.put(verb.toLowerCase(Locale.ROOT), new Entry(action, true));
    }

    /** Registers a verb whose action runs on the thread that called console (it waits or hands over itself). */
    void registerOffMain(String verb, Action action) {
        verbs.put(verb.toLowerCase(Locale.ROOT), new Entry(action, false));
    }

    Entry get(String verb) {
        return verbs.get(verb.toLowerCase(Locale.ROOT));
    }

    public Set<String> verbs() {
        return Collections.unmodifiableSet(verbs.keySet());
    }
}
