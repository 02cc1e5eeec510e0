/*
 * Part of the plain stand-in server (not a real Paper server): the plugin manager. It registers
 * each @EventHandler method of a listener and fires events to them in priority order (a handler
 * for an event class also gets its subclasses; ignoreCancelled handlers skip cancelled events),
 * refuses async events on the main thread and sync events off it, and disables plugins.
 */
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandinPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (listener == null || plugin == null) throw new IllegalArgumentException("Listener and plugin cannot be null");
        // Throws IllegalStateException where Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<String> seen = new HashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.isBridge() || m.isSynthetic()) continue;
                Class<?>[] params = m.getParameterTypes();
                // Any Event subclass is taken here, while Bukkit also refuses a parameter type
                // that has no static getHandlerList in it or a superclass.
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                            + m.toGenericString() + "\" in " + listener.getClass());
                    continue;
                }
                if (!seen.add(m.getName() + "(" + params[0].getName() + ")")) continue;   // overridden in a subclass
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, params[0], eh.priority(), eh.ignoreCancelled()));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        // Matching by isInstance gives a handler every subclass event. In Bukkit only the handlers
        // in the HandlerList of the event's class run, so a subclass with its own handler list
        // does not reach its superclass's handlers.
        for (Handler h : handlers) if (h.eventType().isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));   // stable: registration order within a priority
        for (Handler h : matching) {
            if (!h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                server.recordError(cause);
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin() + " (" + h.listener().getClass().getSimpleName() + "." + h.method().getName() + ")", cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        Output.line("[server] Disabling " + plugin);
        try {
            jp.setEnabled(false);
        } catch (Throwable t) {
            server.recordError(t);
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, t);
        }
        server.loop().cancelAll(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
