/* Stand-in for the Paper server API: static access to the running Server, set by the server at start-up. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    /**
     * Bukkit's setServer throws UnsupportedOperationException once a server is set, but this stub
     * lets the field be overwritten or cleared at any time.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /** Replaces the running server; null clears it (a stand-in server may start more than once per JVM). */
    public static void setServer(Server s) { server = s; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static boolean addRecipe(Recipe recipe, boolean resendRecipes) { return server.addRecipe(recipe, resendRecipes); }
    public static boolean removeRecipe(NamespacedKey key, boolean resendRecipes) { return server.removeRecipe(key, resendRecipes); }
    public static void updateRecipes() { server.updateRecipes(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static boolean isGlobalTickThread() { return server.isGlobalTickThread(); }
    public static boolean isOwnedByCurrentRegion(Entity entity) { return server.isOwnedByCurrentRegion(entity); }
}
