/*
 * Part of the plain stand-in server (not a real Paper server): an online player's body and state in
 * the world: 0.6 x 1.8 with eyes at 1.62, an inventory, sneaking, game mode (creative and spectator
 * players take no damage), discovered recipes, death (PlayerDeathEvent with the inventory as drops,
 * which then land on the ground) and respawn. Messages and permissions go to the server's Output and
 * Permissions; the server adds the player to the world on join and removes it on quit.
 */
package standin.world;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import standin.server.Output;
import standin.server.Permissions;

public class StandinPlayer extends StandinLiving implements Player {

    private final StandinInventory inventory = new StandinInventory();
    private final Set<NamespacedKey> discovered = ConcurrentHashMap.newKeySet();
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean sneaking;
    private volatile boolean playedBefore;

    public StandinPlayer(StandinWorld world, String name, UUID uuid) {
        super(world, name, uuid, 0.6, 1.8, 20.0);
    }

    @Override public String kind() { return "player"; }

    // ---- who the player is ------------------------------------------------

    @Override public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore(boolean value) { playedBefore = value; }
    @Override public boolean isOnline() { return world.entities().contains(this); }
    @Override public boolean hasPermission(String node) { return Permissions.has(this, node); }
    @Override public boolean isOp() { return Permissions.isOp(getName()); }

    @Override public void sendMessage(Component message) { Output.send(getName(), message); }
    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, MessageType type) { Output.send(getName(), message); }
    @Override public void sendActionBar(Component message) { Output.send(getName() + " action bar", message); }

    // ---- state ------------------------------------------------------------

    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("mode");
        gameMode = mode;
    }

    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean value) { sneaking = value; }

    @Override public StandinInventory getInventory() { return inventory; }
    public ItemStack getItemInMainHand() { return inventory.getItemInMainHand(); }
    public void setItemInMainHand(ItemStack stack) { inventory.setItemInMainHand(stack); }

    @Override
    public int discoverRecipes(Collection<NamespacedKey> recipes) {
        int added = 0;
        for (NamespacedKey key : recipes) if (discovered.add(key)) added++;
        return added;
    }

    public Set<NamespacedKey> discoveredRecipes() { return Set.copyOf(discovered); }

    @Override protected double eyeHeight() { return 1.62; }

    @Override protected boolean takesDamage() { return gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE; }

    /** Fires PlayerTeleportEvent; false when a plugin cancels it. */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (location == null) throw new IllegalArgumentException("location");
        Location to = location.clone();
        if (to.getWorld() == null) to.setWorld(world);
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to, cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        return super.teleport(to, cause);
    }

    // ---- death and respawn ------------------------------------------------

    /**
     * PlayerDeathEvent with the inventory as its drops; afterwards whatever the drops list holds
     * lands on the ground and the inventory is emptied. A cancelled event keeps the player alive
     * at 1 health with everything kept.
     */
    @Override
    protected void onDeath() {
        List<ItemStack> drops = new java.util.ArrayList<>(inventory.contents().stream().map(ItemStack::clone).toList());
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            revive();
            setHealth(1.0);
            world.line(getName() + " did not die: a plugin cancelled the death");
            return;
        }
        inventory.clear();
        Location at = getLocation();
        int dropped = 0;
        for (ItemStack stack : event.getDrops()) {
            if (stack == null || stack.isEmpty()) continue;
            world.dropItemNaturally(at, stack);
            dropped++;
        }
        world.line(getName() + " died" + (getKiller() == null ? "" : ", killed by " + getKiller().getName())
                + "; " + dropped + " stack" + (dropped == 1 ? "" : "s") + " dropped");
    }

    /** Fires PlayerRespawnEvent, restores health and puts the player at the world spawn. */
    public void respawn() {
        if (!isDead()) throw new IllegalStateException(getName() + " is not dead");
        revive();
        Bukkit.getPluginManager().callEvent(new PlayerRespawnEvent(this));
        moveTo(world.getSpawnLocation());
    }

    public String discoveredSummary() {
        return discovered.stream().map(NamespacedKey::toString).sorted().collect(Collectors.joining(", "));
    }
}
