/* Stand-in for the Paper server API: the running server (implemented by the stand-in server); as an Audience it broadcasts to everyone. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import net.kyori.adventure.audience.Audience;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server extends Audience {
    String getName();
    String getVersion();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    Collection<? extends Player> getOnlinePlayers();
    /** The online player with exactly this name (any case), or null. */
    Player getPlayerExact(String name);
    /** A player the server has seen, by name, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);
    /** False when the key is already taken. */
    boolean addRecipe(Recipe recipe, boolean resendRecipes);
    boolean removeRecipe(NamespacedKey key, boolean resendRecipes);
    void updateRecipes();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    CommandSender getConsoleSender();
    /** The command declared in plugin.yml under this name, or null. */
    PluginCommand getPluginCommand(String name);
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    boolean isGlobalTickThread();
    boolean isOwnedByCurrentRegion(Entity entity);
}
