/* Stand-in for the Paper server API: an entity with health, potion effects and attributes (implemented by the stand-in server). */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    /** Deals damage credited to the source (which may be null), firing the damage events. */
    void damage(double amount, Entity source);
    void setNoDamageTicks(int ticks);
    /** Replaces an effect of the same type; false when refused. */
    boolean addPotionEffect(PotionEffect effect);
    /** Null when the entity has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);
    Location getEyeLocation();
    /** The player who last hurt this entity, if it died of it; otherwise null. */
    Player getKiller();
}
