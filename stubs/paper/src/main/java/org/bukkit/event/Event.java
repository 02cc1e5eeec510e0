/* Stand-in for the Paper server API: base of every event the server fires through PluginManager.callEvent. */
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    /** async: fired off the main thread. */
    protected Event(boolean async) { this.async = async; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }

    /** Allow or deny an action, or leave it to the server. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
