/* Stand-in for the Paper server API: an online player (implemented by the stand-in server); chat and action bar come from Audience. */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    boolean isSneaking();
    PlayerInventory getInventory();
    /** Unlocks the recipes in the player's recipe book; returns how many were new. */
    int discoverRecipes(Collection<NamespacedKey> recipes);
}
