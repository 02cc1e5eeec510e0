/* Stand-in for the Paper server API: handler order, lowest first; MONITOR handlers only observe. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
