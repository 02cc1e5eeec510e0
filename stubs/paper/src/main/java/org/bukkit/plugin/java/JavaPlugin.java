/* Stand-in for the Paper server API: base class of a plugin's main class; the stand-in server sets it up through init and setEnabled. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    /** Called once by the server, right after constructing the plugin and before onLoad. */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Called by the server: true runs onEnable, false runs onDisable; a repeated state does nothing. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return meta.getName(); }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final boolean isEnabled() { return enabled; }

    /** A file bundled with the plugin (jar or classes folder), or null. */
    public InputStream getResource(String path) {
        if (path == null) throw new IllegalArgumentException("path");
        return getClass().getClassLoader().getResourceAsStream(path.replace('\\', '/'));
    }

    /** Copies a bundled file into the data folder; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("The resource path cannot be empty");
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }

    /** The command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    @Override public String toString() { return meta == null ? getClass().getName() : meta.getName() + " v" + meta.getVersion(); }
}
