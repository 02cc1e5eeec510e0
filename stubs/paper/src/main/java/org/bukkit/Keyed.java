/* Stand-in for the Paper server API: something identified by a NamespacedKey. */
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
