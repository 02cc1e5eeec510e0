/*
 * Part of the plain stand-in server (not a real Paper server): a plain mob such as a zombie. It has
 * health and effects like any living entity, may pick a living target (the console's "target"
 * fires EntityTargetLivingEntityEvent first), and leaves the world when it dies.
 */
package standin.world;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;

public class StandinMob extends StandinLiving {

    private final String kind;
    private LivingEntity target;

    public StandinMob(StandinWorld world, String kind, String name, double width, double height, double maxHealth) {
        super(world, name, UUID.randomUUID(), width, height, maxHealth);
        this.kind = kind;
    }

    @Override public String kind() { return kind; }

    public LivingEntity getTarget() { return target; }

    /** Asks the plugins first; returns false (and keeps the old target) when they cancel. */
    public boolean setTarget(LivingEntity newTarget) {
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, newTarget);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        target = newTarget;
        return true;
    }
}
