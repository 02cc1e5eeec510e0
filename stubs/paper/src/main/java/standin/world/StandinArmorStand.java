/*
 * Part of the plain stand-in server (not a real Paper server): an armor stand, 0.5 x 1.975, which
 * counts as a living entity but never as an ability target.
 */
package standin.world;

import java.util.UUID;

import org.bukkit.entity.ArmorStand;

public final class StandinArmorStand extends StandinLiving implements ArmorStand {

    public StandinArmorStand(StandinWorld world, String name) {
        super(world, name, UUID.randomUUID(), 0.5, 1.975, 20.0);
    }

    @Override public String kind() { return "armor_stand"; }
}
