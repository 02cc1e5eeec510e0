/*
 * Follows players in and out of the server. The pre-login event starts reading the profile off the
 * main thread, so the join that follows usually finds it ready; join runs the plugin's setup and
 * quit its teardown.
 */
package com.gartatro.shardlore.listener;

import com.gartatro.shardlore.ShardlorePlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Join and quit. */
public final class SessionListener implements Listener {

    private final ShardlorePlugin plugin;

    public SessionListener(ShardlorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        plugin.profiles().preload(event.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.join(player, plugin.profiles().get(player));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.quit(event.getPlayer());
    }
}
