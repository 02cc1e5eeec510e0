/* Stand-in for the Paper server API: plugins and event dispatch (implemented by the stand-in server). */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the registered handlers by priority, skipping ignoreCancelled ones once the event is cancelled. */
    void callEvent(Event event);
    /** The plugin with this name, or null. */
    Plugin getPlugin(String name);
    void disablePlugin(Plugin plugin);
}
