/*
 * Part of the plain stand-in server (not a real Paper server): a tameable mob (a wolf). Its owner is
 * set from the console ("owner <mob> <player>"); an untamed wolf has no owner.
 */
package standin.world;

import java.util.UUID;

import org.bukkit.entity.Tameable;

public final class StandinWolf extends StandinMob implements Tameable {

    private volatile UUID owner;

    public StandinWolf(StandinWorld world, String name) {
        super(world, "wolf", name, 0.6, 0.85, 8.0);
    }

    @Override public UUID getOwnerUniqueId() { return owner; }

    /** null makes it wild again. */
    public void setOwner(UUID uuid) { owner = uuid; }

}
