/* Stand-in for the Paper server API: a plugin's descriptor (plugin.yml / paper-plugin.yml). */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    /** Fully qualified name of the plugin's main class. */
    String getMainClass();
}
